import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// The game's canvas and loop: GameMain runs the screens below 100 (and 99), RaceTrack the race from 100 up.
public class GameState extends Canvas implements Runnable {
  public static GameState canvas;
  public static Display display;
  public static int state;
  public static int previousState;
  public static int nextState = -1; // asked for during a frame: entered once the frame's input and update are done
  public static int tick;          // ticks since the state was entered
  public static int frameCounter;  // frames since the start
  public static int stepsPerFrame = 1;
  public static int ticksPerSecond = 30;
  public static long clock;
  public static boolean loading;
  public static boolean exitRequested;
  public static boolean hasMoreGamesLink; // a "more games" link is set (MIDlet property More-Games-URL)
  public static String moreGamesUrl;      // that link
  public static boolean hasScoresUrl;     // online scores are set (MIDlet property Scores-URL)
  public static String[] strings = new String[400];

  static {
    for (int i = 0; i < strings.length; i++) {
      strings[i] = "";
    }
  }

  public GameState() {
    canvas = this;
    setFullScreenMode(true);
  }

  public static void setState(int id) {
    nextState = id;
  }

  static void enterNextState() {
    // This loops because a state's enterState may call setState itself; each request is entered in
    // turn until none is pending.
    while (nextState >= 0) {
      previousState = state;
      state = nextState;
      nextState = -1;
      tick = 0;
      boolean wasLoading = loading;
      // loading stays set while enterState runs, so paint on the UI thread draws nothing of a
      // half-built screen. Restoring the old value keeps an outer setting.
      loading = true;
      if (state < 100) {
        GameMain.enterState(state);
      } else {
        RaceTrack.enterState();
      }
      loading = wasLoading;
    }
  }

  public static void setTimer(int rate) {
    ticksPerSecond = rate;
    clock = System.currentTimeMillis();
  }

  public static void openLink(String url) {
    try {
      // true means the MIDlet must exit before the phone opens the link, so the loop ends.
      exitRequested = Amped.instance.platformRequest(url);
    } catch (Exception e) {
      // the phone can't open the link: stay in the game
    }
    setState(3);
  }

  public void run() {
    setState(0);
    setTimer(30);
    while (!exitRequested) {
      long now = System.currentTimeMillis();
      // This is the number of ticks since the last frame, kept to 1-4. At 30 per second a 100 ms
      // frame gives 100 * 30 / 1000 = 3; a long stall gives 4.
      stepsPerFrame = Math.min(4, Math.max(1, (int) ((now - clock) * ticksPerSecond / 1000)));
      clock = now;
      step();
      // Sleeps for the rest of the tick's 1000 / ticksPerSecond ms (33 at 30), but at least 1 ms
      // so the UI thread can run.
      long wait = 1000 / ticksPerSecond - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(wait > 1 ? wait : 1);
      } catch (InterruptedException e) {
        // go on
      }
    }
    Audio.stopAll();
    Amped.instance.notifyDestroyed();
  }

  // One frame: the keys pressed since the last frame, the state's update, then the picture.
  public static void step() {
    // Enters a state asked for between frames, such as the first setState in run or openLink.
    enterNextState();
    frameCounter++;
    tick++;
    GameMain.playTicks += stepsPerFrame;
    int action;
    // Once a change is asked, the remaining presses are not handed to the old screen.
    while (nextState < 0 && (action = Input.nextAction()) >= 0) {
      // State 99 gets no key handler.
      if (state < 99) {
        GameMain.handleInput();
      } else if (state >= 100) {
        RaceTrack.handleKeyInput(action);
      }
      if (state == 31 || state == 32) {
        HighScores.pendingCode = action; // "press any key" ends the online message
      }
      if (nextState >= 0) {
        Input.resetKeys(); // the key that changed the screen is not seen held on the next one
      }
    }
    if (state < 100) {
      GameMain.updateState();
    } else {
      RaceTrack.update();
    }
    // Enters a state asked for by the update before painting, so the new screen's first picture
    // follows its enterState.
    enterNextState();
    canvas.repaint();
    canvas.serviceRepaints();
    Input.endFrame();
  }

  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Centres the 128 x 128 play area. On a 176 x 208 screen the origin is (24, 40).
    g.translate((getWidth() - 128) / 2, (getHeight() - 128) / 2);
    g.setClip(0, 0, 128, 128);
    // Set before the loading check, so Gfx always has the current Graphics.
    Gfx.graphics = g;
    if (loading) {
      return;
    }
    if (state < 100) {
      GameMain.render(g);
    } else {
      RaceTrack.paint(g);
    }
    // soft-key labels: texts 9 Select, 10 Back, 11 Pause, 12 Next
    if (Input.leftSoftKeyLabel > 0) {
      Gfx.drawText(g, 1, strings[8 + Input.leftSoftKeyLabel], 1, 127, 0, Graphics.LEFT | Graphics.BOTTOM, -1);
    }
    if (Input.rightSoftKeyLabel > 0) {
      Gfx.drawText(g, 1, strings[8 + Input.rightSoftKeyLabel], 127, 127, 0, Graphics.RIGHT | Graphics.BOTTOM, -1);
    }
  }

  protected void keyPressed(int keyCode) {
    Input.keyPressed(keyCode, getGameAction(keyCode));
  }

  protected void keyReleased(int keyCode) {
    Input.keyReleased(keyCode, getGameAction(keyCode));
  }
}
