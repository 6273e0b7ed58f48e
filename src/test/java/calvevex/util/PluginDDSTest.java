/*
 * Checks PluginDDS's decoding of single 4x4 DXT1, DXT3 and DXT5 blocks, and that a file whose
 * header it writes reads back as an image of the right size and pixels.
 */
package calvevex.util;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginDDSTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** a 4x4 texture of one block */
	static BufferedImage decode(String format, byte[] block) throws IOException {
		PluginDDS dds = new PluginDDS();
		PluginDDS.DDSHEADER header = dds.createNewHeander();
		header.setDwWidth(4);
		header.setDwHeight(4);
		header.setPixelFormatStr(format);
		dds.setHeader(header);
		// Decodes the one block as a 4x4 image from the header set just above.
		return dds.convertToImage(ByteBuffer.wrap(block));
	}

	static byte[] colorBlock(int c0, int c1, int indices) {
		// Two RGB565 end colours, then 32 bits of 2-bit indices with pixel 0 in the lowest bits,
		// all little-endian.
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) c0).putShort((short) c1)
				.putInt(indices).array();
	}

	@Test
	public void decodesDxt1FourColoursAndThreeWithTransparentBlack() throws IOException {
		// colour0 red > colour1 blue: red, blue and two thirds between
		BufferedImage image = decode("DXT1", colorBlock(0xF800, 0x001F, 0xE4));
		assertEquals(0xFFFF0000, image.getRGB(0, 0));
		assertEquals(0xFF0000FF, image.getRGB(1, 0));
		assertEquals(0xFFAA0055, image.getRGB(2, 0));
		assertEquals(0xFF5500AA, image.getRGB(3, 0));
		assertEquals(0xFFFF0000, image.getRGB(3, 3));
		// colour0 blue <= colour1 red: the half way colour, then transparent black
		image = decode("DXT1", colorBlock(0x001F, 0xF800, 0x0E));
		assertEquals(0xFF7F007F, image.getRGB(0, 0));
		assertEquals(0x00000000, image.getRGB(1, 0));
	}

	@Test
	public void decodesDxt3ExplicitAndDxt5InterpolatedAlpha() throws IOException {
		ByteBuffer dxt3 = ByteBuffer.allocate(16);
		// DXT3 alpha is 4 bits a pixel, low nibble first: 0xF, 0x8 and then 0 give alpha 0xFF,
		// 0x88 and 0.
		dxt3.put((byte) 0x8F).position(8);
		dxt3.put(colorBlock(0xFFFF, 0, 0));
		BufferedImage image = decode("DXT3", dxt3.array());
		assertEquals(0xFFFFFFFF, image.getRGB(0, 0));
		assertEquals(0x88FFFFFF, image.getRGB(1, 0));
		assertEquals(0x00FFFFFF, image.getRGB(2, 0));

		ByteBuffer dxt5 = ByteBuffer.allocate(16);
		// Alpha ends 255 and 0, then 3-bit indices from byte 2: 0x88 gives 0, 1 and 2, and index 2
		// is (6*255 + 0)/7 = 218, 0xDA.
		dxt5.put((byte) 255).put((byte) 0).put((byte) 0x88).position(8);
		dxt5.put(colorBlock(0x07E0, 0, 0));
		image = decode("DXT5", dxt5.array());
		assertEquals(0xFF00FF00, image.getRGB(0, 0));
		assertEquals(0x0000FF00, image.getRGB(1, 0));
		assertEquals(0xDA00FF00, image.getRGB(2, 0));
	}

	@Test
	public void readsDdsFileWithTheHeaderItWrites() throws IOException {
		File file = dir.newFile("t.dds");
		ByteFileReader out = new ByteFileReader(file, "rw");
		PluginDDS.writeHeader(out, "DXT1", 8, 4, 1);
		// The header takes exactly HEADER_SIZE bytes, so the blocks follow it.
		assertEquals(PluginDDS.HEADER_SIZE, out.getFilePointer());
		out.write(colorBlock(0xF800, 0, 0));
		out.write(colorBlock(0x001F, 0, 0));
		out.close();
		PluginDDS dds = new PluginDDS();
		BufferedImage image = dds.readDDSFile(file);
		assertEquals("DXT1", dds.getHeader().getPixelFormatStr());
		assertEquals(8, image.getWidth());
		assertEquals(4, image.getHeight());
		assertEquals(0xFFFF0000, image.getRGB(3, 3));
		// Two blocks side by side: x 0 to 3 are red, x 4 to 7 blue.
		assertEquals(0xFF0000FF, image.getRGB(4, 0));
	}
}
