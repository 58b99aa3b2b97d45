/*
 * Plays the menu screens with the phone's keys, starting each time from the main menu (state 3),
 * and checks the game's static fields. Class setup starts the phone and accepts the first-start
 * defaults. After each test the game returns to the main menu, and the test fails if the game has
 * logged any exception. The open helper is also used by the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// The menu screens, played from the main menu with the phone's keys.
public class MenusTest {
  @BeforeClass
  public static void firstStartGoesThroughLanguageAndSoundPrompt() {
    Phone.start();
    Phone.waitFor(1);
    assertEquals("English", GameState.strings[1]);
    Phone.press(Phone.FIRE);
    Phone.waitFor(2);
    Phone.press(Phone.FIRE);
    Phone.waitFor(3);
    assertEquals(0, GameMain.languageIndex);
  }

  @After
  public void backToMainMenu() {
    Phone.toMainMenu();
    Phone.noErrors();
  }

  // Down to the item, open it, check the screen, and the back key returns to the main menu.
  static void open(int item, int state) {
    // Counts DOWN presses from the top, so the cursor must be on item 0 of a freshly opened
    // screen.
    for (int i = 0; i < item; i++) {
      Phone.keys(Phone.DOWN);
    }
    Phone.keys(Phone.FIRE);
    Phone.waitFor(state);
  }

  @Test
  public void everyMainMenuItemOpensItsScreenAndBackReturns() {
    // The state each main menu item opens, in menu order.
    int[] states = {4, 8, 14, 9, 10, 11, 12, 13};
    assertEquals(8, GameMain.menuCount);
    for (int i = 0; i < states.length; i++) {
      open(i, states[i]);
      Phone.keys(Phone.BACK);
      Phone.waitFor(3);
    }
  }

  @Test
  public void exitAnsweredNoReturnsToTheMenu() {
    open(6, 12);
    // FIRE alone answers no, the prompt's default.
    Phone.keys(Phone.FIRE);
    Phone.waitFor(3);
    assertFalse(GameState.exitRequested);
  }

  @Test
  public void moreGamesAnsweredYesOpensTheLinkAndStays() {
    open(7, 13);
    // Yes opens the link, yet the game stays in the main menu without asking to exit.
    Phone.keys(Phone.LEFT, Phone.FIRE);
    Phone.waitFor(3);
    assertFalse(GameState.exitRequested);
  }

  @Test
  public void scoreAttackAndRaceCardsStartTheRace() {
    // Cards 1 and 2 open states 6 and 7 and set gameMode to 1 and 2.
    int[] modes = {6, 7};
    for (int m = 0; m < 2; m++) {
      open(0, 4);
      open(1 + m, modes[m]);
      assertEquals(1 + m, RaceTrack.gameMode);
      Phone.startRace();
      // FIRE leaves the loading screen for the ride (102); quitRace then returns to the main menu.
      Phone.keys(Phone.FIRE);
      Phone.waitFor(102);
      Phone.quitRace();
    }
  }

  @Test
  public void profileNameEditorRiderAndIntroBeforeTheCareerCard() {
    open(0, 4);
    open(0, 14);
    String rider = GameMain.playerName;
    // RIGHT in the name editor (state 14) switches to another rider, which changes the name.
    Phone.keys(Phone.RIGHT);
    assertFalse(rider.equals(GameMain.playerName));
    Phone.keys(Phone.FIRE, Phone.UP, Phone.RIGHT, 42, Phone.FIRE);
    assertEquals(' ', GameMain.playerName.charAt(1));
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(20);
    assertTrue(GameMain.profileCreated);
    // Pages through story card 20 to the career card (5), which sets game mode 0.
    Phone.pageThrough(20, 5);
    assertEquals(0, RaceTrack.gameMode);
  }

  @Test
  public void extrasListsAndOnlineItem() {
    // Extras items 0 to 3 open lists, and BACK returns to Extras (8). Item 4, online (25), goes
    // back to the main menu instead. Returning to the main menu each round lets open(1, 8) start
    // from there.
    int[] states = {16, 19, 17, 18, 25};
    for (int i = 0; i < states.length; i++) {
      open(1, 8);
      open(i, states[i]);
      Phone.keys(Phone.BACK);
      Phone.waitFor(i < 4 ? 8 : 3);
      Phone.toMainMenu();
    }
  }

  @Test
  public void optionsToggleSoundAndChangeLanguage() {
    open(3, 9);
    boolean sound = Audio.soundOn;
    Phone.keys(Phone.FIRE);
    // Gives the music time to stop or start.
    Phone.sleep(600);
    assertTrue(sound != Audio.soundOn);
    // Item 2 opens the language list (15); FIRE keeps its first entry and returns to options (9).
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor(15);
    Phone.keys(Phone.FIRE);
    Phone.waitFor(9);
  }

  @Test
  public void helpPagesTurnAndTheCheatComboTurnsTheCheatOn() {
    open(4, 10);
    // Two pages forward and one back land on page 1.
    Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
    assertEquals(1, GameMain.pageIndex);
    // Up, down, left, right three times in a row sets the cheat.
    for (int i = 0; i < 3; i++) {
      Phone.keys(Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT);
    }
    assertTrue(GameMain.hasCheated);
    Phone.keys(Phone.BACK);
    Phone.waitFor(3);
    open(5, 11);
    // On the About screen (11), RIGHT turns to its second page.
    Phone.keys(Phone.RIGHT);
    assertEquals(1, GameMain.aboutPage);
  }
}
