import static org.junit.Assert.fail;

import java.util.Vector;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// Starts the game in MicroEmulator's headless phone (record stores in memory) and plays it through its keys.
public class Phone {
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  static final int BACK = -7;

  static final Vector errors = new Vector();

  static void start() {
    if (GameState.canvas == null) {
      // every exception the game throws (in its loop or in paint) reaches the emulator's log
      Logger.addAppender(new LoggerAppender() {
        public void append(LoggingEvent event) {
          if (event.getThrowable() != null) {
            errors.addElement(event.getThrowable());
          }
        }
      });
      Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "amped.jad", "Amped"});
    }
  }

  // Fails with the first exception the game has thrown since the start.
  static void noErrors() {
    if (!errors.isEmpty()) {
      throw new AssertionError((Throwable) errors.elementAt(0));
    }
  }

  // From the first start to the main menu: splash, language menu, sound prompt.
  static void toMainMenu() {
    start();
    if (GameState.state == 0 || GameState.state == 99) {
      waitFor(1);
      press(FIRE);
      waitFor(2);
      press(FIRE);
    }
    for (int i = 0; i < 10 && GameState.state != 3; i++) {
      settle();
      press(BACK);
    }
    waitFor(3);
  }

  static void press(int key) {
    GameState.canvas.keyPressed(key);
    sleep(70);
    GameState.canvas.keyReleased(key);
    sleep(70);
  }

  // Presses the keys one after another, each after the screen is ready for it.
  static void keys(int... keys) {
    for (int key : keys) {
      settle();
      press(key);
    }
  }

  // Waits until the screen has finished its opening animation.
  static void settle() {
    for (int i = 0; i < 200 && (GameMain.stateFrames <= GameMain.rowCount || GameMain.scrolling || GameState.tick < 10); i++) {
      sleep(10);
    }
  }

  static void waitFor(int state) {
    long end = System.currentTimeMillis() + 20000;
    while (GameState.state != state) {
      if (System.currentTimeMillis() > end) {
        fail("state " + GameState.state + ", expected " + state);
      }
      sleep(10);
    }
    settle();
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }
}
