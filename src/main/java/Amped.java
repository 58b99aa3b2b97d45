/*
 * Sets up the display, colour count and link properties on the first startApp, shows a new
 * GameState canvas and runs its loop on a new thread; pausing stops all sounds, and destroying
 * also ends that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the game's canvas and loop; its instance serves the resources and the MIDlet properties.
public class Amped extends MIDlet {
  public static Amped instance;

  public Amped() {
    instance = this;
  }

  protected void startApp() {
    // startApp runs again after each resume, so the existing canvas and loop thread are kept.
    if (GameState.canvas != null) {
      return;
    }
    GameState.display = Display.getDisplay(this);
    Input.colorCount = GameState.display.numColors();
    GameState.moreGamesUrl = getAppProperty("More-Games-URL");
    GameState.hasMoreGamesLink = GameState.moreGamesUrl != null;
    GameState.hasScoresUrl = getAppProperty("Scores-URL") != null;
    GameState.display.setCurrent(new GameState());
    // The GameState constructor stores itself in canvas, so this line needs the line above to run
    // first.
    new Thread(GameState.canvas).start();
  }

  protected void pauseApp() {
    Audio.stopAll();
  }

  protected void destroyApp(boolean unconditional) {
    GameState.exitRequested = true;
    Audio.stopAll();
  }
}
