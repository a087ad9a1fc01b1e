/*
 * Checks the menus and the stored records against the running MIDlet. Settings such as
 * AppState.extraMenuEnabled are static and Game.start launches the MIDlet only once per run, so a
 * test that changes one puts it back once the menu is built. Record checks open the "save" record
 * store directly, and a counting Sound is swapped into SoundManager by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class MenuTest {
  @Test
  public void mainMenuEntriesFollowTheEditionAndSelectionWraps() {
    Game.mainMenu(false);
    assertArrayEquals(new int[] { 42, 12, 6, 7, 24 }, ScreenManager.optionIds);
    // The selection wraps: UP from the first of five entries lands on index 4, and DOWN from there
    // lands back on 0.
    Game.press(Game.UP);
    assertEquals(4, ScreenManager.selectedOption);
    Game.frames(6);
    Game.press(Game.DOWN);
    assertEquals(0, ScreenManager.selectedOption);
    // With these extra settings the full edition adds 41, 72 and 20; the flags are reset right
    // away because optionIds already holds the built list.
    AppState.extraMenuEnabled = true;
    AppState.extraLink = "http://localhost/";
    Game.mainMenu(true);
    AppState.extraMenuEnabled = false;
    AppState.extraLink = null;
    assertArrayEquals(new int[] { 41, 42, 72, 12, 6, 7, 20, 24 }, ScreenManager.optionIds);
    // Entry 20 opens the same screen 26 as the demo's buy entry, with text 112 in place of 118.
    Game.choose(20);
    assertEquals(26, ScreenManager.screenState);
    assertEquals(AppState.text(112) + AppState.text(119), Game.shown());
  }

  @Test
  public void highScoresPageThroughFivePagesAndWrap() {
    Game.mainMenu(true);
    Game.choose(72);
    assertEquals(18, ScreenManager.screenState);
    // Level 0's page, headed by text 30, lists the default table.
    assertEquals(AppState.text(30) + "\n\n3000 - AAA\n2000 - BBB\n1000 - CCC", Game.shown());
    // LEFT wraps from the first page to the text-34 page.
    Game.press(Game.LEFT);
    assertTrue(Game.shown().startsWith(AppState.text(34) + "\n\n30000 - AAA"));
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    // Times print as minutes, seconds and tenths; Track 1's default is 0:30.0.
    assertTrue(Game.shown().startsWith(AppState.text(31) + "\n\nTrack 1\n0:30.0 - AAA\n"));
    assertTrue(Game.shown().endsWith("Track 10\n1:00.0 - AAA"));
    Game.press(Game.RIGHT);
    // Level 2 scores are hundredths, so 1250.00 is 125000.
    assertTrue(Game.shown().contains("\n1250.00" + AppState.text(104) + " - AAA\n"));
    Game.press(Game.RIGHT);
    // Three more RIGHTs reach the first page again, so the pages run from text 30 to 34, five in
    // all.
    Game.press(Game.RIGHT);
    Game.press(Game.RIGHT);
    assertTrue(Game.shown().startsWith(AppState.text(30)));
    Game.press(Game.SOFT_RIGHT);
    assertEquals(72, ScreenManager.optionIds[ScreenManager.selectedOption]);
  }

  @Test
  public void highScoreFormatsPadDecimalsAndSeconds() {
    Game.mainMenu(true);
    // gameMode 1 and level 2 file the score in the hundredths table, as endLevel would.
    AppState.gameMode = 1;
    AppState.level = 2;
    // newRecord is cleared before each add, as endLevel does.
    ScreenManager.newRecord = false;
    // 125005 hundredths has a remainder of 5, which is padded to show 1250.05.
    ScreenManager.addScore(125005);
    ScreenManager.newRecord = false;
    // 9160 ms is 0 minutes and 9 seconds, padded to 09, with 1 tenth from 9160 / 100 % 10, hence
    // 0:09.1.
    ScreenManager.addTime(0, 9160);
    Game.choose(72);
    Game.press(Game.RIGHT);
    assertTrue(Game.shown().contains("Track 1\n0:09.1 - AAA"));
    Game.press(Game.RIGHT);
    assertTrue(Game.shown().contains("\n1250.05" + AppState.text(104) + " - AAA\n1250.00"));
  }

  /**
   * Counts play calls in place of playing, and is built from empty data with type 1.
   */
  static class CountingSound extends Sound {
    int plays;

    CountingSound() {
      super(new byte[0], 1);
    }

    public void play(int loop) {
      plays++;
    }
  }

  @Test
  public void soundMenuTurnsSoundOffAndOnAndClicksFollowIt() throws Exception {
    Game.mainMenu(true);
    CountingSound click = new CountingSound();
    // SoundManager keeps its sounds in a private array, and slot 0 takes the counter.
    Field sounds = SoundManager.class.getDeclaredField("sounds");
    sounds.setAccessible(true);
    ((Sound[]) sounds.get(F4SilverSurfer.soundManager))[0] = click;
    Game.choose(12);
    assertEquals(4, ScreenManager.screenState);
    // Exactly one play is counted on the way into screen 4.
    assertEquals(1, click.plays);
    Game.press(Game.FIRE);
    // Turning sound off leaves the single entry 14 and saves 0 in byte 1 of the record.
    assertFalse(ScreenManager.soundOn);
    assertArrayEquals(new int[] { 14 }, ScreenManager.optionIds);
    assertEquals(0, savedRecord()[1]);
    Game.press(Game.SOFT_RIGHT);
    assertEquals(1, ScreenManager.screenState);
    // With sound off, going back plays nothing.
    assertEquals(1, click.plays);
    Game.choose(12);
    Game.press(Game.FIRE);
    assertTrue(ScreenManager.soundOn);
    assertEquals(1, savedRecord()[1]);
  }

  /**
   * Opens the store without creating it, so a missing store throws, and reads record 1.
   */
  private static byte[] savedRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("save", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  @Test
  public void helpTopicsOpenTheirTextAndBackReturnsToTheList() {
    Game.mainMenu(false);
    Game.choose(6);
    assertEquals(10, ScreenManager.screenState);
    // FIRE opens the first topic on screen 2, whose text joins texts 4, 113 and 114.
    Game.press(Game.FIRE);
    assertEquals(2, ScreenManager.screenState);
    assertEquals(AppState.text(4) + AppState.text(113) + AppState.text(114), Game.shown());
    Game.press(Game.SOFT_RIGHT);
    assertEquals(10, ScreenManager.screenState);
    Game.choose(33);
    assertEquals(AppState.text(56), Game.shown());
    Game.press(Game.SOFT_RIGHT);
    // Back keeps topic 33 selected.
    assertEquals(33, ScreenManager.optionIds[ScreenManager.selectedOption]);
    // With extraMenuEnabled, four UPs from 33 reach a topic showing extraMenuLabel and text 118;
    // the flag is reset once that topic is open.
    AppState.extraMenuEnabled = true;
    for (int i = 0; i < 4; i++) {
      Game.press(Game.UP);
      Game.frames(6);
    }
    Game.press(Game.FIRE);
    AppState.extraMenuEnabled = false;
    assertTrue(Game.shown().contains("\n\n\n" + AppState.extraMenuLabel + "\n\n" + AppState.text(118)));
  }

  @Test
  public void aboutShowsNameAndVersionScrollsByItselfAndReturns() {
    Game.mainMenu(false);
    Game.choose(7);
    assertEquals(5, ScreenManager.screenState);
    assertTrue(Game.shown().startsWith(AppState.text(22) + "\n\n" + AppState.text(1) + " "));
    assertTrue(Game.shown().endsWith(AppState.text(116) + "\n\n" + AppState.text(0)));
    // Moving the idle clock back 7 s lets the text scroll by itself; at about 15 frames a second,
    // 300 frames give it some 20 s to finish and return to the menu with entry 7 selected.
    ScreenManager.lastInputTime -= 7000;
    for (int i = 0; i < 300 && ScreenManager.screenState == 5; i++) {
      Game.frames(1);
    }
    assertEquals(1, ScreenManager.screenState);
    assertEquals(7, ScreenManager.optionIds[ScreenManager.selectedOption]);
  }

  @Test
  public void interruptionOnTheMenusShowsPausedTextUntilFive() {
    Game.mainMenu(false);
    // On the menus with menuOrigin 1, hideNotify stores pausedAt and the menus then show paused
    // text 45.
    F4SilverSurfer.app.hideNotify();
    assertTrue(ScreenManager.paused);
    assertEquals(AppState.text(45), Game.shown());
    // Other keys leave the pause and the selection as they are; 5 is KEY_NUM5, bit 5, and resumes.
    Game.press(Game.DOWN);
    assertTrue(ScreenManager.paused);
    Game.press('5');
    assertFalse(ScreenManager.paused);
    // Resuming leaves pausedAt back at 0.
    assertEquals(0, AppState.pausedAt);
    assertEquals(1, ScreenManager.screenState);
    assertEquals(0, ScreenManager.selectedOption);
  }

  @Test
  public void recordsAreSavedAndReadBackAtStart() {
    Game.mainMenu(true);
    AppState.gameMode = 1;
    AppState.level = 0;
    ScreenManager.newRecord = false;
    ScreenManager.addScore(5000);
    // These values and the new score go out in one save; zeroing two of them afterwards shows that
    // restart reads them back.
    ScreenManager.levelUnlocked = 3;
    ScreenManager.lastStage = 2;
    ScreenManager.soundOn = false;
    ScreenManager.saveRecords();
    ScreenManager.levelUnlocked = 0;
    ScreenManager.lastStage = 0;
    Game.restart(true);
    assertEquals(3, ScreenManager.levelUnlocked);
    assertEquals(2, ScreenManager.lastStage);
    assertFalse(ScreenManager.soundOn);
    Game.press(Game.FIRE);
    Game.choose(72);
    // 5000 now leads level 0's table, ahead of the default 3000.
    assertTrue(Game.shown().contains("\n5000 - AAA\n3000 - AAA\n2000 - BBB"));
  }

  @Test
  public void missingOrForeignRecordGivesDefaultsAndTheDemoNeverReads() throws Exception {
    Game.mainMenu(true);
    ScreenManager.levelUnlocked = 3;
    ScreenManager.saveRecords();
    // With the store deleted, init falls back to defaults and writes a fresh record whose byte 0
    // is 33.
    RecordStore.deleteRecordStore("save");
    Game.restart(true);
    assertEquals(0, ScreenManager.levelUnlocked);
    assertEquals(33, savedRecord()[0]);
    RecordStore.deleteRecordStore("save");
    RecordStore store = RecordStore.openRecordStore("save", true);
    // A 160-byte record with 7 in byte 0 is not taken in: levelUnlocked stays 0 and sound stays
    // on.
    byte[] foreign = new byte[160];
    foreign[0] = 7;
    foreign[3] = 3;
    store.addRecord(foreign, 0, foreign.length);
    store.closeRecordStore();
    Game.restart(true);
    assertEquals(0, ScreenManager.levelUnlocked);
    assertTrue(ScreenManager.soundOn);
    ScreenManager.levelUnlocked = 3;
    ScreenManager.saveRecords();
    // The demo edition starts from defaults even with 3 saved.
    Game.restart(false);
    assertEquals(0, ScreenManager.levelUnlocked);
  }
}
