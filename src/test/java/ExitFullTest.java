/*
 * Exits the full edition: confirming leads to screen 31, where the loop keeps running until a key
 * press ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitFullTest {
  @Test
  public void fullExitConfirmsThenExitScreenEndsOnAKey() {
    Game.mainMenu(true);
    Game.choose(24);
    Game.press(Game.UP);
    Game.frames(6);
    Game.press(Game.FIRE);
    assertEquals(31, ScreenManager.screenState);
    assertTrue(AppState.running);
    F4SilverSurfer.app.keyPressed(Game.FIRE);
    assertTrue(Game.ended());
  }
}
