/*
 * Opens the exit prompt and answers yes: LEFT selects yes, then FIRE confirms.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
  @Test
  public void exitAnsweredYesLeavesTheGame() {
    Phone.toMainMenu();
    MenusTest.open(6, 12);
    Phone.keys(Phone.LEFT, Phone.FIRE);
    Phone.sleep(300);
    assertTrue(GameState.exitRequested);
    Phone.noErrors();
  }
}
