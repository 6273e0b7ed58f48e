/*
 * Builds the modal About dialog, with four components stacked in one grid column. The title and
 * the component texts come from this class's resource map. injectComponents(this) fills components
 * by the names set above, so each name must match its resource keys, and it runs before pack so
 * the dialog is sized to the injected texts. The close button gets the closeAboutBox action bound
 * to this instance, and it is the default button, so Enter also disposes the dialog.
 */
package calvevex;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * The about dialog of Help > About.
 */
public class CalveVexAboutBox extends JDialog {

  public CalveVexAboutBox(JFrame parent) {
    // true makes the dialog modal, so while it is shown it blocks input to the parent frame.
    super(parent, true);
    ResourceMap resourceMap = Application.getInstance(CalveVexApp.class).getContext()
        .getResourceMap(CalveVexAboutBox.class);
    JLabel appTitleLabel = new JLabel();
    JLabel versionLabel = new JLabel();
    JLabel appDescLabel = new JLabel();
    JButton closeButton = new JButton();

    setTitle(resourceMap.getString("title")); // NOI18N
    setName("aboutBox"); // NOI18N
    appTitleLabel.setName("appTitleLabel"); // NOI18N
    versionLabel.setName("versionLabel"); // NOI18N
    appDescLabel.setName("appDescLabel"); // NOI18N
    closeButton.setAction(Application.getInstance(CalveVexApp.class).getContext()
        .getActionMap(CalveVexAboutBox.class, this).get("closeAboutBox"));
    closeButton.setName("closeButton"); // NOI18N

    getContentPane().setLayout(new GridLayout(4, 1, 8, 8));
    getContentPane().add(appTitleLabel);
    getContentPane().add(versionLabel);
    getContentPane().add(appDescLabel);
    getContentPane().add(closeButton);
    getRootPane().setDefaultButton(closeButton);

    resourceMap.injectComponents(this);
    pack();
  }

  @Action
  public void closeAboutBox() {
    dispose();
  }
}
