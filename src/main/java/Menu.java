/*
 * Holds one list menu at a time in static fields. setup or layout sets the placement and resets
 * the selection, and addItem appends items. Each frame, update moves the selection or flips a
 * toggle from one-shot key presses, and paint draws each item's current text with blinking arrows
 * beside the selected item. Callers poll chosen, chosenIndex and toggled after update.
 */
import javax.microedition.lcdui.Graphics;

// List menu: one row of text per item; an item with 2 text ids is a toggle
public class Menu {
  public static int itemCount;
  public static int[] itemValues;
  public static boolean chosen;
  public static int chosenIndex;
  public static boolean toggled;
  public static short originY;
  public static int menuHeight; // pixel height of the menu

  private static short[][] entries;
  private static int menuX, baseY, stepX, stepY, spacing, anchor, font;
  private static boolean centred;

  // centreOnY != 0: centre the menu vertically on y (a9 and a10 are not used)
  public static void layout(short[][] list, int x, int y, int dx, int dy, int centreOnY, int textSpacing, int anchor, int fontId,
      int a9, int a10) {
    // setup allocates an eight-slot list, which layout then replaces with the given list, so a
    // layout menu may hold any number of items.
    setup(x, y, dx, dy, centreOnY != 0, textSpacing, anchor, fontId, a9, a10);
    entries = list;
    itemValues = new int[list.length];
    itemCount = list.length;
    resize();
  }

  public static void setup(int x, int y, int dx, int dy, boolean centreOnY, int textSpacing, int anchor, int fontId, int a9, int a10) {
    menuX = x;
    baseY = y;
    stepX = dx;
    stepY = dy;
    centred = centreOnY;
    spacing = textSpacing;
    Menu.anchor = anchor;
    font = fontId;
    entries = new short[8][];
    itemValues = new int[8];
    itemCount = 0;
    chosen = false;
    toggled = false;
    chosenIndex = 0;
    resize();
  }

  /**
   * entries has only as many slots as it was given: eight after setup, or the list length after
   * layout.
   */
  public static int addItem(short[] ids) {
    entries[itemCount] = ids;
    itemCount++;
    resize();
    return itemCount - 1;
  }

  private static void resize() {
    // When stepY is 0, all items share one row, so the height is one font metric; for example, 4
    // items at stepY 14 give a height of 56, and when centred on y 64 the first row sits at 36.
    menuHeight = stepY != 0 ? itemCount * stepY : Gfx.metrics[font];
    originY = (short) (centred ? baseY - menuHeight / 2 : baseY);
  }

  public static void setItemValue(int index, int value) {
    itemValues[index] = value;
  }

  public static void update() {
    toggled = false;
    // read every key once: pressed(a, true) consumes the press
    boolean up = Input.pressed((byte) 0, true);
    boolean down = Input.pressed((byte) 1, true);
    boolean left = Input.pressed((byte) 2, true);
    boolean right = Input.pressed((byte) 3, true);
    boolean fire = Input.pressed((byte) 4, true);
    boolean soft = Input.pressed((byte) 5, true);
    if (itemCount == 0) {
      return;
    }
    // Up wraps from the first item to the last: with 3 items, index 0 becomes (0+2)%3 = 2. Up or
    // down takes priority over any other key pressed in the same frame.
    if (up) {
      chosenIndex = (chosenIndex + itemCount - 1) % itemCount;
    } else if (down) {
      chosenIndex = (chosenIndex + 1) % itemCount;
    } else if (entries[chosenIndex].length > 1) {
      if (fire || soft || left || right) {
        itemValues[chosenIndex] = (itemValues[chosenIndex] + 1) % entries[chosenIndex].length;
        toggled = true;
      }
    } else if (fire || soft) {
      chosen = true;
    }
  }

  public static void paint(Graphics g) {
    for (int i = 0; i < itemCount; i++) {
      boolean selected = i == chosenIndex;
      String text = GameState.strings[entries[i][itemValues[i]]];
      int x = menuX + i * stepX;
      int y = originY + i * stepY;
      Gfx.drawText(g, font, text, x, y, spacing, anchor | (selected ? 256 : 0), -1);
      // The arrows show when frameCounter mod 6 is 2 to 5, so they blink, visible four frames out
      // of six.
      if (selected && GameState.frameCounter % 6 >= 2) {
        int w = Gfx.textWidth(font, text, spacing);
        int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
        int arrowY = y + Gfx.fontHeights[font] / 2;
        Gfx.drawSprite(14, left - 4, arrowY, 0, 0);
        Gfx.drawSprite(15, left + w + 4, arrowY, 0, 0);
      }
    }
  }
}
