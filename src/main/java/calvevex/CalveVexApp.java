/*
 * Launches the Swing Application Framework application: startup shows CalveVexView as its single
 * main frame, and getApplication returns the framework's instance for this class.
 */
package calvevex;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class CalveVexApp extends SingleFrameApplication {

  @Override
  protected void startup() {
    show(new CalveVexView(this));
  }

  public static CalveVexApp getApplication() {
    return Application.getInstance(CalveVexApp.class);
  }

  public static void main(String[] args) {
    launch(CalveVexApp.class, args);
  }
}
