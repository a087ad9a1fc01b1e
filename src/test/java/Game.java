import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives the MIDlet running headless in MicroEmulator: keys, frames and the roads to the menus. */
final class Game {
  // MicroEmulator's key codes.
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

  static void start() {
    if (F4SilverSurfer.app == null) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "F4SilverSurfer" });
    }
  }

  static void frames(int n) {
    int target = AppState.frameCounter + n;
    long end = System.currentTimeMillis() + 5000 + n * 200L;
    while (AppState.frameCounter < target && AppState.running && System.currentTimeMillis() < end) {
      sleep(5);
    }
    // The frame that was counted runs under this lock: read its outcome once it is done.
    synchronized (AppState.class) {
    }
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
    }
  }

  /** A key pressed and released between two frames, then two frames for it to act. */
  static void press(int keyCode) {
    F4SilverSurfer.app.keyPressed(keyCode);
    F4SilverSurfer.app.keyReleased(keyCode);
    frames(2);
  }

  /** Hurries the 3 s screens (29 to 32) along by moving the idle clock back. */
  static void hurry() {
    for (int i = 0; i < 20 && ScreenManager.screenState >= 29 && ScreenManager.screenState <= 32; i++) {
      ScreenManager.lastInputTime -= 4000;
      frames(2);
    }
  }

  /** Starts the game again from its start-up sequence, in the given edition, up to the sound prompt. */
  static void restart(boolean full) {
    start();
    synchronized (AppState.class) {
      AppState.fullVersion = full;
      AppState.playing = false;
      ScreenManager.paused = false;
      ScreenManager.init();
    }
    hurry();
  }

  static void mainMenu(boolean full) {
    restart(full);
    press(FIRE);
  }

  /** Confirms the level intro, then waits out the loading bar until the level plays. */
  static void play() {
    press(SOFT_LEFT);
    for (int i = 0; i < 60 && !AppState.playing; i++) {
      frames(1);
    }
  }

  /** Moves the menu's selection down to the entry with that text id and confirms it. */
  static void choose(int textId) {
    for (int i = 0; i < 12 && ScreenManager.optionIds[ScreenManager.selectedOption] != textId; i++) {
      press(DOWN);
    }
    frames(6);
    press(FIRE);
  }

  static String shown() {
    return ScreenManager.textContent;
  }

  /** True once the loop has ended and handed the MIDlet back to MicroEmulator. */
  static boolean ended() {
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof F4SilverSurfer; i++) {
      sleep(20);
    }
    return !AppState.running && !(MIDletBridge.getCurrentMIDlet() instanceof F4SilverSurfer);
  }
}
