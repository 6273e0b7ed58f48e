/*
 * Drives CalveVexView's export without a user. A Swing timer answers every dialog, and private
 * fields and initFileTree are reached by reflection. The test then checks that the written .n2km
 * names the model selected in the view.
 */
package calvevex;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.Timer;

import org.jdesktop.application.Application;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import calvevex.filedesc.IffFactory;
import calvevex.filedesc.IffFileBuilder;

public class CalveVexViewTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** answers each dialog as a user would: OK to the questions, the given file to a file chooser */
  static Timer answerDialogs(final File file) {
    // Polls every 100 ms on the event dispatch thread while a modal dialog blocks the calling
    // thread, and keeps running until the caller stops it.
    Timer timer = new Timer(100, e -> {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          Container content = ((JDialog) window).getContentPane();
          JFileChooser chooser = find(content, JFileChooser.class);
          JOptionPane pane = find(content, JOptionPane.class);
          // A file chooser gets the given file; otherwise an option pane gets its initial value
          // and OK, so input dialogs return their default.
          if (chooser != null) {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
          }
          else if (pane != null) {
            pane.setInputValue(pane.getInitialSelectionValue());
            pane.setValue(JOptionPane.OK_OPTION);
          }
        }
      }
    });
    timer.start();
    return timer;
  }

  /**
   * Depth-first search that returns the first match, or null when there is none.
   */
  static <T> T find(Component c, Class<T> type) {
    if (type.isInstance(c)) return type.cast(c);
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * Reads a private field of CalveVexView by name.
   */
  static Object field(Object view, String name) throws Exception {
    Field f = CalveVexView.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(view);
  }

  @Test(timeout = 120000)
  public void exportsTheModelThatIsShown() throws Exception {
    File n2km = new File(dir.getRoot(), "shown.n2km");
    Timer timer = answerDialogs(n2km);
    CalveVexView view = new CalveVexView(Application.getInstance(CalveVexApp.class));

    Field iff = CalveVexView.class.getDeclaredField("iff");
    iff.setAccessible(true);
    // Sets the IFF directly, written and read as version 2012, so no open dialog is needed.
    iff.set(view, IffFactory.readIffFile(IffFileBuilder.writeModelIff(dir.newFile(), 2012,
        IffFileBuilder.VERTICES, IffFileBuilder.UVS), 2012));
    Method initFileTree = CalveVexView.class.getDeclaredMethod("initFileTree");
    initFileTree.setAccessible(true);
    initFileTree.invoke(view);
    // the package, then its second model
    ((JTree) field(view, "fileTree")).setSelectionRow(1);
    ((JComboBox<?>) field(view, "subFileSel")).setSelectedIndex(1);

    // The export's questions and its file chooser are answered by the timer, which picks n2km.
    view.exportResFile();
    timer.stop();
    byte[] written = java.nio.file.Files.readAllBytes(n2km.toPath());
    // Bytes 12 to 14 start the first child's name, after the 3-byte magic, one byte and two ints;
    // "1-0" is child 0 of model 1, the model that was selected.
    assertEquals("1-0", new String(written, 12, 3));
  }
}
