import java.util.Random;

// Keys (game action codes 0-7 and 16 as bits), vibration, random numbers.
public class Input {
  public static byte inputMode;  // left soft-key label
  public static byte inputLevel; // right soft-key label
  public static int keyMask;     // Display.numColors(), set by the MIDlet
  public static boolean vibeAvailable;
  public static boolean vibeOn = true;
  public static Random random = new Random();

  public static int held;        // keys down now
  public static int tapped;      // keys pressed this frame (a quick tap still counts as held for one frame)
  public static int fresh;       // presses not yet read by pressed(a, true)
  public static int[] queue = new int[16];
  public static int queueHead;
  public static int queueSize;

  // MIDP key code / game action -> action code, or -1.
  public static int action(int keyCode, int gameAction) {
    switch (keyCode) {
      case -6: return 5;
      case -7: return 6;
      case 35: return 7;
      case 42:
      case -8: return 16;
      case 50: return 0;
      case 56: return 1;
      case 52: return 2;
      case 54: return 3;
      case 53: return 4;
    }
    switch (gameAction) {
      case 1: return 0;  // UP
      case 6: return 1;  // DOWN
      case 2: return 2;  // LEFT
      case 5: return 3;  // RIGHT
      case 8: return 4;  // FIRE
    }
    return -1;
  }

  // UI thread.
  public static synchronized void keyPressed(int keyCode, int gameAction) {
    int a = action(keyCode, gameAction);
    if (a < 0) {
      return;
    }
    held |= 1 << a;
    if (queueSize < queue.length) {
      queue[(queueHead + queueSize++) % queue.length] = a;
    }
  }

  public static synchronized void keyReleased(int keyCode, int gameAction) {
    int a = action(keyCode, gameAction);
    if (a >= 0) {
      held &= ~(1 << a);
    }
  }

  // Loop thread: next press since the last call, or -1. Makes it visible to pressed().
  public static synchronized int nextAction() {
    if (queueSize == 0) {
      return -1;
    }
    int a = queue[queueHead];
    queueHead = (queueHead + 1) % queue.length;
    queueSize--;
    fresh |= 1 << a;
    tapped |= 1 << a;
    return a;
  }

  // Loop thread, end of each frame: drop unread one-shot presses.
  public static synchronized void endFrame() {
    fresh = 0;
    tapped = 0;
  }

  // once: newly pressed (consumed by the read); else held now.
  public static synchronized boolean pressed(byte action, boolean once) {
    int bit = 1 << action;
    if (once) {
      boolean r = (fresh & bit) != 0;
      fresh &= ~bit;
      return r;
    }
    return ((held | tapped) & bit) != 0;
  }

  public static synchronized void resetKeys() {
    held = 0;
    tapped = 0;
    fresh = 0;
    queueSize = 0;
  }

  public static void vibrate() {
    if (vibeOn && vibeAvailable) {
      GameState.display.vibrate(150);
    }
  }

  public static int randomBelow(int n) {
    return random.nextInt(n);
  }
}
