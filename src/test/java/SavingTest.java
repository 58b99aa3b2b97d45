/*
 * Tests that each of three saved records (0 progress, 1 profile, 2 settings) comes back from the
 * emulator's record stores. Each test sets static game fields, calls Overlay.store, overwrites the
 * fields with other values, then calls Overlay.load and checks the stored values return. The class
 * setup starts the emulated phone once, before any test, and checks that nothing is saved yet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

// The three records, written and read back through Overlay in the emulator's record stores.
public class SavingTest {
  @BeforeClass
  public static void firstStartHasNoRecordsAndAsksTheLanguage() {
    Phone.start();
    Phone.waitFor(1);
    // On a first start, load returns false for every record because none has been written yet.
    assertFalse(Overlay.load(0));
    assertFalse(Overlay.load(1));
    assertFalse(Overlay.load(2));
    assertFalse(GameMain.profileCreated);
  }

  @Test
  public void progressRecordKeepsTheCareer() {
    RaceTrack.unlockedCards = 2;
    RaceTrack.bestRunScores[3] = 9100;
    RaceTrack.bestScores[5][2] = 1234;
    RaceTrack.missionDone[5][2] = true;
    RaceTrack.bestPlaces[1] = 2;
    RaceTrack.unlockedTricks = 4;
    Overlay.store(0);
    // Every field is overwritten with a value unlike the stored one, so the assertions pass only
    // if load really restores them.
    RaceTrack.unlockedCards = 0;
    RaceTrack.bestRunScores[3] = 0;
    RaceTrack.bestScores[5][2] = 0;
    RaceTrack.missionDone[5][2] = false;
    RaceTrack.bestPlaces[1] = 0;
    RaceTrack.unlockedTricks = 0;
    assertTrue(Overlay.load(0));
    assertEquals(2, RaceTrack.unlockedCards);
    assertEquals(9100, RaceTrack.bestRunScores[3]);
    assertEquals(1234, RaceTrack.bestScores[5][2]);
    assertTrue(RaceTrack.missionDone[5][2]);
    assertEquals(2, RaceTrack.bestPlaces[1]);
    assertEquals(4, RaceTrack.unlockedTricks);
  }

  @Test
  public void profileRecordKeepsNameRiderAndStatsAndMarksTheProfileMade() {
    GameMain.playerName = "ZOE";
    GameMain.characterIndex = 3;
    GameMain.playTicks = 4500;
    GameMain.awardsWon[1] = true;
    Overlay.store(1);
    GameMain.playerName = "";
    GameMain.characterIndex = 2;
    GameMain.playTicks = 0;
    GameMain.awardsWon[1] = false;
    assertTrue(Overlay.load(1));
    assertEquals("ZOE", GameMain.playerName);
    assertEquals(3, GameMain.characterIndex);
    assertEquals(4500, GameMain.playTicks);
    assertTrue(GameMain.awardsWon[1]);
    // The test never sets profileCreated, so loading record 1 must set it.
    assertTrue(GameMain.profileCreated);
  }

  @Test
  public void settingsRecordKeepsLanguageSoundAndVibration() {
    GameMain.languageIndex = 3;
    Audio.soundOn = true;
    Input.vibeOn = false;
    Overlay.store(2);
    GameMain.languageIndex = -1;
    Audio.soundOn = false;
    Input.vibeOn = true;
    assertTrue(Overlay.load(2));
    assertArrayEquals(new Object[] {3, true, false}, new Object[] {GameMain.languageIndex, Audio.soundOn, Input.vibeOn});
  }

  @Test
  public void shortRecordKeepsWhatWasReadAndTheGameGoesOn() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("amped2", true);
    byte[] onlyLanguage = {0, 0, 0, 1};
    // Record 1 is added when the store is empty and replaced otherwise, because MIDP setRecord
    // throws for a record id that does not exist, and an earlier settings test may already have
    // created it.
    if (rs.getNumRecords() == 0) {
      rs.addRecord(onlyLanguage, 0, 4);
    } else {
      rs.setRecord(1, onlyLanguage, 0, 4);
    }
    rs.closeRecordStore();
    Input.vibeOn = true;
    // The four bytes hold only the language index, read back as 1; the record ends before the
    // vibration flag, so load still returns true and vibeOn keeps its in-memory value.
    assertTrue(Overlay.load(2));
    assertEquals(1, GameMain.languageIndex);
    assertTrue(Input.vibeOn);
    Phone.noErrors();
  }
}
