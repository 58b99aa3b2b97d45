import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// Starts the game in MicroEmulator's headless phone (record stores in memory) and plays it through its keys.
public class Phone {
  /**
   * Raw key codes, handed straight to the canvas's keyPressed and keyReleased.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  static final int BACK = -7;

  /**
   * Filled from the emulator's threads, hence a synchronized Vector; never cleared, so one error
   * fails every later noErrors.
   */
  static final Vector errors = new Vector();

  static void start() {
    // The game starts once per JVM; later calls find the canvas set and do nothing.
    if (GameState.canvas == null) {
      // every exception the game throws (in its loop or in paint) reaches the emulator's log
      Logger.addAppender(new LoggerAppender() {
        public void append(LoggingEvent event) {
          if (event.getThrowable() != null) {
            errors.addElement(event.getThrowable());
          }
        }
      });
      // as Headless.main does, on a phone that vibrates; the game's classes are the test's own (system class loader)
      try {
        // Headless keeps its emulator in a private field, read here by reflection.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(new Headless());
        common.initParams(new Vector(Arrays.asList(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "amped.jad", "Amped"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            VibratingPhone.class);
        common.initMIDlet(true);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  // MicroEmulator's default phone, with a vibrator that counts its calls.
  public static class VibratingPhone extends J2SEDevice {
    static int vibrations;

    public boolean vibrate(int duration) {
      // vibrate(0) stops a vibration, so only positive durations count.
      if (duration > 0) {
        vibrations++;
      }
      return true;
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
    // A first start that has not yet reached the language menu (1).
    if (GameState.state == 0 || GameState.state == 99) {
      waitFor(1);
      press(FIRE);
      waitFor(2);
      press(FIRE);
    }
    // States from 100 up are the race, which is left through the pause menu.
    if (GameState.state >= 100) {
      quitRace();
    }
    // At most ten backs; if the main menu is still not reached, waitFor fails after its timeout.
    for (int i = 0; i < 10 && GameState.state != 3; i++) {
      settle();
      press(BACK);
    }
    waitFor(3);
  }

  // On a mountain card: the first mountain, its first run, the stats box, yes: the loading screen.
  static void startRace() {
    for (int i = 0; i < 8 && GameState.state != 117; i++) {
      keys(FIRE);
      sleep(300);
    }
    waitFor(117);
  }

  // Pages through a story card with fire until it closes, then waits for the next screen.
  static void pageThrough(int card, int next) {
    for (int i = 0; i < 40 && GameState.state == card; i++) {
      keys(FIRE);
    }
    waitFor(next);
  }

  // From the ride: the pause menu, its last item (quit), yes.
  static void quitRace() {
    waitFor(102);
    keys(BACK);
    waitFor(106);
    // Up from the first item wraps to the last.
    keys(UP, FIRE);
    waitFor(107);
    keys(LEFT, FIRE);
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
    // Gives up after 200 × 10 ms = 2 s and returns either way.
    for (int i = 0; i < 200 && (GameMain.stateFrames <= GameMain.shapeCount || GameMain.scrolling || GameState.tick < 10); i++) {
      sleep(10);
    }
  }

  static void waitFor(int state) {
    // Fails after 20 s, naming the state actually reached.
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
