/*
 * Walks the demo's exit: the confirmation's default choice returns to the main menu, while moving
 * up and confirming shows buy prompt 14 and then exit screen 31.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
  @Test
  public void demoExitConfirmsThenShowsBuyPromptAndExitScreenThenEnds() {
    Game.mainMenu(false);
    Game.choose(24);
    assertEquals(6, ScreenManager.screenState);
    Game.press(Game.FIRE);
    assertEquals(1, ScreenManager.screenState);
    Game.choose(24);
    Game.press(Game.UP);
    Game.frames(6);
    Game.press(Game.FIRE);
    assertEquals(14, ScreenManager.screenState);
    assertEquals(AppState.text(123), Game.shown());
    Game.press(Game.SOFT_RIGHT);
    assertEquals(31, ScreenManager.screenState);
    assertTrue(AppState.running);
    // Moving the idle clock back 3.1 s lets screen 31 end the MIDlet without any key.
    ScreenManager.lastInputTime -= 3100;
    assertTrue(Game.ended());
  }
}
