/*
 * MIDlet entry point holding shared static state. The constructor gives the sound manager its
 * data, and the first startApp call builds the AppState and reads the name and version descriptor
 * properties.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class F4SilverSurfer extends MIDlet {
  public static AppState app;
  public static String appVersion;
  public static String appName;

  static SoundManager soundManager = new SoundManager();
  static SoundData soundData = new SoundData();

  static boolean firstStart = true;

  public F4SilverSurfer() {
    soundManager.setSfxData(soundData);
  }

  public final void startApp() throws MIDletStateChangeException {
    // startApp runs again on each resume, so this flag keeps setup to the first call.
    if (firstStart) {
      firstStart = false;
      app = new AppState(this);
      appVersion = getAppProperty("MIDlet-Version");
      appName = getAppProperty("MIDlet-Name");
    }
  }

  public final void pauseApp() { }

  public final void destroyApp(boolean unconditional) { }
}
