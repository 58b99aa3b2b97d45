/*
 * Checks that the five text tables match, then checks the language choice at the first start and
 * in the options. table(n) reads texts_n.txt from the classpath as id=text lines. The game's
 * loaded strings are compared against those tables.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Properties;
import org.junit.Test;

// The five text tables, and the language chosen at the first start and in the options.
public class LanguageTest {
  static Properties table(int language) throws Exception {
    Properties texts = new Properties();
    LineNumberReader in = new LineNumberReader(new InputStreamReader(
        LanguageTest.class.getResourceAsStream("/texts_" + language + ".txt"), "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {
      // Splits at the first '=', so the text may itself contain '='; a line with no '=' makes
      // substring throw.
      texts.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
    }
    return texts;
  }

  @Test
  public void everyLanguageTableHoldsEveryId() throws Exception {
    Properties english = table(0);
    for (int language = 1; language < 5; language++) {
      Properties texts = table(language);
      assertEquals(english.keySet(), texts.keySet());
      for (Object id : english.keySet()) {
        // Only emptiness is compared: an id that is empty in English must be empty in every
        // language, and an id with text in English must have text in every language.
        assertEquals("language " + language + " id " + id,
            english.getProperty((String) id).isEmpty(), texts.getProperty((String) id).isEmpty());
      }
    }
  }

  @Test
  public void chosenLanguageIsLoadedAtTheFirstStartAndFromTheOptions() throws Exception {
    Phone.start();
    Phone.waitFor(1);
    // Two DOWN presses choose language index 2 on the first-start menu.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor(2);
    assertEquals(table(2).getProperty("169"), GameState.strings[169]);
    Phone.keys(Phone.FIRE);
    Phone.waitFor(3);
    MenusTest.open(3, 9);
    // Options item 2 opens the language list (state 15); DOWN then FIRE chooses index 1.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.waitFor(15);
    Phone.keys(Phone.DOWN, Phone.FIRE);
    Phone.waitFor(9);
    assertEquals(table(1).getProperty("136"), GameState.strings[136]);
    // Without this, the previous check could not tell languages 1 and 2 apart.
    assertFalse(table(1).getProperty("136").equals(table(2).getProperty("136")));
    Phone.keys(Phone.BACK);
    Phone.waitFor(3);
    // After languageIndex is reset, load(2) sets it back to 1, the language chosen in the options.
    GameMain.languageIndex = 0;
    assertTrue(Overlay.load(2));
    assertEquals(1, GameMain.languageIndex);
    Phone.noErrors();
  }
}
