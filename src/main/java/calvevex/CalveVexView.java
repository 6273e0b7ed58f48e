/*
 * Main window of a Swing Application Framework tool that opens a game archive, lists its data
 * files in a tree, previews textures and 3D model parts, and imports or exports those resources.
 * The constructor asks for a game version, which is passed to IffFactory on every read, and then
 * builds the UI. Opening a file fills the tree. Selecting a tree node runs showFileInfo, which
 * either previews a texture or lists a package's textures and models in the sub-file combo box.
 * Selecting a combo item previews that texture or renders that model with a checkbox per part. The
 * import and export actions all read the same shared state: iff, node, curSel, tempPagFile and
 * modelSels. A combo index below the package's texture count means a texture, and any higher index
 * means a model.
 */
package calvevex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.media.j3d.Canvas3D;
import javax.swing.ActionMap;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import calvevex.filedesc.BaseIffFile;
import calvevex.filedesc.IffFactory;
import calvevex.filedesc.N2k3DModelPart;
import calvevex.filedesc.N2kModelRender;
import calvevex.filedesc.N2kPackageFile;
import calvevex.filedesc.N2kTextureFile;
import calvevex.util.PluginDDS;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The application's main frame.
 */
public class CalveVexView extends FrameView {
  /**
   * Blocks on the version prompt before any component exists. gameVersion starts at 0, so the loop
   * always runs at least once. A cancelled dialog returns null and loops again, so the window
   * cannot be built without a chosen version.
   */
  public CalveVexView(SingleFrameApplication app) {
    super(app);

    while (gameVersion == null || gameVersion.intValue() == 0) {
      gameVersion = (Integer) JOptionPane.showInputDialog(getFrame(),
              "Please Select the NBA2K Game Version!", "Game Version:",
              JOptionPane.QUESTION_MESSAGE, null, new Integer[] {
                      2012, 2011, 2010, 2009 }, 2012);
    }

    // The title uses the version chosen above, so this line must follow the loop.
    getFrame().setTitle("NBA2K-"+gameVersion+" Mod Tool "+BaseIffFile.VERSION);
    // initComponents creates every Swing field and the renderer, so any use of those fields must
    // come after this call.
    initComponents();

    // The progress bar starts hidden.
    progressBar.setVisible(false);
  }

  @Action
  public void showAboutBox() {
    // The about box is built on first use and kept, so later calls reuse the same dialog centred
    // on the main frame.
    if (aboutBox == null) {
      JFrame mainFrame = CalveVexApp.getApplication().getMainFrame();
      aboutBox = new CalveVexAboutBox(mainFrame);
      aboutBox.setLocationRelativeTo(mainFrame);
    }
    CalveVexApp.getApplication().show(aboutBox);
  }

  /**
   * Every archive read goes through here, so the version picked at start-up is applied the same
   * way each time. IOException reaches the callers' catch blocks, which show it in a dialog or the
   * status bar.
   */
  private BaseIffFile loadIffFile(File file) throws IOException {
    return IffFactory.readIffFile(file, gameVersion);
  }
  
  @Action
  public void open() {
    try {
      // Loads an archive, resets all views and rebuilds the tree. The assignment to iff happens
      // before anything is cleared. If the read throws, iff and the visible state keep their
      // previous values and only the error dialog appears.
      JFileChooser fc = createFileChooser("openFileChooser", "iff", "NBA2K Game File");

      int option = fc.showOpenDialog(getFrame());
      if (JFileChooser.APPROVE_OPTION != option) {
        return;
      }
      
      iff = loadIffFile(fc.getSelectedFile());
      
      // Clears the rendered scene, part checkboxes, package, selected node, tree and preview so
      // nothing from the previous archive survives. With node null, importRes and exportResFile
      // return at once until a new node is picked.
      loader.clearScene();
      modelPart.removeAll();
      
      tempPagFile = null;
      node = null;
      fileTree.setModel(null);
      displayNullImage("");
      modelPane.updateUI();
      
      // If the user declines decompression, iff stays set to the compressed file but the tree is
      // left empty. On success, the archive is read again from the file the current object
      // reports, and that result replaces iff.
      if (iff.isCompressed()) {
        int opt = JOptionPane.showConfirmDialog(getFrame(), "File is Compressed, Decompress it now?");
        if (JOptionPane.YES_OPTION != opt)
          return ;
        
        if (!iff.writeDecompressFile()) {
          JOptionPane.showMessageDialog(getFrame(), "File Decompressed fail!");
          return ;
        }
        
        JOptionPane.showMessageDialog(getFrame(), "File is Decompressed, Now loading datas!");
        iff = loadIffFile(iff.getFile());
      }
      
      // The tree is built last, after iff holds its final object.
      fnameInfo.setText(fc.getSelectedFile().getPath());
      initFileTree();
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Each child node's user object is a one-entry map from data-file index to that file's serial.
   * Selection handlers recover the index with keySet().iterator().next(). The tree shows the map's
   * toString, so index 3 with serial 12 appears as "{3=12}". The root holds the file name string
   * instead.
   */
  private void initFileTree() {
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(iff.getFile().getName());

    for (int i = 0; i < iff.getDataFiles().length; i++) {
      Map map = new HashMap();
      map.put(i, iff.getDataFiles()[i].getFileSerial());
      DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(map);
      root.add(newNode);
    }
    
    DefaultTreeModel model = new DefaultTreeModel(root);    
    fileTree.setModel(model);
    
    // Reinstalls the tree as the viewport view so the scroll pane shows the new model.
    jScrollPane1.setViewportView(fileTree);
  }   
  
  /**
   * Exports the whole data file at the selected tree index through writeIndexExportFile. It does
   * nothing when no archive is loaded, and it asks for a child node when the root or nothing is
   * selected.
   */
  @Action
  public void exportFile() {
    try {
      if (iff == null) return;
      
      if (node == null || node.isRoot()) {
        JOptionPane.showMessageDialog(getFrame(), "Please Select a Child File To Export.");
        return;
      }
      
      Map m = (Map) node.getUserObject();
      // The data-file index comes from the single key of the node's map, built in initFileTree.
      int index = (Integer) m.keySet().iterator().next();
      
      String saveExt = "n2kf";
      // The save chooser forces the .n2kf extension and asks before overwriting; see
      // MySaveFileChooser.
      JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "NBA2K9 Resource File");
      
      int option = fc.showSaveDialog(getFrame());
      if (JFileChooser.APPROVE_OPTION == option) {
        
        File outfile = fc.getSelectedFile();
        iff.writeIndexExportFile(outfile, index);
        
        JOptionPane.showMessageDialog(getFrame(),
                "Resource Export Success!");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Standalone DDS viewer that never touches iff. It decodes the chosen file with PluginDDS and
   * puts it in the image label with a name and size tooltip.
   */
  @Action
  public void openDdsFile() {
    try {
      JFileChooser fc = createFileChooser("DDS FileChooser", "dds", "DDS Texture File");

      int option = fc.showOpenDialog(getFrame());
      if (JFileChooser.APPROVE_OPTION == option) {
        
        final File ddsfile = fc.getSelectedFile();

        PluginDDS dds = new PluginDDS();
        BufferedImage image = dds.readDDSFile(ddsfile);
        showLocalImage(ddsfile.getPath(), image);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "ERROR", JOptionPane.ERROR_MESSAGE);
    }    
  }

  /**
   * Import dispatcher. It needs a loaded archive and a selected node, and it picks the target from
   * the combo index.
   */
  @Action
  public void importRes() {
    try {
      if (iff == null || node == null) return;
      
      // Index -1 means no package item is chosen. The combo is reset to -1 on every tree selection
      // and stays empty for non-packages. In that case the top-level data file curSel is used, and
      // only texture-type files are imported; other types fall through to the return.
      int index = subFileSel.getSelectedIndex();
      if (index < 0) {
        if (iff.getDataFiles()[curSel].getFileType() == BaseIffFile.TYPE_TEXTURE) {
          N2kTextureFile target = iff.readTextureFile(curSel);
          
          // The pixel-format string "BMP" picks the BMP path; every other format goes to the DDS
          // path with its format check.
          if ("BMP".equals(target.getPixelFormat())) {
            importBMP(target);
          }
          else {
            importDDS(target);
          }
        }
        return;
      }
      
      // Textures occupy combo indices 0 to textureNum-1 and models follow. With 3 textures and 2
      // models, index 2 imports texture 2 and index 4 goes to importModel. importModel works on
      // the whole package, not on one model index.
      if (index < tempPagFile.getTextureNum()) {
        N2kTextureFile target = tempPagFile.getTextures()[index];
        importDDS(target);
      }
      else {
        importModel();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "Error", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Replaces the target texture's data with the chosen BMP without comparing sizes. It then
   * re-reads the texture from the archive to refresh the preview.
   */
  private void importBMP(final N2kTextureFile target) throws IOException {
    JFileChooser fc = createFileChooser("BMP FileChooser", "bmp", "BMP Texture File");

    int option = fc.showOpenDialog(getFrame());
    if (JFileChooser.APPROVE_OPTION == option) {

      final File bmpfile = fc.getSelectedFile();

      iff.importTextureFile(bmpfile, target);
      JOptionPane.showMessageDialog(getFrame(),
          "BMP Resource Import Success!");

      showN2KTextureImage(target);
    }
  }

  /**
   * Reads only the DDS header and builds a "format, width, height" string for both sides. Resource
   * "A, 512, 256" against import "A, 256, 256" differ, so the user must confirm. Cancelling or
   * closing the prompt writes nothing.
   */
  private void importDDS(final N2kTextureFile target) throws IOException {
    JFileChooser fc = createFileChooser("DDS FileChooser", "dds", "DDS Texture File");
    
    int option = fc.showOpenDialog(getFrame());
    if (JFileChooser.APPROVE_OPTION == option) {
      
      final File ddsfile = fc.getSelectedFile();
      
      PluginDDS dds = new PluginDDS();
      dds.readHeader(ddsfile);
      String formatSrc = String.format(target.getPixelFormat() + ", %d, %d", target.getWidth(), target.getHeight());
      String formatImp = String.format(dds.getHeader().getPixelFormatStr()+ ", %d, %d",
          dds.getHeader().getDwWidth(), dds.getHeader().getDwHeight());
      if (! formatSrc.equals(formatImp)) {
        if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(getFrame(),
            "Import DDS is Not Same As Resource, Import Continue?\n"+
                "Resource: "+formatSrc+"\nImport: "+formatImp,
                "Import Warning", JOptionPane.OK_CANCEL_OPTION)) {
          return ;
        }
      }
      
      // Writes the DDS into the archive entry. The preview is then rebuilt from the archive rather
      // than from the file on disk, so it shows what was actually stored.
      iff.importTextureFile(ddsfile, target);
      JOptionPane.showMessageDialog(getFrame(),
              "DDS Resource Import Success!");
      
      showN2KTextureImage(target);
    }
  }
  
  /**
   * Writes an .n2km model into the selected package, then re-renders the parts currently checked
   * in modelSels.
   */
  private void importModel() throws IOException {
    if (tempPagFile == null) {
      JOptionPane.showMessageDialog(getFrame(), "Package File is Not Selected");
      return ;
    }
    
    JFileChooser fc = createFileChooser("N2KM FileChooser", "n2km", "N2K Model File");
    
    int option = fc.showOpenDialog(getFrame());
    if (JFileChooser.APPROVE_OPTION == option) {
      
      final File modelfile = fc.getSelectedFile();
      iff.importModel(modelfile, tempPagFile);
      JOptionPane.showMessageDialog(getFrame(),
              "Model Resource Import Success!");
      
      showSelectModel(modelSels);
    }
  }
  
  /**
   * Exports one package texture to a .n2kf file. Model indices and an empty selection (-1) return
   * silently.
   */
  @Action
  public void exportSubFile() {
    try {
      int index = subFileSel.getSelectedIndex();
      if (index < 0 || index >= tempPagFile.getTextureNum()) return ;
      
      String saveExt = "n2kf";
      JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "NBA2K9 Resource File");
      
      int option = fc.showSaveDialog(getFrame());
      if (JFileChooser.APPROVE_OPTION == option) {
        
        N2kTextureFile target = tempPagFile.getTextures()[index];
        File outfile = fc.getSelectedFile();
        iff.exportSubFile(target, outfile);
        
        JOptionPane.showMessageDialog(getFrame(),
                "Resource Export Success!");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "ERROR", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  /**
   * OBJ import runs only when a model item is selected, since texture indices and -1 return early.
   * It calls the same iff.importModel as the .n2km path, then re-renders the checked parts.
   */
  @Action
  public void importModelFromObj() {
    try {
      int index = subFileSel.getSelectedIndex();
      if (index == -1 || tempPagFile == null) return ;
      if (index < tempPagFile.getTextureNum())  return ;
      
      JFileChooser fc = createFileChooser("N2KM FileChooser", "obj", "Object Model File");
      
      int option = fc.showOpenDialog(getFrame());
      if (JFileChooser.APPROVE_OPTION == option) {
        
        final File modelfile = fc.getSelectedFile();
        iff.importModel(modelfile, tempPagFile);

        JOptionPane.showMessageDialog(getFrame(),
                "Model Resource Import Success!");
        
        showSelectModel(modelSels);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "ERROR", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  @Action
  public void exportModelToObj() {
    // Nothing to export unless at least one part checkbox is ticked.
    if (modelSels == null || modelSels.size() < 1) return ;
    
    try {
      int index = subFileSel.getSelectedIndex();
      if (index == -1 || tempPagFile == null) return ;
      if (index < tempPagFile.getTextureNum())  return ;
      
      String saveExt = "obj";
      JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "Object 3DModel File");
      
      int option = fc.showSaveDialog(getFrame());
      if (JFileChooser.APPROVE_OPTION == option) {
        
        // The target array has one slot per package model, and only the checked indices are
        // filled, so each part keeps its position. With 4 models and checks [2, 0], target is {m0,
        // null, m2, null}. Each exported index is also printed to standard output.
        N2k3DModelPart[] models = tempPagFile.getModels();
        N2k3DModelPart[] target = new N2k3DModelPart[models.length];
        
        for (int i = 0; i < modelSels.size(); i++) {
          int idx = (Integer) modelSels.get(i);
          target[idx] = models[idx];
          System.out.println("Export: "+idx);
        }
        
        File outfile = fc.getSelectedFile();
        iff.exportModelToOBJFile(outfile, target);
        
        JOptionPane.showMessageDialog(getFrame(),
                "Resource Export Success!");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "ERROR", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Export dispatcher that mirrors importRes. Index -1 exports the top-level texture curSel as
   * .bmp or .dds depending on its pixel format. A package texture index exports as .dds, and a
   * model index exports the checked parts as .n2km.
   */
  @Action
  public void exportResFile() {
    if (iff == null || node == null) return;
    
    try {
      int index = subFileSel.getSelectedIndex();
      if (index < 0) {
        if (iff.getDataFiles()[curSel].getFileType() == BaseIffFile.TYPE_TEXTURE) {
          N2kTextureFile target = iff.readTextureFile(curSel);
          // BMP textures are saved with a .bmp extension; every other format is saved as .dds.
          // Both branches use the same exportTextureFile call, and the chooser's extension filter
          // is the only difference.
          if ("BMP".equals(target.getPixelFormat())) {
            String saveExt = "bmp";
            JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "BMP Texture File");
            
            int option = fc.showSaveDialog(getFrame());
            if (JFileChooser.APPROVE_OPTION == option) {
              File outfile = fc.getSelectedFile();
              iff.exportTextureFile(outfile, target);
              
              JOptionPane.showMessageDialog(getFrame(),
                      "Resource Export Success!");
            }
            return ;
          }
          else {
            String saveExt = "dds";
            JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "DDS Texture File");
            
            int option = fc.showSaveDialog(getFrame());
            if (JFileChooser.APPROVE_OPTION == option) {
              File outfile = fc.getSelectedFile();
              iff.exportTextureFile(outfile, target);
              
              JOptionPane.showMessageDialog(getFrame(),
                      "Resource Export Success!");
            }
            return ;
          }
        }
        return ;
      }
      
      if (subFileSel.getSelectedIndex() == -1) return ;
      
      if (index < tempPagFile.getTextureNum()) {
        String saveExt = "dds";
        JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "DDS Texture File");
        
        int option = fc.showSaveDialog(getFrame());
        if (JFileChooser.APPROVE_OPTION == option) {
          
          N2kTextureFile target = tempPagFile.getTextures()[index];
          File outfile = fc.getSelectedFile();
          iff.exportTextureFile(outfile, target);
          
          JOptionPane.showMessageDialog(getFrame(),
                  "Resource Export Success!");
        }
        return ;
      }
      
      // The model branch needs at least one checked part. It builds the same sparse,
      // position-preserving array as exportModelToObj.
      if (modelSels == null || modelSels.size() < 1) return ;
      else {
        String saveExt = "n2km";
        JFileChooser fc = createSaveFileChooser("saveFileChooser", saveExt, "N2k 3DModel File");
        
        int option = fc.showSaveDialog(getFrame());
        if (JFileChooser.APPROVE_OPTION == option) {
          
          N2k3DModelPart[] models = tempPagFile.getModels();
          N2k3DModelPart[] target = new N2k3DModelPart[models.length];
          
          for (int i = 0; i < modelSels.size(); i++) {
            int idx = (Integer) modelSels.get(i);
            target[idx] = models[idx];
            System.out.println("Export: "+idx);
          }
          
          File outfile = fc.getSelectedFile();
          iff.exportModelFile(outfile, target);
          
          JOptionPane.showMessageDialog(getFrame(),
                  "Resource Export Success!");
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(getFrame(), e, "ERROR", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Builds an open dialog that starts in curDir. If curDir no longer exists, it falls back to the
   * classpath root directory. The title comes from the resource key name + ".dialogTitle", for
   * example "DDS FileChooser.dialogTitle". The accept-all filter is removed, so only directories
   * and files with the given extension are listed.
   */
  private JFileChooser createFileChooser(String name, String fileExt, String textFilesDesc) {
    JFileChooser fc = new JFileChooser();
    
    File dir = new File(curDir);
    if (dir == null || !dir.exists()) {
      curDir = getClass().getResource("/").getFile();
    }
    System.out.println(curDir);
    
    // curDir may hold a file path that OpenFileFilter stored. JFileChooser then opens that file's
    // parent directory.
    fc.setCurrentDirectory(new File(curDir));
    fc.setAcceptAllFileFilterUsed(false);
    fc.setDialogTitle(getResourceMap().getString(name + ".dialogTitle", new Object[0]));
    
    fc.setFileFilter(new OpenFileFilter(textFilesDesc, fileExt));
    
    return fc;
  }
  
  /**
   * Same setup as createFileChooser, without the existence check on curDir. It uses
   * MySaveFileChooser so the extension is enforced and overwrites are confirmed.
   */
  private JFileChooser createSaveFileChooser(String name, String fileExt, String fileDesc) {
    MySaveFileChooser fc = new MySaveFileChooser();

    fc.setCurrentDirectory(new File(curDir));
    fc.setAcceptAllFileFilterUsed(false);
    fc.setDialogTitle(getResourceMap().getString(name + ".dialogTitle", new Object[0]));
    fc.setDialogType(JFileChooser.SAVE_DIALOG);

    fc.setFileFilter(new OpenFileFilter(fileDesc, fileExt));

    return fc;
  }

  /**
   * Save chooser that rewrites the chosen name to the filter's extension before approving.
   * "out.txt" with filter dds becomes "out.dds", "out" becomes "out.dds", and "out.DDS" is kept
   * because the comparison ignores case.
   */
  private class MySaveFileChooser extends JFileChooser {
    @Override
    public void approveSelection() {
      File f = getSelectedFile();

      // The cast holds because createSaveFileChooser installs an OpenFileFilter and disables the
      // accept-all filter.
      OpenFileFilter filter = (OpenFileFilter) getFileFilter();
      String saveExt = filter.descExt;

      String fileName = f.getAbsolutePath();
      int i = fileName.lastIndexOf('.');
      if (i > 0 && i < fileName.length() - 1) {
        String fileExt = fileName.substring(i + 1);

        if (!saveExt.equalsIgnoreCase(fileExt)) {
          String newName = fileName.substring(0, i + 1) + saveExt;
          f = new File(newName);
          setSelectedFile(f);
        }
      }
      else {
        String newName = fileName + "." + saveExt;
        f = new File(newName);
        setSelectedFile(f);
      }

      // For an existing file the user must confirm. Answering no skips super.approveSelection, so
      // the dialog stays open for another name.
      if (f.exists()) {
        if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(getFrame(),
            "File already exists, Overwrite it?", "Save File",
            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)) {
          super.approveSelection();
        }
      }
      else {
        super.approveSelection();
      }
    }
  }

  /**
   * Filter that lists directories plus files whose extension equals descExt, ignoring case. The
   * description is shown in the chooser's file-type list.
   */
  private static class OpenFileFilter extends FileFilter {
    private final String description;
    private final String descExt;

    OpenFileFilter(String description, String descExt) {
      this.description = description;
      this.descExt = descExt;
    }

    @Override
    public boolean accept(File f) {
      // Directories are always accepted so the user can navigate.
      if (f.isDirectory()) {
        return true;
      }

      String fileName = f.getName();
      int i = fileName.lastIndexOf('.');
      // The dot must be neither the first nor the last character. Names like ".dds" or "tex." are
      // rejected.
      if (i > 0 && i < fileName.length() - 1) {
        String fileExt = fileName.substring(i + 1);

        if (descExt.equalsIgnoreCase(fileExt)) {
          // Each accepted file writes its path into the static curDir, even while the chooser is
          // only listing a folder. The next chooser therefore starts in the folder of the last
          // matching file seen.
          curDir = f.getAbsolutePath();
          return true;
        }
      }
      return false;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }
  
  /**
   * Removes the icon and text from the preview label and sets only its tooltip.
   */
  private void displayNullImage(String imgName) {
    imageShow.setToolTipText(imgName);
    imageShow.setIcon(null);
    imageShow.setText(null);
  }
  
  /**
   * Puts the image in the preview label. The tooltip is the resource string "imageTooltip"
   * formatted with the name, width and height, in that order.
   */
  private void showLocalImage(String imgName, BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    String tip = getResourceMap().getString("imageTooltip",
        new Object[] { imgName, width, height });
    imageShow.setToolTipText(tip);
    imageShow.setIcon(new ImageIcon(image));
    imageShow.setText(null);
  }
  
  private void showImage(URL imageURL, BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    String tip = getResourceMap().getString("imageTooltip",
        new Object[] { imageURL, width, height });
    imageShow.setToolTipText(tip);
    imageShow.setText(null);
    imageShow.setIcon(new ImageIcon(image));
  }

  private void showImageMessage(URL imageURL, String key) {
    String msg = getResourceMap().getString(key, new Object[] { imageURL });
    imageShow.setToolTipText("");
    imageShow.setText(msg);
    imageShow.setIcon(null);
  }

  /**
   * Passes the toggle's current state to the renderer's rotation setting.
   */
  @Action
  public void rotationModels() {
    if (loader == null) return;
    loader.rotationModels(modelRota.isSelected());
  }
  
  /**
   * Decodes a DDS file and hands the image to the renderer as the texture for the current scene.
   * The IOException is left to the action framework.
   */
  @Action
  public void loadModelTexture() throws IOException {
    JFileChooser fc = createFileChooser("DDS FileChooser", "dds", "Model Texture(.dds)");
    
    int option = fc.showOpenDialog(getFrame());
    if (JFileChooser.APPROVE_OPTION == option) {
      
      final File ddsfile = fc.getSelectedFile();
      
      PluginDDS dds = new PluginDDS();
      BufferedImage image = dds.readDDSFile(ddsfile);
      loader.loadTexture(image);
    }
  }
  
  /** Builds and lays out the form's components. */
  private void initComponents() {

    // Every field is created before any is configured, because later layout groups and listeners
    // refer to each other's components.
    mainPanel = new JPanel();
    jLabel1 = new JLabel();
    fnameInfo = new JLabel();
    jSeparator1 = new JSeparator();
    jSplitPane = new JSplitPane();
    showTabs = new JTabbedPane();
    scrollPane = new JScrollPane();
    imageShow = new JLabel();
    jPane1 = new JPanel();
    jPanel1 = new JPanel();
    modelPane = new JPanel();
    partScroll = new JScrollPane();
    modelPart = new JPanel();
    modelRota = new JToggleButton();
    jButton1 = new JButton();
    jPanel = new JPanel();
    jScrollPane1 = new JScrollPane();
    DefaultMutableTreeNode root = new DefaultMutableTreeNode("Files");  
    fileTree = new JTree(root);
    jScrollPane2 = new JScrollPane();
    fileInfo = new JTable();
    subFileSel = new JComboBox<String>();
    jLabel2 = new JLabel();
    subExportBtn = new JButton();
    menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu();
    JMenuItem openMenuItem = new JMenuItem();
    JMenuItem openDdsMenuItem = new JMenuItem();
    JMenuItem exportSubMenuItem = new JMenuItem();
    JMenuItem exportObjMenuItem = new JMenuItem();
    JMenuItem importObjMenuItem = new JMenuItem();
    JSeparator separator1 = new JSeparator();
    JMenuItem exitMenuItem = new JMenuItem();
    JMenu helpMenu = new JMenu();
    JMenuItem aboutMenuItem = new JMenuItem();
    toolbar = new JToolBar();
    opensButton = new JButton();
    previousButton = new JButton();
    nextButton = new JButton();
    stopButton = new JButton();
    statusPanel = new JPanel();
    JSeparator statusPanelSeparator = new JSeparator();
    statusMsg = new JLabel();
    statusAnimationLabel = new JLabel();
    progressBar = new JProgressBar();

    mainPanel.setName("mainPanel"); // NOI18N

    jLabel1.setName("jLabel1"); // NOI18N

    fnameInfo.setName("fnameInfo"); // NOI18N

    jSeparator1.setName("jSeparator1"); // NOI18N

    jSplitPane.setName("jSplitPane"); // NOI18N

    showTabs.setName("showTabs"); // NOI18N

    scrollPane.setName("scrollPane"); // NOI18N

    imageShow.setHorizontalAlignment(SwingConstants.CENTER);
    imageShow.setName("imageShow"); // NOI18N
    imageShow.setOpaque(true);
    scrollPane.setViewportView(imageShow);

    // The resource map supplies the tab titles here. It later injects texts and icons into
    // components by the names set with setName, so changing a name changes which resources apply.
    ResourceMap resourceMap = Application.getInstance(CalveVexApp.class).getContext().getResourceMap(CalveVexView.class);
    showTabs.addTab(resourceMap.getString("scrollPane.TabConstraints.tabTitle"), scrollPane);

    jPane1.setName("jPane1"); // NOI18N
    jPane1.setPreferredSize(new Dimension(400, 400));

    jPanel1.setName("jPanel1"); // NOI18N

    modelPane.setName("modelPane"); // NOI18N
    modelPane.setPreferredSize(new Dimension(500, 500));
    modelPane.setLayout(new BorderLayout());
    // The renderer is created here and owns the Canvas3D, which fills modelPane's centre. The
    // other methods all draw through this single loader.
    loader = new N2kModelRender();
    Canvas3D canvas = loader.createCanvas();
    modelPane.add(canvas, BorderLayout.CENTER);

    partScroll.setName("partScroll"); // NOI18N

    modelPart.setName("modelPart"); // NOI18N
    // Part checkboxes from showN2K3DModel are stacked vertically inside partScroll.
    modelPart.setLayout(new BoxLayout(modelPart, BoxLayout.Y_AXIS));
    partScroll.setViewportView(modelPart);

    // The ActionMap binds @Action methods by name. Each string passed to actionMap.get must match
    // a method name exactly, or the component gets no action.
    ActionMap actionMap = Application.getInstance(CalveVexApp.class).getContext().getActionMap(
        CalveVexView.class, this);
    modelRota.setAction(actionMap.get("rotationModels")); // NOI18N
    modelRota.setName("modelRota"); // NOI18N

    jButton1.setAction(actionMap.get("loadModelTexture")); // NOI18N
    jButton1.setName("jButton1"); // NOI18N

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    // The left column (rotation toggle, part list 113 px wide, texture button) sits 2 px from
    // modelPane, which takes the remaining width from 607 px upward.
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .add(jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
          .add(modelRota)
          .add(partScroll, GroupLayout.PREFERRED_SIZE, 113, GroupLayout.PREFERRED_SIZE)
          .add(jButton1))
        .add(2, 2, 2)
        .add(modelPane, GroupLayout.DEFAULT_SIZE, 607, Short.MAX_VALUE))
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanel1Layout.createSequentialGroup()
        .add(partScroll, GroupLayout.PREFERRED_SIZE, 219, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(modelRota)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jButton1)
        .addContainerGap(187, Short.MAX_VALUE))
      .add(modelPane, GroupLayout.DEFAULT_SIZE, 466, Short.MAX_VALUE)
    );

    GroupLayout jPane1Layout = new GroupLayout(jPane1);
    jPane1.setLayout(jPane1Layout);
    // jPane1 only wraps jPanel1 with zero gaps, with a minimum area of 722 by 466 px.
    jPane1Layout.setHorizontalGroup(
      jPane1Layout.createParallelGroup(GroupLayout.LEADING)
      .add(0, 722, Short.MAX_VALUE)
      .add(jPane1Layout.createParallelGroup(GroupLayout.LEADING)
        .add(jPane1Layout.createSequentialGroup()
          .add(0, 0, 0)
          .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(0, 0, 0)))
    );
    jPane1Layout.setVerticalGroup(
      jPane1Layout.createParallelGroup(GroupLayout.LEADING)
      .add(0, 466, Short.MAX_VALUE)
      .add(jPane1Layout.createParallelGroup(GroupLayout.LEADING)
        .add(jPane1Layout.createSequentialGroup()
          .add(0, 0, 0)
          .add(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .add(0, 0, 0)))
    );

    // This is tab index 1 and the image scroll pane is index 0. showN2K3DModel and
    // showN2KTextureImage switch tabs by these positions, so the tab order must not change.
    showTabs.addTab(resourceMap.getString("jPane1.TabConstraints.tabTitle"), jPane1);

    jSplitPane.setRightComponent(showTabs);

    jPanel.setName("jPanel"); // NOI18N

    jScrollPane1.setName("jScrollPane1"); // NOI18N

    fileTree.setName("fileTree"); // NOI18N
    // Tree selection drives the whole preview flow through fileTreeValueChanged.
    fileTree.addTreeSelectionListener(new TreeSelectionListener() {

      @Override
      public void valueChanged(TreeSelectionEvent evt) {
        fileTreeValueChanged(evt);
      }
    });
    jScrollPane1.setViewportView(fileTree);

    jScrollPane2.setName("jScrollPane2"); // NOI18N

    // A single-row table. showFileInfo writes row 0 columns 0 to 3 with serial, type, part map and
    // kind. The table is disabled, so the user cannot edit it.
    fileInfo.setModel(new DefaultTableModel(
      new Object[][] {
        {"FileName", "TypeCode", "DataInfo", "Description"},
      },
      new String [] {
        "\u6587\u4ef6\u540d", "\u7c7b\u578b\u6807\u793a", "\u6570\u636e\u5757", "\u8bf4\u660e"
      }
    ));
    fileInfo.setEnabled(false);
    fileInfo.setName("fileInfo"); // NOI18N
    jScrollPane2.setViewportView(fileInfo);

    // The combo stays disabled until showPackageFile finds a package with at least one texture or
    // model.
    subFileSel.setEnabled(false);
    subFileSel.setName("subFileSel"); // NOI18N
    subFileSel.addMouseWheelListener(new MouseWheelListener() {

      @Override
      public void mouseWheelMoved(MouseWheelEvent evt) {
        subFileSelMouseWheelMoved(evt);
      }
    });
    // Item events fire for both deselection and selection. The handler returns early while the
    // index is -1.
    subFileSel.addItemListener(new ItemListener() {

      @Override
      public void itemStateChanged(ItemEvent evt) {
        subFileSelItemStateChanged(evt);
      }
    });

    jLabel2.setName("jLabel2"); // NOI18N

    // The button beside the combo runs exportResFile, which uses the same index rules as
    // importRes.
    subExportBtn.setAction(actionMap.get("exportResFile")); // NOI18N
    subExportBtn.setName("subExportBtn"); // NOI18N

    GroupLayout jPanelLayout = new GroupLayout(jPanel);
    jPanel.setLayout(jPanelLayout);
    jPanelLayout.setHorizontalGroup(
      jPanelLayout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanelLayout.createSequentialGroup()
        .add(10, 10, 10)
        .add(jLabel2)
        .addPreferredGap(LayoutStyle.UNRELATED)
        .add(subFileSel, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(subExportBtn)
        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
      .add(jPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
      .add(jPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(2, jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
    );
    // Vertical positions: the tree is 155 px tall at the top, the combo row starts at 161 px, and
    // the info table starts at 189 px.
    jPanelLayout.setVerticalGroup(
      jPanelLayout.createParallelGroup(GroupLayout.LEADING)
      .add(jPanelLayout.createSequentialGroup()
        .add(161, 161, 161)
        .add(jPanelLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(subFileSel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .add(jLabel2)
          .add(subExportBtn))
        .addContainerGap(306, Short.MAX_VALUE))
      .add(jPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(jPanelLayout.createSequentialGroup()
          .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 155, GroupLayout.PREFERRED_SIZE)
          .addContainerGap(337, Short.MAX_VALUE)))
      .add(jPanelLayout.createParallelGroup(GroupLayout.LEADING)
        .add(2, jPanelLayout.createSequentialGroup()
          .add(189, 189, 189)
          .add(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
    );

    jSplitPane.setLeftComponent(jPanel);

    GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
    mainPanel.setLayout(mainPanelLayout);
    mainPanelLayout.setHorizontalGroup(
      mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
      .add(jSeparator1, GroupLayout.DEFAULT_SIZE, 988, Short.MAX_VALUE)
      .add(mainPanelLayout.createSequentialGroup()
        .addContainerGap()
        .add(jLabel1)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(fnameInfo)
        .addContainerGap(670, Short.MAX_VALUE))
      .add(jSplitPane, GroupLayout.DEFAULT_SIZE, 988, Short.MAX_VALUE)
    );
    mainPanelLayout.setVerticalGroup(
      mainPanelLayout.createParallelGroup(GroupLayout.LEADING)
      .add(mainPanelLayout.createSequentialGroup()
        .add(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(mainPanelLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(jLabel1)
          .add(fnameInfo))
        .addPreferredGap(LayoutStyle.RELATED)
        .add(jSplitPane, GroupLayout.DEFAULT_SIZE, 494, Short.MAX_VALUE))
    );

    // Injection runs after the panel tree is complete so every named child receives its resources.
    resourceMap.injectComponents(mainPanel);

    // The UV frame is hidden rather than disposed on close, so the same window is reused by
    // loadModel and setVisible.
    uvFrame = new UVDrawFrame();
    uvFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    
    menuBar.setName("menuBar"); // NOI18N

    fileMenu.setMnemonic('F');
    fileMenu.setName("fileMenu"); // NOI18N

    openMenuItem.setAction(actionMap.get("open")); // NOI18N
    openMenuItem.setName("openMenuItem"); // NOI18N
    fileMenu.add(openMenuItem);

    openDdsMenuItem.setAction(actionMap.get("openDdsFile")); // NOI18N
    openDdsMenuItem.setName("openDdsMenuItem"); // NOI18N
    fileMenu.add(openDdsMenuItem);

    exportSubMenuItem.setAction(actionMap.get("exportSubFile")); // NOI18N
    exportSubMenuItem.setName("exportSubMenuItem"); // NOI18N
    fileMenu.add(exportSubMenuItem);

    exportObjMenuItem.setAction(actionMap.get("exportModelToObj")); // NOI18N
    exportObjMenuItem.setName("exportObjMenuItem"); // NOI18N
    fileMenu.add(exportObjMenuItem);

    importObjMenuItem.setAction(actionMap.get("importModelFromObj")); // NOI18N
    importObjMenuItem.setName("importObjMenuItem"); // NOI18N
    fileMenu.add(importObjMenuItem);

    separator1.setName("separator1"); // NOI18N
    fileMenu.add(separator1);

    // "quit" is an action provided by the application framework; no method in this class supplies
    // it.
    exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
    exitMenuItem.setName("exitMenuItem"); // NOI18N
    fileMenu.add(exitMenuItem);

    menuBar.add(fileMenu);

    helpMenu.setName("helpMenu"); // NOI18N

    aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
    aboutMenuItem.setName("aboutMenuItem"); // NOI18N
    helpMenu.add(aboutMenuItem);

    menuBar.add(helpMenu);

    resourceMap.injectComponents(menuBar);

    toolbar.setFloatable(false);
    toolbar.setRollover(true);
    toolbar.setName("toolbar"); // NOI18N

    opensButton.setAction(actionMap.get("open")); // NOI18N
    opensButton.setFocusable(false);
    opensButton.setHorizontalTextPosition(SwingConstants.CENTER);
    opensButton.setName("openButton"); // NOI18N
    opensButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    toolbar.add(opensButton);

    // The toolbar's previousButton runs importRes and nextButton runs exportFile.
    previousButton.setAction(actionMap.get("importRes")); // NOI18N
    previousButton.setFocusable(false);
    previousButton.setHorizontalTextPosition(SwingConstants.CENTER);
    previousButton.setName("previousButton"); // NOI18N
    previousButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    toolbar.add(previousButton);

    nextButton.setAction(actionMap.get("exportFile")); // NOI18N
    nextButton.setFocusable(false);
    nextButton.setHorizontalTextPosition(SwingConstants.CENTER);
    nextButton.setName("nextButton"); // NOI18N
    nextButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    toolbar.add(nextButton);

    stopButton.setAction(actionMap.get("quit")); // NOI18N
    stopButton.setFocusable(false);
    stopButton.setHorizontalTextPosition(SwingConstants.CENTER);
    stopButton.setName("stopButton"); // NOI18N
    stopButton.setVerticalTextPosition(SwingConstants.BOTTOM);
    toolbar.add(stopButton);

    resourceMap.injectComponents(toolbar);

    statusPanel.setName("statusPanel"); // NOI18N

    statusMsg.setName("statusMsg"); // NOI18N

    statusAnimationLabel.setHorizontalAlignment(SwingConstants.LEFT);
    statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

    progressBar.setName("progressBar"); // NOI18N

    GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
    statusPanel.setLayout(statusPanelLayout);
    statusPanelLayout.setHorizontalGroup(
      statusPanelLayout.createParallelGroup(GroupLayout.LEADING)
      .add(statusPanelSeparator, GroupLayout.DEFAULT_SIZE, 988, Short.MAX_VALUE)
      .add(statusPanelLayout.createSequentialGroup()
        .addContainerGap()
        .add(statusMsg)
        .addPreferredGap(LayoutStyle.RELATED, 814, Short.MAX_VALUE)
        .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED)
        .add(statusAnimationLabel)
        .addContainerGap())
    );
    statusPanelLayout.setVerticalGroup(
      statusPanelLayout.createParallelGroup(GroupLayout.LEADING)
      .add(statusPanelLayout.createSequentialGroup()
        .add(statusPanelSeparator, GroupLayout.PREFERRED_SIZE, 2, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .add(statusPanelLayout.createParallelGroup(GroupLayout.BASELINE)
          .add(statusMsg)
          .add(statusAnimationLabel)
          .add(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .add(3, 3, 3))
    );

    resourceMap.injectComponents(statusPanel);

    // Registers the built parts with FrameView, which places them in the main frame.
    setComponent(mainPanel);
    setMenuBar(menuBar);
    setStatusBar(statusPanel);
    setToolBar(toolbar);
  }

  /**
   * Resets every preview before reading the new selection, so a failed load leaves blank views
   * instead of stale ones.
   */
  private void fileTreeValueChanged(TreeSelectionEvent evt) {
    try {
      tempPagFile = null;
      tempImage = null;
      
      // The combo is set to -1 and emptied, and tempPagFile is already null. Item events fired
      // during this reset hit the -1 check and return before touching the package.
      subFileSel.setSelectedIndex(-1);
      subFileSel.removeAllItems();
      statusMsg.setText(null);
      displayNullImage("");
      uvFrame.setVisible(false);
      
      loader.clearScene();
      
      TreePath path = evt.getNewLeadSelectionPath();
      // The path is null when the selection is cleared, for example by fileTree.setModel(null) in
      // open. node then keeps its previous value.
      if (path == null) return ;
      
      node = (DefaultMutableTreeNode) path.getLastPathComponent();
      // The root's user object is a String, so the Map cast is done only for child nodes.
      if (! node.isRoot()) {
        Map m = (Map) node.getUserObject();
        showFileInfo((Integer) m.keySet().iterator().next());
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      statusMsg.setText(e.toString());
    }
  }

  /**
   * Previews the chosen package item. Textures map directly, and model indices are shifted down by
   * the texture count. With 3 textures, index 4 shows model 1. Only IOException is caught and
   * shown in the status bar.
   */
  private void subFileSelItemStateChanged(ItemEvent evt) {
    try {
      statusMsg.setText(null);
      imageShow.setIcon(null);
      uvFrame.setVisible(false);
      
      if (subFileSel.getSelectedIndex() == -1) return ;
      
      int index = subFileSel.getSelectedIndex();
      
      loader.clearScene();
      
      int textureCount = tempPagFile.getTextureNum();
      if (subFileSel.getSelectedIndex() < textureCount) {
        showN2KTextureImage(tempPagFile.getTextures()[index]);
      }
      else {
        int modelIndex = index - textureCount;
        N2k3DModelPart model = tempPagFile.getModels()[modelIndex];
        showN2K3DModel(model);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      statusMsg.setText(e.toString());
    }
  }

  /**
   * Mouse wheel steps the combo by one item, clamped to the list. With no selection (-1),
   * scrolling down selects item 0 and scrolling up does nothing.
   */
  private void subFileSelMouseWheelMoved(MouseWheelEvent evt) {
    if (evt.getWheelRotation() > 0
        && subFileSel.getSelectedIndex() + 1 < subFileSel.getItemCount()) {
      subFileSel.setSelectedIndex(subFileSel.getSelectedIndex() + 1);
    }
    else if (evt.getWheelRotation() < 0
        && subFileSel.getSelectedIndex() - 1 >= 0) {
      subFileSel.setSelectedIndex(subFileSel.getSelectedIndex() - 1);
    }
  }

  /**
   * Renders one model, shows its UV layout, and rebuilds one checkbox per package part. Only the
   * shown part starts checked, and modelSels is reset to hold just its index.
   */
  private void showN2K3DModel(N2k3DModelPart model) throws IOException {
    imageShow.setIcon(null);
    modelPart.removeAll();
    // The empty image array loads the model with no textures.
    loader.loadModelData(iff, model, new BufferedImage[0]);
    uvFrame.loadModel(model);
    uvFrame.setVisible(true);
    
    modelSels = new ArrayList();
    for (int i = 0; i < tempPagFile.getModelNum(); i++) {
      final JCheckBox check = new JCheckBox("Part."+i);
      // The index is boxed once so modelSels.remove(index) removes that Integer value. remove(int)
      // would remove by list position instead.
      final Integer index = i;
      // Identity comparison finds the part object that was passed in.
      if (tempPagFile.getModels()[i] == model) {
        check.setSelected(true);
        modelSels.add(index);
      }
      check.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          if (check.isSelected()) {
            modelSels.add(index);
          }
          else {
            modelSels.remove(index);
          }
          try {
            showSelectModel(modelSels);
          }
          catch (IOException ex) {
            ex.printStackTrace();
            statusMsg.setText(ex.toString());
          }
        }
      });
      modelPart.add(check);
    }
    // setSelected fires no ActionEvent, so this marks the toggle without invoking rotationModels.
    modelRota.setSelected(true);
    showTabs.setSelectedIndex(1);
  }
  
  /**
   * Renders the parts listed in sels, in list order. Checks in the order [2, 0] load {models[2],
   * models[0]}. updateUI then refreshes the canvas panel.
   */
  private void showSelectModel(List sels) throws IOException {
    N2k3DModelPart[] models = new N2k3DModelPart[sels.size()];
    for (int i = 0; i < sels.size(); i++) {
      int index = (Integer) sels.get(i);
      models[i] = tempPagFile.getModels()[index];
    }
    loader.loadModelDatas(iff, models, new BufferedImage[0]);
    modelRota.setSelected(true);
    modelPane.updateUI();
  }
  
  /**
   * Clears any model view, decodes the texture from the archive, and shows it with "format: width,
   * height" in the status bar. It then switches to tab 0.
   */
  private void showN2KTextureImage(N2kTextureFile texture) throws IOException {
    modelPart.removeAll();
    loader.clearScene();
    
    BufferedImage image = iff.readN2KTexture(texture);
    tempImage = image;
    imageShow.setIcon(new ImageIcon(image));
    
    statusMsg.setText(texture.getPixelFormat() + ": " + texture.getWidth() + ", "
        + texture.getHeight());
    
    showTabs.setSelectedIndex(0);
  }

  /**
   * curSel is set first; importRes and exportResFile rely on it when no combo item is selected.
   * The serial is shown as uppercase hex without prefix, and a type of 31 shows as "0x1f".
   */
  private void showFileInfo(int index) throws IOException {
    curSel = index;
    TableModel model = fileInfo.getModel();
    
    model.setValueAt(String.format("%X", iff.getDataFiles()[index].getFileSerial()), 0, 0);
    model.setValueAt(String.format("%#x", iff.getDataFiles()[index].getFileType()), 0, 1);
    
    Map map = new HashMap();
    // Each part's entry reads like "Addr: 0X400 ; Size: 0x200", since %#X uppercases the prefix
    // too. The whole map goes into one table cell.
    for (int i = 0; i < iff.getDataFiles()[index].getPartNum(); i++) {
      map.put(i, String.format("Addr: %#X ; Size: %#x",
          iff.getDataFiles()[index].getPartAddr()[i], iff.getDataFiles()[index].getPartSize()[i]));
    }    
    model.setValueAt(map, 0, 2);
    
    // The combo is disabled here for every file type; only showPackageFile turns it back on.
    subFileSel.setEnabled(false);
    if (iff.getDataFiles()[index].getFileType() == BaseIffFile.TYPE_TEXTURE) {
      model.setValueAt("Texture", 0, 3);
      
      N2kTextureFile texture = iff.readTextureFile(index);
      showN2KTextureImage(texture);
    }
    else if (iff.getDataFiles()[index].getFileType() == BaseIffFile.TYPE_PACKAGE) {
      model.setValueAt("Package", 0, 3);
      
      showPackageFile(index);
    }
    else {
      model.setValueAt("Unknow", 0, 3);
    }
    
    jScrollPane2.setViewportView(fileInfo);
  }
  
  /**
   * Fills the combo for a package: textures first as "DDS:i", then models as "Model:i". This order
   * is what the index arithmetic elsewhere depends on. Packages with one part or fewer, or with no
   * textures and no models, leave the combo empty.
   */
  private void showPackageFile(int index) {
    try {
      if (iff.getDataFiles()[index].getPartNum() <= 1) return ;
      
      // tempPagFile must be set before any addItem. Adding the first item to an empty default
      // combo model selects it, which fires the item listener, and that listener reads
      // tempPagFile.
      tempPagFile = iff.readPackageFile(index);
      
      if ((tempPagFile.getTextureNum() + tempPagFile.getModelNum()) <= 0) return ;
      
      subFileSel.setEnabled(true);
      for (int i = 0; i < tempPagFile.getTextureNum(); i++) {
        subFileSel.addItem("DDS:" + i);
      }
      for (int i = 0; i < tempPagFile.getModelNum(); i++) {
        subFileSel.addItem("Model:" + i);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      statusMsg.setText(e.toString());
    }
  }
  
  /**
   * 0 makes the constructor's prompt loop run; after that it holds the chosen version.
   */
  private Integer gameVersion = 0;
  private JDialog aboutBox;
  /**
   * Tree node selected last; null after open until a new selection.
   */
  private DefaultMutableTreeNode node;
  private JLabel fnameInfo;
  private JLabel imageShow;
  private JTabbedPane showTabs;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JPanel jPane1;
  private JPanel jPanel;
  private JPanel jPanel1;
  private JScrollPane jScrollPane1;
  private JScrollPane jScrollPane2;
  private JSeparator jSeparator1;
  private JSplitPane jSplitPane;
  private JPanel mainPanel;
  private JMenuBar menuBar;
  private JComboBox<String> subFileSel;
  private JProgressBar progressBar;
  private JLabel statusAnimationLabel;
  private JLabel statusMsg;
  private JPanel statusPanel;
  private JButton jButton1;
  private JScrollPane scrollPane;
  private JPanel modelPart;
  private JScrollPane partScroll;
  private JPanel modelPane;
  private JTree fileTree;
  private JButton nextButton;
  private JButton opensButton;
  private JButton previousButton;
  private JToggleButton modelRota;
  private JButton stopButton;
  private JToolBar toolbar;
  private JTable fileInfo;
  private JButton subExportBtn;
  
  private static final Logger logger = Logger.getLogger(
      CalveVexView.class.getName());
  
  /**
   * Archive currently open; null until the first successful read.
   */
  private BaseIffFile iff;
  
  /**
   * Package read for the selected tree node; null when the node is not a package with more than
   * one part.
   */
  private N2kPackageFile tempPagFile;
  /**
   * Integer indices of the checked model parts, in the order they were checked.
   */
  private List modelSels;
  /**
   * Data-file index of the node last shown by showFileInfo.
   */
  private int curSel;
  private N2kModelRender loader;
  private BufferedImage tempImage;

  /**
   * Shared by all choosers. It is rewritten by OpenFileFilter with the path of each matching file
   * it accepts.
   */
  private static String curDir = "/";

  /**
   * UV view window; it is shown for models and hidden on every other selection.
   */
  private UVDrawFrame uvFrame;
}
