package calvevex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Polygon;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.swing.JFrame;
import javax.swing.JPanel;

import calvevex.filedesc.N2k3DChildModelPart;
import calvevex.filedesc.N2k3DModelPart;

/**
 * The UV window: each child's triangles of a model at their UV coordinates,
 * u from left to right and v from bottom to top.
 */
public class UVDrawFrame extends JFrame {

  private N2k3DModelPart model;

  public UVDrawFrame() {
    setTitle("UV");
    JPanel uvPanel = new JPanel() {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        drawUV(g, getWidth(), getHeight());
      }
    };
    uvPanel.setBackground(Color.WHITE);
    uvPanel.setPreferredSize(new Dimension(512, 512));
    setContentPane(uvPanel);
    pack();
  }

  /** Shows the UV layout of a model whose children were loaded by the 3D view. */
  public void loadModel(N2k3DModelPart model) {
    this.model = model;
    repaint();
  }

  private void drawUV(Graphics g, int width, int height) {
    // Nothing is drawn until a model with child parts has been loaded; a child without an index or
    // UV buffer is skipped.
    if (model == null || model.getChildParts() == null) return;
    for (N2k3DChildModelPart child : model.getChildParts()) {
      IntBuffer index = child.getCoordsIndex();
      FloatBuffer uv = child.getUvCoords();
      if (index == null || uv == null) continue;
      // Indices are read three at a time; a trailing group of one or two indices is left out.
      for (int i = 0; i + 2 < index.limit(); i += 3) {
        Polygon triangle = new Polygon();
        for (int k = 0; k < 3; k++) {
          // Absolute get leaves the buffer position untouched, so later repaints read the same
          // data.
          int vertex = index.get(i + k);
          // Screen y grows downward, so v is flipped: on a 512x512 panel, u 0.25 gives x 128 and v
          // 0.25 gives y 384.
          triangle.addPoint(Math.round(uv.get(vertex * 2) * width),
              Math.round((1 - uv.get(vertex * 2 + 1)) * height));
        }
        g.setColor(new Color(0xC0D8FF));
        g.fillPolygon(triangle);
        g.setColor(Color.BLUE);
        g.drawPolygon(triangle);
      }
    }
  }
}
