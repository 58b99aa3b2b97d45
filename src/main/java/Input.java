import java.util.Random;

import javax.microedition.lcdui.Canvas;

// Keys (game action codes 0-7 and 16 as bits), vibration, random numbers.
public class Input {
  public static byte leftSoftKeyLabel;  // 0 none, else text 8 + label drawn under the soft key
  public static byte rightSoftKeyLabel; // the same for the right soft key
  public static int colorCount;         // Display.numColors(), set by the MIDlet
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
    // Key codes are checked before game actions, so these keys map the same whatever game action
    // the phone gives them.
    switch (keyCode) {
      case -6: return 5;
      case -7: return 6;
      case Canvas.KEY_POUND: return 7;
      case Canvas.KEY_STAR:
      case -8: return 16;
      case Canvas.KEY_NUM2: return 0;
      case Canvas.KEY_NUM8: return 1;
      case Canvas.KEY_NUM4: return 2;
      case Canvas.KEY_NUM6: return 3;
      case Canvas.KEY_NUM5: return 4;
    }
    switch (gameAction) {
      case Canvas.UP: return 0;
      case Canvas.DOWN: return 1;
      case Canvas.LEFT: return 2;
      case Canvas.RIGHT: return 3;
      case Canvas.FIRE: return 4;
    }
    return -1;
  }

  // UI thread.
  public static synchronized void keyPressed(int keyCode, int gameAction) {
    int actionCode = action(keyCode, gameAction);
    if (actionCode < 0) {
      return;
    }
    held |= 1 << actionCode;
    // When the queue holds 16 presses, a new press is dropped from it; held still records it.
    if (queueSize < queue.length) {
      // This is a ring buffer: the slot after the last queued press, wrapping at 16.
      queue[(queueHead + queueSize++) % queue.length] = actionCode;
    }
  }

  public static synchronized void keyReleased(int keyCode, int gameAction) {
    int actionCode = action(keyCode, gameAction);
    if (actionCode >= 0) {
      held &= ~(1 << actionCode);
    }
  }

  // Loop thread: next press since the last call, or -1. Makes it visible to pressed().
  public static synchronized int nextAction() {
    if (queueSize == 0) {
      return -1;
    }
    int actionCode = queue[queueHead];
    queueHead = (queueHead + 1) % queue.length;
    queueSize--;
    fresh |= 1 << actionCode;
    // tapped keeps the key held for this frame even if it was released before the press was read.
    tapped |= 1 << actionCode;
    return actionCode;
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
      boolean wasPressed = (fresh & bit) != 0;
      // Consumes only this bit; presses of other keys stay readable.
      fresh &= ~bit;
      return wasPressed;
    }
    return ((held | tapped) & bit) != 0;
  }

  public static synchronized void resetKeys() {
    held = 0;
    tapped = 0;
    fresh = 0;
    // Queued presses are dropped too, so none reach the next screen.
    queueSize = 0;
  }

  public static void vibrate() {
    if (vibeOn && vibeAvailable) {
      GameState.display.vibrate(150);
    }
  }

  public static int randomBelow(int n) {
    // n must be positive; Random.nextInt throws otherwise.
    return random.nextInt(n);
  }
}
