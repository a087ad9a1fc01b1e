/*
 * Plays levels in the emulator, writing AppState's static level fields between frames to force
 * hits, passes and the end of the clock. Each write sits in a block synchronized on
 * AppState.class, the lock frame holds, so it lands between two updates instead of inside one.
 * Game.frames(2) then lets the next update act on it and the following frame draw the level or
 * hand over to the menus. The tests cover level choice, movement and scoring, winning and losing,
 * records, the timed track, the story run and the pause menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelTest {
  /** Puts a hazard of the level on the hero, between two frames. */
  private static void hitHero() {
    // updateLevel first moves slot 0 by the level's speed (3 px on level 0, 4 on level 1) and then
    // tests it; that is under the 14 px reach and y matches, so the next update counts a hit.
    // Image 13 only has to differ from -1, because the hit frees the slot before drawLevel runs.
    synchronized (AppState.class) {
      AppState.hazards[0][0] = AppState.heroX;
      AppState.hazards[0][1] = AppState.heroY;
      AppState.hazards[0][2] = 13;
    }
    Game.frames(2);
  }

  private static void timeUp() {
    synchronized (AppState.class) {
      // 45000 ms is LEVEL_TIME, so the next update finds the clock run out and, on levels other
      // than 1, wins unless energy is already spent.
      AppState.levelStartTime -= 45000;
    }
    Game.frames(2);
  }

  @Test
  public void arcadeListsLevelsAndTracksThenIntroLoadsAndPlays() {
    Game.mainMenu(false);
    Game.choose(42);
    // The demo offers only text ids 30 and 34, and 34 plays level 4.
    assertArrayEquals(new int[] { 30, 34 }, ScreenManager.optionIds);
    Game.choose(34);
    assertEquals(28, ScreenManager.screenState);
    assertEquals(4, AppState.level);
    Game.mainMenu(true);
    // With levelUnlocked 2 the full edition lists levels 0 to 2, text ids 30 to 32.
    ScreenManager.levelUnlocked = 2;
    Game.choose(42);
    assertArrayEquals(new int[] { 30, 31, 32 }, ScreenManager.optionIds);
    Game.choose(31);
    // Level 1 opens screen 21 with one entry per track.
    assertEquals(21, ScreenManager.screenState);
    assertEquals(10, ScreenManager.optionIds.length);
    // Two DOWNs from the first track pick trackIndex 2; each six-frame wait matches the one choose
    // leaves before confirming.
    Game.press(Game.DOWN);
    Game.frames(6);
    Game.press(Game.DOWN);
    Game.frames(6);
    Game.press(Game.FIRE);
    assertEquals(28, ScreenManager.screenState);
    assertTrue(Game.shown().startsWith(AppState.text(31) + "\n\n" + AppState.text(57)));
    Game.play();
    assertTrue(AppState.playing);
    assertEquals(1, AppState.level);
    assertEquals(2, AppState.trackIndex);
    // Loading brings in levelRules[1]'s hero image 33 and 16, the only image in hazardImages[1].
    assertNotNull(ScreenManager.images[33]);
    assertNotNull(ScreenManager.images[16]);
  }

  @Test
  public void heroMovesHazardsComeHitsCostEnergyAndPassingScores() {
    Game.mainMenu(false);
    Game.choose(42);
    Game.choose(30);
    Game.play();
    // Each update while RIGHT is held moves the hero 3 px (bit 14 is in the 16448 mask); four
    // frames give up to 12 px and the check accepts 9.
    int x = AppState.heroX;
    F4SilverSurfer.app.keyPressed(Game.RIGHT);
    Game.frames(4);
    F4SilverSurfer.app.keyReleased(Game.RIGHT);
    assertTrue(AppState.heroX >= x + 9);
    boolean came = false;
    // Level 0 spawns every 18 frames into the first free slot at screenWidth + 8, moving 3 px a
    // frame, so within 40 frames slot 0 holds image 7 on screen.
    for (int i = 0; i < 40 && !came; i++) {
      Game.frames(1);
      came = AppState.hazards[0][2] == 7 && AppState.hazards[0][0] < AppState.screenWidth;
    }
    assertTrue(came);
    hitHero();
    assertEquals(4, AppState.energy);
    // The next update moves x from -6 to -9, past -8, so the hazard leaves and scores
    // levelRules[0][4] = 100; the hero, at x 24 or more, is far outside the 14 px reach.
    synchronized (AppState.class) {
      AppState.hazards[1][0] = -6;
      AppState.hazards[1][1] = AppState.heroY;
      AppState.hazards[1][2] = 7;
    }
    Game.frames(2);
    assertEquals(100, AppState.score);
  }

  @Test
  public void levelIsWonWhenTimeIsUpAndLostAtNoEnergyThenRetryAndQuit() {
    Game.mainMenu(false);
    Game.choose(42);
    Game.choose(30);
    Game.play();
    timeUp();
    assertEquals(7, ScreenManager.screenState);
    assertTrue(AppState.levelWon);
    // A win on level 0 shows text 140 and then the score line, text 142 followed by " 0".
    assertEquals(AppState.text(140) + "\n\n" + AppState.text(142) + " 0", Game.shown());
    // FIRE leads to screen 20, and FIRE there plays the level again.
    Game.press(Game.FIRE);
    assertEquals(20, ScreenManager.screenState);
    Game.press(Game.FIRE);
    Game.play();
    assertTrue(AppState.playing);
    // With energy 1 the hit leaves 0, and the same update ends the level as lost.
    AppState.energy = 1;
    hitHero();
    assertEquals(7, ScreenManager.screenState);
    assertFalse(AppState.levelWon);
    assertTrue(Game.shown().startsWith(AppState.text(141)));
    // Entry 16 returns to the main menu with entry 42, the one the level came from, selected.
    Game.press(Game.FIRE);
    Game.choose(16);
    assertEquals(1, ScreenManager.screenState);
    assertEquals(42, ScreenManager.optionIds[ScreenManager.selectedOption]);
  }

  @Test
  public void newBestScoreTakesInitialsAndIsSaved() {
    Game.mainMenu(true);
    // Starting from 0 shows endLevel raising levelUnlocked to level + 1 = 1 on the win.
    ScreenManager.levelUnlocked = 0;
    Game.choose(42);
    Game.choose(30);
    Game.play();
    // 2500 falls between the default 3000 and 2000, so it makes the table and asks for initials on
    // screen 19.
    AppState.score = 2500;
    timeUp();
    assertTrue(ScreenManager.newRecord);
    assertEquals(1, ScreenManager.levelUnlocked);
    Game.press(Game.FIRE);
    assertEquals(19, ScreenManager.screenState);
    // These keys give the initials ZCA that the table later lists; '#' is key code 35, KEY_POUND,
    // bit 17 in keyBit, and confirms them.
    Game.press(Game.UP);
    Game.press(Game.RIGHT);
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.press('#');
    assertEquals(20, ScreenManager.screenState);
    // restart runs ScreenManager.init again, so the table shown next comes through the save.
    Game.restart(true);
    Game.press(Game.FIRE);
    Game.choose(72);
    assertTrue(Game.shown().contains("\n3000 - AAA\n2500 - ZCA\n2000 - BBB"));
  }

  @Test
  public void timedTrackHitSlowsAndAFastTimeIsRecorded() {
    Game.mainMenu(true);
    // levelUnlocked 1 opens level 1, and FIRE on the track list takes the first track, listed as
    // Track 1.
    ScreenManager.levelUnlocked = 1;
    Game.choose(42);
    Game.choose(31);
    Game.press(Game.FIRE);
    Game.play();
    long left = AppState.trackLeft;
    // On level 1 a hit costs no energy but sets 30 slow frames, before the same update takes time
    // off trackLeft.
    hitHero();
    assertEquals(5, AppState.energy);
    // The ten frames stay inside the 30 slow ones, so every update since left was read takes off
    // half its time: ran is at most half the elapsed clock, below the 3/4 bound.
    Game.frames(10);
    long ran = left - AppState.trackLeft;
    assertTrue(ran > 0 && ran < (AppState.currentTime - AppState.levelStartTime) * 3 / 4);
    // With 1 ms left, the next update's halved frame time of about 33 ms takes trackLeft to 0 or
    // below and wins, recording the elapsed time.
    AppState.trackLeft = 1;
    Game.frames(2);
    assertEquals(7, ScreenManager.screenState);
    assertTrue(ScreenManager.newRecord);
    // Under ten seconds, status writes 0 minutes and pads the seconds with a 0, hence 0:0.
    assertTrue(Game.shown().contains(AppState.text(143) + " 0:0"));
    Game.press(Game.FIRE);
    assertEquals(19, ScreenManager.screenState);
    Game.press('#');
    Game.choose(16);
    Game.choose(72);
    // RIGHT turns from the first high-score page to the track page, where the new time now leads
    // Track 1.
    Game.press(Game.RIGHT);
    assertTrue(Game.shown().contains("Track 1\n0:0"));
  }

  @Test
  public void storyGoesFromIntroAndStoryToTheNextLevelAndTheEnding() {
    Game.mainMenu(true);
    // Entry 41 appears only in the full edition and opens the story's intro on screen 28.
    Game.choose(41);
    assertEquals(28, ScreenManager.screenState);
    assertTrue(Game.shown().endsWith(AppState.text(105) + AppState.text(106)));
    Game.press(Game.SOFT_LEFT);
    assertEquals(27, ScreenManager.screenState);
    assertEquals(AppState.text(124), Game.shown());
    Game.play();
    timeUp();
    // lastStage 1 shows the story runs in gameMode 0, where endLevel stores level + 1 on a win.
    assertEquals(1, ScreenManager.lastStage);
    Game.press(Game.FIRE);
    assertEquals(28, ScreenManager.screenState);
    assertEquals(1, AppState.level);
    Game.press(Game.SOFT_RIGHT);
    assertEquals(23, ScreenManager.screenState);
    Game.press(Game.FIRE);
    assertEquals(1, AppState.level);
    Game.press(Game.SOFT_RIGHT);
    // Entry 99 leads to screen 24, where the left soft key resets lastStage to 0 and reopens level
    // 0's intro.
    Game.choose(99);
    assertEquals(24, ScreenManager.screenState);
    Game.press(Game.SOFT_LEFT);
    assertEquals(0, ScreenManager.lastStage);
    assertEquals(28, ScreenManager.screenState);
    assertEquals(0, AppState.level);
    // With lastStage 5 the same keys reach the intro with text 129; winning that level shows text
    // 130 on screen 27 before the menu.
    ScreenManager.lastStage = 5;
    Game.press(Game.SOFT_RIGHT);
    Game.press(Game.FIRE);
    Game.press(Game.SOFT_LEFT);
    assertEquals(AppState.text(129), Game.shown());
    Game.play();
    timeUp();
    Game.press(Game.FIRE);
    assertEquals(27, ScreenManager.screenState);
    assertEquals(AppState.text(130), Game.shown());
    Game.press(Game.FIRE);
    assertEquals(1, ScreenManager.screenState);
    assertEquals(41, ScreenManager.optionIds[ScreenManager.selectedOption]);
  }

  @Test
  public void pauseMenuResumesWithTheClockKeptAndQuitsToTheMenus() {
    Game.mainMenu(true);
    Game.choose(42);
    Game.choose(30);
    Game.play();
    // The right soft key is bit 19, which is in updateLevel's pause mask 786432 together with
    // CLEAR's bit 18.
    Game.press(Game.SOFT_RIGHT);
    assertEquals(13, ScreenManager.screenState);
    assertFalse(AppState.playing);
    // resumeGame adds the paused span to levelStartTime, so after the 1 s sleep the clock reads
    // about clock plus the few frames since resuming, under clock + 500.
    long clock = AppState.pausedAt - AppState.levelStartTime;
    Game.sleep(1000);
    Game.press(Game.FIRE);
    assertTrue(AppState.playing);
    assertTrue(AppState.currentTime - AppState.levelStartTime < clock + 500);
    // hideNotify while playing pauses the level again into the same pause menu, screen 13.
    F4SilverSurfer.app.hideNotify();
    assertEquals(13, ScreenManager.screenState);
    // Help opened from the pause menu shows text 55, and back returns to screen 13.
    Game.choose(6);
    assertEquals(AppState.text(55), Game.shown());
    Game.press(Game.SOFT_RIGHT);
    assertEquals(13, ScreenManager.screenState);
    // Entry 10 asks for confirmation on screen 6; UP and FIRE then leave the level for the main
    // menu.
    Game.choose(10);
    assertEquals(6, ScreenManager.screenState);
    Game.press(Game.UP);
    Game.frames(6);
    Game.press(Game.FIRE);
    assertFalse(AppState.playing);
    assertEquals(1, ScreenManager.screenState);
    assertEquals(42, ScreenManager.optionIds[ScreenManager.selectedOption]);
  }
}
