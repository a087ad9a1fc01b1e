/*
 * Starts the game, advances frames through four timed screens by aging the last input time, then
 * presses the right soft key and checks the resulting screen and sound state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
  @Test
  public void splashTitleLogoLanguageThenSoundPromptLeadsToMenu() {
    Game.start();
    assertEquals(31, ScreenManager.screenState);
    int[] order = { 30, 29, 32, 34 };
    for (int i = 0; i < order.length; i++) {
      Game.frames(3);
      assertEquals("not before 3 s", i == 0 ? 31 : order[i - 1], ScreenManager.screenState);
      // Aging the input time by 3.1 s lets the next frames treat the 3 s wait as over.
      ScreenManager.lastInputTime -= 3100;
      Game.frames(2);
      assertEquals(order[i], ScreenManager.screenState);
    }
    Game.press(Game.SOFT_RIGHT);
    assertEquals(1, ScreenManager.screenState);
    assertFalse(ScreenManager.soundOn);
    Game.mainMenu(false);
    assertTrue(ScreenManager.soundOn);
    assertEquals(42, ScreenManager.optionIds[ScreenManager.selectedOption]);
  }
}
