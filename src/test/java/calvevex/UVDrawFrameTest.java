/*
 * Builds a 2012 model IFF and loads model 1's child UVs and faces the way the 3D view does. It
 * then paints the UV frame into a 512x512 image and checks which quadrants were filled.
 */
package calvevex;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calvevex.filedesc.BaseIffFile;
import calvevex.filedesc.IffFactory;
import calvevex.filedesc.IffFileBuilder;
import calvevex.filedesc.N2k3DModelPart;
import calvevex.util.ByteFileReader;

public class UVDrawFrameTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void drawsEachChildsTrianglesWhereItsUvsAre() throws Exception {
    BaseIffFile iff = IffFactory.readIffFile(IffFileBuilder.writeModelIff(dir.newFile(), 2012,
        IffFileBuilder.VERTICES, IffFileBuilder.UVS), 2012);
    // Model 1 is the two-chunk model of the sample package.
    N2k3DModelPart model = iff.readPackageFile(0).getModels()[1];
    // the 3D view's loading fills the children's UVs and faces
    ByteFileReader reader = new ByteFileReader(iff.getFile(), "r");
    iff.getChildModelVertets(model, reader);
    iff.getChildModelFaces(model, reader);
    reader.close();

    UVDrawFrame frame = new UVDrawFrame();
    frame.loadModel(model);
    BufferedImage image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
    // The frame is never shown, so the content pane is sized by hand, and drawUV scales the UVs to
    // 512.
    frame.getContentPane().setSize(512, 512);
    frame.getContentPane().paint(image.getGraphics());
    frame.dispose();

    // child 0: u and v from 0.1 to 0.4; child 1: from 0.6 to 0.9; v counts from the bottom
    assertNotEquals(0xFFFFFFFF, image.getRGB(128, 384));
    assertNotEquals(0xFFFFFFFF, image.getRGB(384, 128));
    assertEquals(0xFFFFFFFF, image.getRGB(128, 128));
    assertEquals(0xFFFFFFFF, image.getRGB(384, 384));
  }
}
