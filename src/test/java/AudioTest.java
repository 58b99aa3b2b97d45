/*
 * Checks which sound plays for screen changes and effects, and whether the phone vibrates, by
 * pressing keys through Phone and then reading the game's static Audio and Input fields. The class
 * setup answers the first-start prompts with the sound turned on. Each test then starts from the
 * main menu. Because every test shares one running game, the race test turns the sound back on
 * before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Which sound plays for a screen change and for an effect, with the sound setting on and off; vibration.
// The tests' phone has a null sound card (ALSA_CONFIG_PATH, set in pom.xml), so players really start.
public class AudioTest {
  /**
   * Counts as playing if any clip slot holds a player; returns false once every slot is null.
   */
  static boolean playing() {
    for (int i = 0; i < Audio.clips.length; i++) {
      if (Audio.clips[i] != null) {
        return true;
      }
    }
    return false;
  }

  @BeforeClass
  public static void soundPromptAnsweredOnPlaysTheMenuMusic() {
    Phone.start();
    Phone.waitFor(1);
    Phone.keys(Phone.FIRE);
    Phone.waitFor(2);
    // DOWN then FIRE chooses the sound prompt's second answer, which the next assertion shows
    // turns the sound on.
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(3);
    assertTrue(Audio.soundOn);
    assertNotNull(Audio.clips[0]);
  }

  @Test
  public void soundToggleInOptionsStopsAndRestartsTheMusic() {
    Phone.toMainMenu();
    // Options is main menu item 3 (state 9), and its first item is the sound toggle.
    MenusTest.open(3, 9);
    Phone.keys(Phone.FIRE);
    assertFalse(Audio.soundOn);
    assertFalse(playing());
    Phone.keys(Phone.FIRE);
    // Gives the restarted music time to fill slot 0.
    Phone.sleep(800);
    assertTrue(Audio.soundOn);
    assertNotNull(Audio.clips[0]);
  }

  @Test
  public void raceStopsTheMenuMusicAndACrashPlaysItsEffectOnlyWithSoundOn() {
    Phone.toMainMenu();
    MenusTest.open(0, 4);
    MenusTest.open(1, 6);
    Phone.startRace();
    // The menu music is already gone once the loading screen (state 117) shows.
    assertNull(Audio.clips[0]);
    Phone.keys(Phone.FIRE);
    Phone.waitFor(102);
    RaceTrack.riders[0].knockOut();
    assertNotNull(Audio.clips[3]);
    // Clearing the flag does not empty slot 3, so stopAll does that; the second crash must then
    // leave every slot empty.
    Audio.soundOn = false;
    Audio.stopAll();
    RaceTrack.riders[0].knockOut();
    assertFalse(playing());
    Audio.soundOn = true;
  }

  @Test
  public void vibrationOnlyWhenSwitchedOn() {
    Phone.toMainMenu();
    assertTrue(Input.vibeAvailable);
    MenusTest.open(3, 9);
    int before = Phone.VibratingPhone.vibrations;
    // The second options item is vibration, and switching it off must not vibrate.
    Phone.keys(Phone.DOWN, Phone.FIRE);
    assertFalse(Input.vibeOn);
    Input.vibrate();
    assertEquals(before, Phone.VibratingPhone.vibrations);
    // Switching it back on vibrates exactly once, which VibratingPhone counts.
    Phone.keys(Phone.FIRE);
    assertTrue(Input.vibeOn);
    assertEquals(before + 1, Phone.VibratingPhone.vibrations);
    Phone.noErrors();
  }
}
