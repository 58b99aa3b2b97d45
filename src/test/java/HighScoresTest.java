/*
 * Runs the score server as a child Java process on port 8080, checks its ranking with plain HTTP
 * requests, then drives the game's online screens against it. The server is started before a test
 * only when it is not running. The server-down test kills it, so any test that runs after it gets
 * a fresh, empty server. The server is killed once all tests are done.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

// The online screens against the stand-in server (stubs/ScoreServer.java) on this machine.
public class HighScoresTest {
  static Process server;

  static void startServer() throws Exception {
    // Uses the running JDK's own java launcher to run the server's single source file.
    server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "stubs/ScoreServer.java", "8080").inheritIO().start();
    // Polls up to 100 times, 100 ms apart (about 10 s), until a connection succeeds; if none does,
    // it returns anyway and the later requests fail.
    for (int i = 0; i < 100; i++) {
      try {
        new Socket("127.0.0.1", 8080).close();
        return;
      } catch (Exception e) {
        Phone.sleep(100);
      }
    }
  }

  @Before
  public void serverUpAndMainMenu() throws Exception {
    if (server == null || !server.isAlive()) {
      startServer();
    }
    Phone.toMainMenu();
  }

  @AfterClass
  public static void stop() {
    server.destroy();
  }

  static String get(String query) throws Exception {
    // The query is appended to /scores; an empty query fetches the table.
    InputStream in = new URL("http://127.0.0.1:8080/scores" + query).openStream();
    String body = new String(in.readAllBytes(), "UTF-8");
    in.close();
    return body;
  }

  // From the main menu: Extras, Online scores, the item, yes; then the screen that shows the answer.
  static void online(int item, int shown) {
    Phone.toMainMenu();
    MenusTest.open(1, 8);
    MenusTest.open(4, 25);
    // Item 0 (fetch) opens state 26, and any other item opens 29; LEFT then FIRE answers yes.
    MenusTest.open(item, item == 0 ? 26 : 29);
    Phone.keys(Phone.LEFT, Phone.FIRE);
    Phone.waitFor(shown);
  }

  @Test
  public void standInRanksTheBestScorePerName() throws Exception {
    get("?name=ANN&score=300");
    get("?name=BOB&score=900");
    get("?name=ANN&score=100");
    // ANN's later 100 does not replace her 300, so each name keeps its best score in the
    // rank;name;score lines.
    assertEquals("1;BOB;900\n2;ANN;300\n", get(""));
  }

  @Test
  public void sendTwoNamesThenFetchTheTableInRankOrder() {
    GameMain.playerName = "ZOE";
    RaceTrack.bestRunScores[0] = 7000;
    // Item 1 sends the current name and best run score; state 31 shows that the send succeeded,
    // and FIRE returns to 25.
    online(1, 31);
    Phone.keys(Phone.FIRE);
    Phone.waitFor(25);
    GameMain.playerName = "MAX";
    RaceTrack.bestRunScores[0] = 8000;
    online(1, 31);
    Phone.keys(Phone.FIRE);
    Phone.waitFor(25);
    online(0, 28);
    assertArrayEquals(new String[] {"1", "MAX", "8000"}, HighScores.scoreRows[0]);
    assertArrayEquals(new String[] {"2", "ZOE", "7000"}, HighScores.scoreRows[1]);
    Phone.toMainMenu();
    Phone.noErrors();
  }

  @Test
  public void serverDownShowsTheErrorAndReturnsToTheMenu() throws Exception {
    server.destroy();
    server.waitFor();
    // With no server, a send ends on state 32 showing message 221.
    online(1, 32);
    assertEquals(221, GameMain.messageIndex);
    Phone.waitFor(25);
  }
}
