/*
 * Checks the demo's extra buy entry: with extraMenuEnabled set, the main menu gains entry 117,
 * which opens screen 26 with texts 118 and 119.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BuyTest {
  @Test
  public void demoBuyEntryShowsItsScreenAndConfirmEnds() {
    Game.start();
    AppState.extraMenuEnabled = true;
    Game.mainMenu(false);
    assertArrayEquals(new int[] { 42, 12, 6, 7, 117, 24 }, ScreenManager.optionIds);
    Game.choose(117);
    assertEquals(26, ScreenManager.screenState);
    assertEquals(AppState.text(118) + AppState.text(119), Game.shown());
    // Back returns to the menu with 117 still selected, and confirming twice on screen 26 ends the
    // MIDlet.
    Game.press(Game.SOFT_RIGHT);
    assertEquals(117, ScreenManager.optionIds[ScreenManager.selectedOption]);
    Game.press(Game.FIRE);
    assertEquals(26, ScreenManager.screenState);
    Game.press(Game.FIRE);
    assertTrue(Game.ended());
  }
}
