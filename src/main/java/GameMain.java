/*
 * Runs the front-end screens of a game drawn on a 128-pixel-square canvas. A numeric state id
 * picks per-state setup in enterState, per-tick logic in updateState, key handling in handleInput
 * and drawing in render. These methods share their data through static fields: menu, list, dialog,
 * story card, name editor, course select and ticker. enterState must therefore run for a state
 * before the other three read that state's fields. Each screen is built from table-driven filled
 * shapes that appear one per frame over a colour-cycling striped background with falling snow.
 * Progress and settings go through Overlay.store and Overlay.load, and online scores go through a
 * HighScores object.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain {
  /**
   * In this class the generator only picks the x position of new snowflakes.
   */
  public static Random random = new Random();
  /**
   * True while the course-select animations are still moving. handleInput ignores all keys while
   * this flag is set.
   */
  public static boolean scrolling;
  public static boolean profileCreated;
  /**
   * A value of -1 means no language has been picked yet. At the end of the splash sequence this
   * sends the player to the language menu (state 1) instead of state 2.
   */
  public static int languageIndex = -1;
  /**
   * Created when state 27 or 30 is entered and released when states 31 or 32 finish. Any earlier
   * instance is released first, so at most one exchange is held at a time.
   */
  public static HighScores scoreExchange;
  /**
   * Indices into GameState.strings for the headline and the hint line shown on result states 31
   * and 32.
   */
  public static int messageIndex;
  public static int messageHintIndex;
  public static long splashStartMillis;
  public static long nowMillis;
  /**
   * The splash step being shown. It doubles as an index into splashIds and palette.
   */
  public static int splashIndex = 0;
  public static int splashHalfWidth;
  public static int splashHalfHeight;
  /**
   * One image id per splash step. It must have as many entries as palette, because splashCount is
   * taken from palette's length.
   */
  public static final int[] splashIds = new int[] {0, 1, 3};
  public static final int[] palette = new int[] {0xffffff, 0, 0x5078ad};
  /**
   * With three palette entries there are three splashes. Adding a splash needs a new entry in both
   * palette and splashIds.
   */
  public static final byte splashCount = (byte) palette.length;

  /**
   * Menu items indexed by state id. Each item is an array of string ids. The first two items of
   * state 9 carry two ids each, and buildMenu later gives them a value through Menu.setItemValue.
   * A null row means that state has no menu.
   */
  public static final short[][][] menuItemIds = new short[][][] {
    null,
    {{1}, {2}, {3}, {4}, {5}},
    {{47}, {46}},
    {{169}, {134}, {135}, {136}, {137}, {138}, {139}, {140}},
    {{132}, {133}, {168}},
    null,
    null,
    null,
    {{180}, {128}, {181}, {182}, {178}},
    {{47, 46}, {44, 45}, {143}},
    null,
    null,
    null,
    null,
    null,
    {{1}, {2}, {3}, {4}, {5}},
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    {{210}, {211}},
    null
  };
  /**
   * Target states parallel to menuItemIds, indexed by state and then by item. A value of -1 means
   * choosing that item does not change state; handleInput then clears Menu.chosen or ignores the
   * pick.
   */
  public static final short[][] menuItemTargets = new short[][] {
    null,
    {2, 2, 2, 2, 2},
    {3, 3, 3, 3},
    {4, 8, 14, 9, 10, 11, 12, 13},
    {5, 6, 7},
    null,
    null,
    null,
    {16, 19, 17, 18, 25},
    {-1, -1, -1, -1},
    null,
    null,
    null,
    null,
    null,
    {2, 2, 2, 2, 2},
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    {26, 29},
    null,
    null,
    null,
    null,
    null,
    null,
    null
  };
  /**
   * The state reached when key 6 is pressed, per state, or -1 for none. For example, 4 and 8
   * through 13 lead to 3, 16 through 19 lead to 8, and 26 through 31 lead to 25. handleInput
   * checks this table before its per-state switch, so a mapped state never sees key 6 in its own
   * case.
   */
  public static final short[] nextStateMap = new short[] {
    -1, -1, -1, -1, 3, -1, -1, -1, 3, 3, 3, 3, 3, 3, -1, 9, 8, 8, 8, 8, 3, -1,
    -1, -1, -1, 3, 25, 25, 25, 25, 25, 25, -1
  };
  /**
   * String id of the header title for each state, or -1 for no title. drawShapes draws it in upper
   * case once the state is 9 frames old.
   */
  public static final short[] titleIds = new short[] {
    -1, -1, 177, -1, 169, 132, 133, 168, 180, 136, 137, 138, 139, 140, 188,
    166, 180, 165, 182, 128, 132, 226, 225, -1, -1, 178, 178, 178, 178, 178,
    178, 178, 178
  };

  /**
   * The menu of the current state. In most states it is the shared table row itself; states 3, 8
   * and 9 get freshly built arrays. menuCount is updated only on those built paths.
   */
  public static short[][] menuItems;
  public static short[] menuTargets;
  public static byte menuCount;
  /**
   * Position of the first menu item for each state. State 3's y depends on font metrics, state 9's
   * y is replaced in buildMenu by a centred value, and render uses row 14 to place the profile
   * screen text.
   */
  public static final short[][] menuPositions = new short[][] {
    null,
    {38, 21},
    {54, 72},
    {72, (short) ((Gfx.metrics[1] >> 1) * 3)},
    {54, 68},
    null,
    null,
    null,
    {72, 52},
    {54, 0},
    null,
    null,
    null,
    null,
    {66, (short) (48 + Gfx.metrics[0] * 2)},
    {38, 21},
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    null,
    {42, 72},
    null
  };
  /**
   * Height of the title band. It is the sum of both font metrics, and the shape tables use it to
   * size their header shapes.
   */
  public static final int rowHeight = (Gfx.metrics[0] + Gfx.metrics[1]);
  public static final int baseY = 4 + Gfx.metrics[1] / 2;
  /**
   * The help and about text box starts 8 pixels below the title band and ends 10 pixels above the
   * bottom edge. For example, with metrics of 12 and 10, rowHeight is 22, pageBoxTop is 34 and
   * pageBoxHeight is 84.
   */
  public static final int pageBoxTop = 4 + rowHeight + 8;
  public static final int pageBoxHeight = 128 - pageBoxTop - 10;
  /**
   * Frames since the current shape set was loaded. drawShapes reveals shape i only once this
   * exceeds i, and handleInput waits until it exceeds shapeCount.
   */
  public static int stateFrames;
  public static int shapeCount;
  public static int shapeSet;
  /**
   * Maps each state id to a row of shapeSets, so several states share one backdrop. States 0
   * through 32 have entries.
   */
  public static final byte[] shapeSetOfState = new byte[] {
    0, 1, 2, 3, 2, 4, 4, 4, 5, 2, 6, 6, 7, 7, 8, 1, 9, 9, 9, 9, 10, 10, 10, 2,
    10, 10, 10, 10, 10, 10, 10, 10, 10
  };
  /**
   * Each shape takes three consecutive arrays: a header of type, colour and shadow flag, then its
   * x values, then its y values. Type 0 is a round rectangle (x, width / y, height), type 1 a
   * rectangle, and type 2 a triangle given by three corners. Entries such as 4 + rowHeight tie the
   * shapes to the font size. buildMenu reads the triangle at records 22 and 23 of row 3.
   */
  public static final int[][][] shapeSets = new int[][][] {
    null,
    {{0, 0xbb0000, 1}, {24, 32}, {115, 8}, {2, 0, 1}, {40, 23, 74}, {119, 74, 74}, {2, 0, 1}, {23, 74, 8}, {74, 74, 37}, {2, 0, 1}, {101, 74, 8}, {37, 74, 37}, {2, 0, 1}, {101, 8, -6}, {37, 37, -2}, {2, 0, 1}, {101, 125, -6}, {37, 2, -2}},
    {{2, 0, 1}, {52, 87, 125}, {128, 128, 61}, {2, 0, 0}, {52, 125, 69}, {128, 61, 103}, {2, 0, 1}, {125, 69, 42}, {61, 103, 52}, {2, 0, 1}, {69, 42, 44}, {103, 52, 112}, {2, 0, 1}, {53, 46, 6}, {38, 125, 70}, {2, 0, 1}, {0, 128, 128}, {4 + rowHeight, 4 + rowHeight, 4 + rowHeight + 4}, {1, 0, 1}, {0, 128}, {4, rowHeight}, {2, 0, 1}, {0, 0, 128}, {4, 0, 4}},
    {{0, 0, 1}, {-5, 16}, {98, 16}, {2, 0, 1}, {3, 53, 75}, {106, 128, 128}, {2, 0, 0}, {89, 103, 110}, {128, 120, 128}, {2, 0, 1}, {126, 103, 110}, {120, 120, 128}, {2, 0, 1}, {126, 103, 72}, {120, 120, 93}, {2, 0, 1}, {12, 103, 72}, {94, 120, 93}, {2, 0, 1}, {12, 115, 72}, {94, 44, 93}, {2, 0, 1}, {12, 115, 52}, {94, 44, 14}, {2, 0, 1}, {28, 125, 129}, {6, -7, 51}},
    {{2, 0, 1}, {112, 112, 128}, {4, 4 + rowHeight, 4 + rowHeight}, {1, 0, 1}, {16, 96}, {4, rowHeight}, {2, 0, 1}, {16, 16, 0}, {4, 4 + rowHeight, 4}},
    {{0, 0xbb44, 1}, {13, 25}, {95, 25}, {2, 0, 1}, {25, 64, 64}, {107, 43, 107}, {2, 0, 1}, {42, 64, 64}, {107, 128, 107}, {1, 0, 0}, {64, 64}, {43, 85}, {2, 0, 1}, {128, 115, 115}, {4, 4, 4 + rowHeight}, {1, 0, 1}, {64, 51}, {4, rowHeight}, {1, 0, 1}, {0, 64}, {4, rowHeight}, {1, 0, 1}, {0, 32}, {4 + rowHeight, rowHeight >> 1}, {2, 0, 1}, {32, 38, 32}, {4 + rowHeight, 4 + rowHeight, 4 + rowHeight + (rowHeight >> 1)}},
    {{2, 0, 1}, {0, 0, 128}, {pageBoxTop - 4, pageBoxTop, pageBoxTop}, {1, 0, 1}, {0, 128}, {pageBoxTop, pageBoxHeight}, {2, 0, 1}, {0, 0, 128}, {pageBoxTop + pageBoxHeight, pageBoxTop + pageBoxHeight + 4, pageBoxTop + pageBoxHeight}, {2, 0, 1}, {0, 8, 0}, {0, 4, 4 + rowHeight - 2}, {2, 0, 1}, {8, 0, 8}, {4, 4 + rowHeight - 2, 4 + rowHeight}, {1, 0, 1}, {8, 116}, {4, rowHeight}, {2, 0, 1}, {124, 124, 128}, {4, 4 + rowHeight, 2 + 4}, {2, 0, 1}, {124, 128, 128}, {4 + rowHeight, 2 + 4, 4 + rowHeight + 2 + 3}},
    {{2, 0, 1}, {0, 8, 0}, {0, 4, 4 + rowHeight - 2}, {2, 0, 1}, {8, 0, 8}, {4, 4 + rowHeight - 2, 4 + rowHeight}, {1, 0, 1}, {8, 116}, {4, rowHeight}, {2, 0, 1}, {124, 124, 128}, {4, 4 + rowHeight, 2 + 4}, {2, 0, 1}, {124, 128, 128}, {4 + rowHeight, 2 + 4, 4 + rowHeight + 2 + 3}},
    {{0, 0xbb44, 1}, {30, 25}, {94, 25}, {2, 0, 1}, {0, 0, 42}, {96, 102, 102}, {2, 0, 0}, {0, 0, 42}, {96, 128, 128}, {2, 0, 1}, {54, 75, 75}, {112, 112, 128}, {1, 0, 0}, {75, 53}, {112, 16}, {1, 0, 1}, {54, 74}, {29, 83}, {2, 0, 1}, {54, 33, 54}, {29, 29, 45}, {2, 0, 1}, {112, 112, 128}, {4, 4 + rowHeight, 4 + rowHeight}, {1, 0, 1}, {16, 96}, {4, rowHeight}, {2, 0, 1}, {16, 16, 0}, {4, 4 + rowHeight, 4}},
    {{1, 0, 1}, {0, 21}, {42, 44}, {2, 0, 1}, {0, 21, 21}, {86, 112, 86}, {1, 0, 1}, {21, 42}, {42, 70}, {2, 0, 1}, {21, 42, 42}, {42, 42, 35}, {1, 0, 1}, {42, 86}, {35, 77}, {2, 0, 1}, {42, 128, 128}, {112, 115, 112}, {2, 0, 1}, {0, 8, 0}, {0, 4, 4 + rowHeight - 2}, {2, 0, 1}, {8, 0, 8}, {4, 4 + rowHeight - 2, 4 + rowHeight}, {1, 0, 1}, {8, 116}, {4, rowHeight}, {2, 0, 1}, {124, 124, 128}, {4, 4 + rowHeight, 2 + 4}, {2, 0, 1}, {124, 128, 128}, {4 + rowHeight, 2 + 4, 4 + rowHeight + 2 + 3}},
    {{2, 0, 1}, {112, 112, 128}, {4, 4 + rowHeight, 4 + rowHeight}, {1, 0, 1}, {16, 96}, {4, rowHeight}, {2, 0, 1}, {16, 16, 0}, {4, 4 + rowHeight, 4}}
  };

  /**
   * Help screen paging. lineSpacing is recomputed for each page so that the page fits above the
   * page counter.
   */
  public static int pageIndex;
  public static int helpLineCount;
  public static int helpTextTop;
  public static int lineSpacing;
  /**
   * Each help page is a list of string ids that wrapText wraps together into lineCounts.
   */
  public static short[][] helpPages = new short[][] {{278, 277, 279}, {278, 277, 280}, {278, 277, 281}, {278, 277, 282}, {278, 277, 283}, {278, 277, 284}, {278, 277, 285}, {278, 277, 303}, {278, 277, 302}, {286, 277, 287}, {286, 277, 288}, {304, 277, 305}, {304, 277, 306}, {304, 277, 307}, {294, 277, 295, 296}, {297, 277, 298, 299, 300, 301}};
  public static int aboutPage;
  public static int aboutLineCount;
  public static int aboutTextTop;
  /**
   * About pages in the same format as helpPages. Their line spacing is fixed at the font metric
   * plus 1.
   */
  public static final short[][] aboutPages = new short[][] {
    {21, 34},
    {237, 22, 0, 238, 23},
    {22, 24, 0, 23, 25},
    {309, 310, 311, 312},
    {313, 314, 315, 316},
    {317, 316},
    {318, 319},
    {320, 316},
    {247, 0, 239, 26},
    {247, 246, 35, 245, 36},
    {247, 0, 244, 37, 38, 39},
    {248, 0, 240, 27},
    {248, 0, 241, 28, 29},
    {248, 0, 242, 30, 243, 31},
    {248, 0, 244, 32}
  };
  public static final int lineHeight = Gfx.metrics[1];
  public static int scrollPos;
  public static String scrollText;
  public static int scrollTextWidth;
  /**
   * Course-select step. 0 picks a mountain, 1 picks a side and point on the run map, 2 shows the
   * stats box (career only), and 3 shows the ride prompt. mountainNameTargetY is indexed by this
   * value.
   */
  public static int cardMode;
  public static int mountainIndex;
  public static int cardSide;
  public static int cardIndex;
  public static int cardTimer;
  public static final short twoLines = (short) (Gfx.metrics[1] * 2);
  public static final short oneLine = (short) (twoLines / 2);
  public static final short lineAndAHalf = (short) (Gfx.metrics[1] * 3 / 2);
  public static final short threeLines = (short) (Gfx.metrics[1] * 3);
  public static final short gridPad = (short) (4 + rowHeight + oneLine * 2);
  public static final short gridBottom = (short) (gridPad + oneLine);
  /**
   * Target y of the mountain name, indexed by cardMode. The name sits low at 96 while choosing a
   * mountain and rises to 50 once the map is open.
   */
  public static final short[] mountainNameTargetY = new short[] {96, 50, 50, 50, 50};
  public static int mountainNameY;
  public static int cardScrollX;
  public static int cardScrollTarget;
  public static boolean cardRestart;
  /**
   * Resting y of the mountain panel, offset by an eighth of sprite 22's height. titleOffscreenX
   * places the title sprite fully left of the screen.
   */
  public static final int panelBaseY = 64 - Gfx.frameMetrics[22][3] / 8;
  public static final int titleOffscreenX = -Gfx.frameMetrics[22][3];
  public static int panelY;
  public static int panelTargetY;
  public static int titleX;
  public static int titleTargetX;
  public static boolean panelSelected;
  public static int trackY;
  /**
   * trackY eases between trackBase (mode 0) and trackBaseY (map open). The two differ by half a
   * line.
   */
  public static final int trackBase = oneLine - lineAndAHalf;
  public static final int trackBaseY = oneLine;
  public static int trackTargetY;
  /**
   * The run map is 65 pixels tall and starts half a line above gridBottom. The ride prompt sits 32
   * pixels lower, inside the map area.
   */
  public static final int runMapTop = gridBottom - (oneLine / 2);
  public static final short ridePromptY = (short) (runMapTop + 32);
  /**
   * Indexed by [mountain][side][point] as {x, y}, relative to the map's left edge and to
   * runMapTop. Point 0 gets the goal star, the middle points get mission markers, and the last
   * point only ends the line, which is why cardIndex stops at length minus 2.
   */
  public static final int[][][][] cardPaths = new int[][][][] {
    {
      {{65, 13}, {53, 22}, {48, 35}, {33, 38}},
      {{83, 19}, {82, 31}, {85, 41}, {78, 57}}
    },
    {
      {{54, 10}, {48, 18}, {60, 36}, {36, 52}},
      {{71, 7}, {78, 14}, {70, 26}, {84, 49}}
    },
    {
      {{20, 9}, {22, 34}, {51, 37}, {54, 43}, {72, 51}},
      {{89, 7}, {86, 20}, {102, 29}, {112, 40}, {79, 51}}
    },
    {
      {{41, 10}, {36, 20}, {16, 28}, {10, 48}, {17, 65}},
      {{65, 5}, {71, 26}, {80, 43}, {54, 53}, {27, 59}}
    },
    {
      {{67, 14}, {52, 26}, {52, 33}, {45, 42}, {54, 55}, {73, 62}},
      {{67, 6}, {52, 21}, {52, 30}, {45, 45}, {54, 55}, {73, 62}}
    }
  };
  public static int pathX;
  public static int pathY;
  public static int pathTargetX;
  public static int pathTargetY;
  public static int gridX;
  public static int gridTargetX;
  public static int challengesLeftLines;
  public static int challengesLeftHeight;
  /**
   * The profile screen only switches this between 2 and 3. It selects an entry of names, the rider
   * sprite 11 + index and the portrait 28 + index.
   */
  public static int characterIndex = 2;
  public static int costumeIndex = 0;
  public static int extraCostume;
  public static int profileRow;
  public static int maxExtraCostumes = 1;
  public static boolean nameEditing;
  public static final int listOffsetY = Gfx.metrics[0];
  public static int nameCursor;
  public static int nameScroll;
  /**
   * Default names, padded to the editor's fixed width of nine characters.
   */
  public static final String[] names = {"J-DAWG   ", "HUNTER   ", "SEBASTIAN", "WIENERBOY"};
  public static String playerName = names[2];
  /**
   * The editor alphabet. The static block fills indices 0 to 29, and nameChars hold indices into
   * it.
   */
  public static char[] letters = new char[30];
  /**
   * Nine letter indices edited in place. On confirm they are turned back into playerName.
   */
  public static int[] nameChars = new int[9];
  /**
   * The state that transit state 99 moves to after flushing graphics.
   */
  public static int returnState;
  /**
   * Countdown that delays re-enabling sound after it is switched on in settings; see the end of
   * updateState.
   */
  public static int delayTicks;
  /**
   * Label and value columns of the scrolling list, filled by addListRow and shown by drawList.
   * Both arrays hold at most 15 rows.
   */
  public static String[] listLabels;
  public static String[] listValues;
  public static int listCount;
  public static int visibleRows;
  public static int listTopY;
  public static int listLeft;
  public static int listWidth;
  public static int listHeight;
  public static int listTopRow;
  public static int listLabelFont;
  public static int listValueFont;
  public static int listRowHeight;
  /**
   * Shown on the awards list. Entry 0 is set when state 22 is entered, and while it is unset the
   * career screen shows the remaining-challenges text.
   */
  public static boolean[] awardsWon = new boolean[3];
  public static int mostComboTricks;
  public static int bestComboScore;
  public static int playTicks;
  public static final int portraitWidth = Gfx.frameMetrics[32][5];
  public static final int portraitHalfHeight = Gfx.frameMetrics[32][6] / 2;
  /**
   * Story text width is what is left of 124 pixels after the portrait width.
   */
  public static final int storyTextWidth = 124 - portraitWidth;
  public static int storyIndex;
  public static int cardLineCount;
  public static int cardBoxY;
  public static int cardCenterY;
  public static int cardHeight;
  public static int cardTextY;
  public static int cardTextOffset;
  public static int cardTextHeight;
  public static int cardHiddenHeight;
  public static int cardPage;
  public static int cardSlideX;
  public static boolean cardOpening;
  public static boolean cardClosing;
  /**
   * Story card pages indexed by [story][page], each a list of string ids. storySpeakers runs
   * parallel to it.
   */
  public static short[][][] storyTexts = new short[][][] {
    {{250}, {251}, {252}, {253}, {254}, {255}},
    {{257}, {258}, {259}, {260}},
    {{262}, {263}, {264}, {265}},
    {{267}, {268}, {269}, {270}, {271}, {272}}
  };
  /**
   * Speaker of each story page. It selects portrait sprite 32 + speaker and name string 204 +
   * speaker.
   */
  public static short[][] storySpeakers = new short[][] {
    {2, 2, 0, 0, 3, 1},
    {3, 1, 2, 0},
    {2, 0, 0, 3},
    {3, 1, 0, 2, 0, 1}
  };
  /**
   * The 12-key sequence, in key codes 0 to 3, that turns the cheat on from the help screen.
   */
  public static final int[] cheatKeys = new int[] {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
  public static int cheatProgress;
  public static boolean cheatEntryEnabled = true;
  public static boolean hasCheated = false;
  /**
   * A one-element buffer that lets a single string id be passed to wrapText and drawTextBlock.
   */
  public static final short[] oneShort = new short[1];
  /**
   * Wrap results shared by help, about, dialogs, story cards and the challenge text. Each wrapText
   * call overwrites it, so only the most recently wrapped block can be drawn correctly.
   */
  public static final byte[] lineCounts = new byte[15];
  public static boolean careerStarted;
  public static boolean cardLock = false;
  /**
   * Starts at 80 so the first updateBackground call pushes the counter to 81 and loads the first
   * pair of colours.
   */
  public static int bgCounter = 80;
  public static int bgIndex = 0;
  /**
   * Nine RGB steps that the background fades through in order, wrapping back to the first.
   */
  public static final short[][] bgColors = new short[][] {
    {0, 80, 150},
    {40, 40, 150},
    {80, 0, 150},
    {150, 0, 80},
    {150, 40, 40},
    {150, 80, 0},
    {80, 150, 0},
    {40, 150, 40},
    {0, 150, 80}
  };
  public static short bgR;
  public static short bgG;
  public static short bgB;
  public static short bgFromR;
  public static short bgFromG;
  public static short bgFromB;
  public static short bgToR;
  public static short bgToG;
  public static short bgToB;
  public static int snowTimer;
  /**
   * Frames between snowflake spawns. It is half of an eighth of 128 plus the flake sprite's
   * height.
   */
  public static final byte snowGap = (byte) ((128 + Gfx.frameMetrics[18][4]) / 8 / 2);
  /**
   * Eight flake slots, each holding {x, y}. An x of 0 marks a free slot.
   */
  public static final int[][] snowFlakes = new int[8][2];
  public static final byte[] cardSprites = new byte[] {
    0, 1, 2, 3, 4, 0, 0, 0, 7, 4, 5, 5, 6, 6, 7, 1, 6, 6, 6, 6, 0, 0, 0, 4,
    0, 0, 9, 0, 0, 9, 0, 0, 0
  };
  /**
   * A 4096-colour display gets 5 stripes that each brighten by 16, while other displays get 20
   * stripes that each brighten by 4. Both give roughly the same total brightness range.
   */
  public static final int stripeCount = (Input.colorCount == 4096) ? 5 : 20;
  public static final int stripeStep = (Input.colorCount == 4096) ? 16 : 4;
  public static int bgColor;
  public static int dialogTop;
  public static int dialogTextY;
  public static int dialogFont;
  public static int dialogAnswerFont;
  public static int dialogHeight;
  public static boolean dialogConfirmed;
  public static boolean dialogYesLeft;
  public static boolean dialogChoice;
  /**
   * Name and description string ids for the trick list, in display order.
   */
  public static final int[][] trickTexts = new int[][] {
    {85, 86},
    {87, 88},
    {89, 90},
    {99, 100},
    {103, 104},
    {91, 92},
    {93, 94},
    {95, 96},
    {97, 98},
    {101, 102}
  };
  /**
   * Header and body heights of the stats box. Each is at least tall enough for sprite 49 plus 6
   * pixels, and the body is at least three text lines. statsRowsY centres those three lines in the
   * body.
   */
  public static final int statsHeaderHeight = Math.max(Gfx.metrics[1], Gfx.frameMetrics[49][4] + 6);
  public static final int statsBodyHeight = Math.max(Gfx.metrics[1] * 3, Gfx.frameMetrics[49][4] + 6);
  public static final int statsBoxHeight = statsHeaderHeight + statsBodyHeight;
  public static final int statsRowsY = statsHeaderHeight + (statsBodyHeight - (Gfx.metrics[1] * 3)) / 2;

  static {
    // Index 0 is a blank, followed by A-Z and a few punctuation marks
    letters[0] = ' ';
    // After this loop idx is 27, so '?', '!' and '-' land at 27, 28 and 29. handleInput relies on
    // exactly these indices when loading a name.
    int idx;
    for (idx = 1; idx < 27; idx++) {
      letters[idx] = (char) ('A' + (idx - 1));
    }
    letters[idx++] = '?';
    letters[idx++] = '!';
    letters[idx] = '-';
  }

  /**
   * Prepares a newly entered state. It resets the soft keys and shapes, starts the music group for
   * the state, loads the shape set (for ids below 99), and then runs per-state setup. Most cases
   * return; only 28, 31 and 32 break to the tail, which sets the right soft key and calls
   * scoreExchange.endExchange(), so an exchange must exist when those states are entered.
   */
  public static void enterState(int stateId) {
    Input.leftSoftKeyLabel = 1;
    Input.rightSoftKeyLabel = 2;
    shapeCount = 0;
    scrolling = false;
    playMusic(stateId);
    if (stateId < 99) {
      loadShapeSet(stateId);
    }
    // Leaving a state numbered above 99 reloads text bank 1 before the new screen is set up.
    if (GameState.previousState > 99) {
      Overlay.loadTexts((byte) 1);
    }
    byte rightLabel;
    switch (stateId) {
      case 1:
        Overlay.loadTexts((byte) 0);
        Gfx.flipRequested = true;
        buildMenu(stateId);
        Input.rightSoftKeyLabel = 0;
        return;
      // Start-up: loads the common sprites, measures the first splash image, loads the level
      // setups and three stored records, and starts the splash timer. careerStarted takes the
      // result of loading record 0.
      case 0:
        Input.leftSoftKeyLabel = 0;
        Input.rightSoftKeyLabel = 0;
        Gfx.loadSprites(new short[] {4, 5, 6, 0, 1, 3, 8, 9, 40});
        Gfx.flush();
        splashHalfWidth = ((Image) Gfx.images[splashIds[splashIndex]][0]).getWidth() / 2;
        splashHalfHeight = ((Image) Gfx.images[splashIds[splashIndex]][0]).getHeight() / 2;
        // Display.vibrate(0) does not start any vibration, but its return value tells whether the
        // device can vibrate.
        Input.vibeAvailable = GameState.display.vibrate(0);
        RaceTrack.loadLevelSetups();
        careerStarted = Overlay.load(0);
        Overlay.load(1);
        Overlay.load(2);
        splashStartMillis = System.currentTimeMillis();
        return;
      case 9:
      case 4:
        buildMenu(stateId);
        Input.leftSoftKeyLabel = 1;
        Input.rightSoftKeyLabel = 2;
        return;
      case 8:
      case 15:
        buildMenu(stateId);
        return;
      case 2:
        buildMenu(stateId);
        Input.leftSoftKeyLabel = 1;
        Input.rightSoftKeyLabel = 0;
        return;
      case 3:
        buildMenu(stateId);
        Overlay.store(2);
        Input.leftSoftKeyLabel = 1;
        Input.rightSoftKeyLabel = 0;
        return;
      case 10:
        cheatProgress = 0;
        pageIndex = 0;
        // Clears the shared wrap buffer so that counts left over from a longer block do not leak
        // into the first help page.
        for (int i = 0; i < lineCounts.length; i++) {
          lineCounts[i] = 0;
        }
        helpLineCount = Gfx.wrapText(helpPages[pageIndex], lineCounts, 120, 1, -1);
        // Shrink the line spacing until the page fits above the bottom bar
        for (int spacing = Gfx.metrics[1] + 1; ; spacing--) {
          lineSpacing = spacing;
          helpTextTop = pageBoxTop + (pageBoxHeight - helpLineCount * lineSpacing) / 2;
          if (helpTextTop + helpLineCount * lineSpacing <= 128 - Gfx.metrics[1]) {
            break;
          }
        }
        Input.leftSoftKeyLabel = 4;
        Input.rightSoftKeyLabel = 2;
        return;
      case 11:
        aboutPage = 0;
        for (int i = 0; i < lineCounts.length; i++) {
          lineCounts[i] = 0;
        }
        aboutLineCount = Gfx.wrapText(aboutPages[aboutPage], lineCounts, 120, 1, -1);
        // Centres the about text in the page box. A block of n lines is n * (metric + 1) - 1
        // pixels tall.
        aboutTextTop = pageBoxTop + (pageBoxHeight - (aboutLineCount * (Gfx.metrics[1] + 1) - 1)) / 2;
        Input.leftSoftKeyLabel = 4;
        Input.rightSoftKeyLabel = 2;
        return;
      case 12:
        // The dialog is centred in the area below the title band. With rowHeight 22 that is 26 +
        // 102 / 2 = 77.
        setupDialog(4 + rowHeight + (128 - (4 + rowHeight)) / 2, 144, 0, 1, false, false);
        return;
      case 13:
        setupDialog(4 + rowHeight + (128 - (4 + rowHeight)) / 2, 209, 0, 1, false, false);
        return;
      case 14:
        // Without a saved profile the rider resets to the default character and name.
        if (!profileCreated) {
          characterIndex = 2;
          playerName = names[characterIndex];
        }
        setupSprites();
        Gfx.loadSprite(11 + characterIndex);
        if (costumeIndex > 0) {
          // Recolour index = 2 + costume + character * 4. For example, character 2 with costume 1
          // gives 2 + 1 + 8 = 11.
          Gfx.loadSpriteRecolored(11 + characterIndex, new byte[] {
            (byte) (2 + costumeIndex + (characterIndex << 2))
          });
        }
        Gfx.flush();
        nameEditing = false;
        profileRow = 0;
        Input.leftSoftKeyLabel = 0;
        Input.rightSoftKeyLabel = 2;
        return;
      case 16:
        // Play time is split into zero-padded h:m:s. For example, 3725 seconds gives hours 1,
        // minutes 2 and seconds 5, shown as 01:02:05.
        int seconds = playTicks / GameState.ticksPerSecond;
        setupList(21, 42, 103, 70, 0, 1);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        String hh = "";
        String mm = "";
        String ss = "";
        if (hours < 10) {
          hh = "0";
        }
        if (minutes < 10) {
          mm = "0";
        }
        if (secs < 10) {
          ss = "0";
        }
        addListRow(GameState.strings[183],
            hh + hours + ":" + mm + minutes + ":" + ss + secs);
        addListRow(GameState.strings[184],
            String.valueOf(totalScore()));
        addListRow(GameState.strings[185],
            String.valueOf(challengesDone()));
        addListRow(GameState.strings[186],
            String.valueOf(mostComboTricks));
        addListRow(GameState.strings[187],
            String.valueOf(bestComboScore));
        Input.leftSoftKeyLabel = 0;
        return;
      case 17:
        setupList(21, 42, 103, 70, 0, 1);
        for (int i = 0; i < 4; i++) {
          // The value text for each of the four upgrades is string 229 plus that upgrade's level.
          addListRow(GameState.strings[232 + i],
              GameState.strings[229 + RaceTrack.upgradeLevels[i]]);
        }
        Input.leftSoftKeyLabel = 0;
        return;
      case 18:
        setupList(21, 42, 103, 70, 0, 1);
        for (int i = 0; i < 3; i++) {
          String label;
          String value;
          // Won awards show strings 190 + 2i and 191 + 2i. Locked awards show string 164 with an
          // empty value.
          if (awardsWon[i]) {
            label = GameState.strings[59 + i * 2 + 131];
            value = GameState.strings[60 + i * 2 + 131];
          } else {
            label = GameState.strings[164];
            value = "";
          }
          addListRow(label, value);
        }
        Input.leftSoftKeyLabel = 0;
        return;
      case 19:
        setupList(21, 42, 103, 70, 0, 1);
        buildTrickList();
        Input.leftSoftKeyLabel = 0;
        return;
      case 20:
        Input.leftSoftKeyLabel = 4;
        Input.rightSoftKeyLabel = 2;
        // Shows story 0, then marks the career as started and saves record 0 so that the intro is
        // not replayed.
        initCard(0);
        careerStarted = true;
        Overlay.store(0);
        return;
      case 21:
        Input.leftSoftKeyLabel = 4;
        Input.rightSoftKeyLabel = 0;
        // The story shown after a mountain is the one numbered by the count of unlocked mountains.
        initCard(RaceTrack.unlockedCards);
        Overlay.store(0);
        return;
      case 25:
        buildMenu(stateId);
        setScroll(GameState.strings[222] + " " + totalScore());
        return;
      case 26:
        setupDialog(4 + rowHeight + (128 - (4 + rowHeight)) / 2, 216, 1, 1, false, false);
        return;
      case 29:
        setupDialog(4 + rowHeight + (128 - (4 + rowHeight)) / 2, 212, 1, 1, false, false);
        return;
      case 31:
      case 32:
        Input.leftSoftKeyLabel = 0;
        // Only this case and cases 28, 31 and 32 reach the tail below the switch.
        rightLabel = 0;
        break;
      case 30:
      case 27:
        // The old exchange is released before a new one is made. The new one gets mode 1 for state
        // 27 and mode 0 for state 30.
        if (scoreExchange != null) {
          scoreExchange.release();
          scoreExchange = null;
          System.gc();
        }
        scoreExchange = new HighScores(stateId == 27 ? 1 : 0);
        Input.leftSoftKeyLabel = 0;
        Input.rightSoftKeyLabel = 2;
        return;
      case 28:
        Input.leftSoftKeyLabel = 0;
        rightLabel = 2;
        break;
      case 22:
        Input.leftSoftKeyLabel = 4;
        Input.rightSoftKeyLabel = 0;
        awardsWon[0] = true;
        // Entering the final story marks award 0 as won.
        initCard(3);
        return;
      case 99:
        setupSprites();
        Input.leftSoftKeyLabel = 0;
        Input.rightSoftKeyLabel = 0;
        return;
      case 5:
      case 6:
      case 7:
        cardMode = 0;
        // Default entry: the mountain panel is centred, the title is on screen and the map is
        // parked off the right edge.
        mountainNameY = mountainNameTargetY[cardMode];
        panelTargetY = panelBaseY;
        titleTargetX = 64;
        panelY = panelTargetY;
        titleX = titleTargetX;
        trackY = trackBase;
        trackTargetY = trackBase;
        cardTimer = 0;
        cardScrollTarget = 128;
        cardScrollX = 128;
        cardSide = 0;
        cardIndex = 0;
        // A restart reopens the run map straight away. cardSide was just set to 0, so 1 - cardSide
        // selects side 1 of the current mountain.
        if (cardRestart) {
          cardRestart = false;
          panelTargetY = 72;
          titleTargetX = titleOffscreenX;
          panelY = panelTargetY;
          titleX = titleTargetX;
          trackTargetY = trackBaseY;
          cardTimer = 0;
          cardSide = 1 - cardSide;
          setupSprites();
          Gfx.loadSprite(50 + mountainIndex);
          Gfx.flush();
          cardMode = 1;
          pathX = 128;
          pathY = 32;
          pathTargetX = cardPaths[mountainIndex][cardSide][cardIndex][0];
          pathTargetY = cardPaths[mountainIndex][cardSide][cardIndex][1];
          gridTargetX = 0;
          gridX = 128;
        } else if (stateId == 5) {
          // Career starts on the newest unlocked mountain, capped at the third. The other modes
          // show the mountain of the current level, since levels number mountain * 2 + side.
          mountainIndex = Math.min(RaceTrack.unlockedCards, 2);
        } else {
          mountainIndex = RaceTrack.currentLevel / 2;
        }
        // Branches on GameState.state, not stateId, so game mode and ticker follow the state that
        // is current at this point.
        if (GameState.state == 5) {
          if (!awardsWon[0]) {
            // Builds string 217 from two fixed parts and the count of unfinished missions on this
            // mountain, then wraps it to measure its height.
            GameState.strings[217] = GameState.strings[202]
                    + countRemaining() + GameState.strings[203];
            oneShort[0] = 217;
            challengesLeftLines = Gfx.wrapText(oneShort, lineCounts, 120, 1, -1);
            challengesLeftHeight = challengesLeftLines * Gfx.metrics[1];
          }
          RaceTrack.gameMode = 0;
          setScroll(
              GameState.strings[222] + " " + totalScore());
          return;
        }
        if (GameState.state == 6) {
          RaceTrack.gameMode = 1;
          return;
        }
        if (GameState.state == 7) {
          RaceTrack.gameMode = 2;
        }
        return;
      default:
        return;
    }
    // Shared tail for states 28, 31 and 32. It assumes scoreExchange was created by state 27 or
    // 30.
    Input.rightSoftKeyLabel = rightLabel;
    scoreExchange.endExchange();
  }

  /**
   * Branches on GameState.state while indexing the tables by stateId, so the current state decides
   * which building path runs.
   */
  private static void buildMenu(int stateId) {
    short itemX;
    short itemY;
    int itemDx;
    int itemDy;
    // State 3 copies the first seven items, and the eighth only when a more-games link exists.
    // menuCount starts at the table length minus one to leave that item out.
    if (GameState.state == 3) {
      menuCount = (byte) (menuItemIds[stateId].length - 1);
      if (GameState.hasMoreGamesLink) {
        menuCount++;
      }
      menuItems = new short[menuCount][];
      menuTargets = new short[menuCount];
      menuItems[0] = menuItemIds[stateId][0];
      menuTargets[0] = menuItemTargets[stateId][0];
      menuItems[1] = menuItemIds[stateId][1];
      menuTargets[1] = menuItemTargets[stateId][1];
      menuItems[2] = menuItemIds[stateId][2];
      menuTargets[2] = menuItemTargets[stateId][2];
      menuItems[3] = menuItemIds[stateId][3];
      menuTargets[3] = menuItemTargets[stateId][3];
      menuItems[4] = menuItemIds[stateId][4];
      menuTargets[4] = menuItemTargets[stateId][4];
      menuItems[5] = menuItemIds[stateId][5];
      menuTargets[5] = menuItemTargets[stateId][5];
      menuItems[6] = menuItemIds[stateId][6];
      menuTargets[6] = menuItemTargets[stateId][6];
      if (GameState.hasMoreGamesLink) {
        menuItems[7] = menuItemIds[stateId][7];
        menuTargets[7] = menuItemTargets[stateId][7];
      }
      // Tighten the row spacing until all items fit the menu frame
      int rowAdjust = 0;
      // Shrinks the row step until all rows plus one fit within the y value of record 23 in shape
      // row 3. With current values that means (metric + adjust) * 8 must not exceed 94.
      while ((Gfx.metrics[0] + rowAdjust) * (menuCount + 1) > shapeSets[3][23][0]) {
        rowAdjust--;
      }
      // With the current table, edgeDx = 12 - 52 = -40 and edgeDy = 94 - 14 = 80. Each row
      // therefore shifts by -metrics[0] / 2 and the items follow the triangle's slanted edge.
      int edgeDx = shapeSets[3][22][0] - shapeSets[3][22][2];
      int edgeDy = shapeSets[3][23][0] - shapeSets[3][23][2];
      int slantDx = edgeDx * Gfx.metrics[0] / edgeDy;
      int rowStep = Gfx.metrics[0] + rowAdjust;
      Menu.layout(menuItems, menuPositions[stateId][0], menuPositions[stateId][1],
          slantDx, rowStep, 0, -1, 0, 1, 1, 0);
      return;
    }
    // State 8 drops its last item unless a scores URL is set.
    if (GameState.state == 8) {
      menuCount = (byte) (menuItemIds[8].length - 1);
      if (GameState.hasScoresUrl) {
        menuCount++;
      }
      menuItems = new short[menuCount][];
      menuTargets = new short[menuCount];
      for (int i = 0; i < menuCount; i++) {
        menuItems[i] = menuItemIds[stateId][i];
        menuTargets[i] = menuItemTargets[stateId][i];
      }
      itemX = menuPositions[stateId][0];
      itemY = menuPositions[stateId][1];
      itemDx = 0;
      itemDy = Gfx.metrics[0];
      Menu.layout(menuItems, itemX, itemY, itemDx, itemDy, 0, -1, 0, 1, 1, 0);
    } else {
      // Any other state uses the table rows directly, so menuItems aliases the static table.
      if (GameState.state != 9) {
        menuItems = menuItemIds[stateId];
        menuTargets = menuItemTargets[stateId];
        itemX = menuPositions[stateId][0];
        itemY = menuPositions[stateId][1];
        itemDx = 0;
        itemDy = Gfx.metrics[0];
        Menu.layout(menuItems, itemX, itemY, itemDx, itemDy, 0, -1, 0, 1, 1, 0);
        return;
      }
      // State 9 holds sound, optionally vibration, and then the last item. slot tracks where the
      // last item lands: index 1 without vibration, index 2 with it.
      menuCount = 0;
      menuCount++;
      if (Input.vibeAvailable) {
        menuCount++;
      }
      menuCount++;
      menuItems = new short[menuCount][];
      menuTargets = new short[menuCount];
      int slot = -1;
      slot++;
      menuItems[0] = menuItemIds[stateId][0];
      menuTargets[0] = menuItemTargets[stateId][0];
      if (Input.vibeAvailable) {
        slot++;
        menuItems[1] = menuItemIds[stateId][1];
        menuTargets[1] = menuItemTargets[stateId][1];
      }
      slot++;
      menuItems[slot] = menuItemIds[stateId][2];
      menuTargets[slot] = menuItemTargets[stateId][2];
      // Centres the block of items vertically around y 83.
      Menu.layout(menuItems, menuPositions[stateId][0], 83 - menuCount * Gfx.metrics[0] / 2,
          0, Gfx.metrics[0], 0, -1, 0, 1, 1, 0);
      // The value encodings differ: sound uses 1 for on, while vibration uses 0 for on.
      // handleInput decodes them the same way.
      Menu.setItemValue(0, Audio.soundOn ? 1 : 0);
      if (Input.vibeAvailable) {
        Menu.setItemValue(1, Input.vibeOn ? 0 : 1);
      }
      return;
    }
  }

  /**
   * The shape set is looked up per state and its frame count restarts, so the shapes appear again
   * from the first one.
   */
  private static void loadShapeSet(int stateId) {
    shapeSet = shapeSetOfState[stateId];
    stateFrames = 0;
    // shapeCount keeps the 0 set by enterState when the state has no shape set.
    if (shapeSets[shapeSet] != null) {
      shapeCount = shapeSets[shapeSet].length / 3;
    }
  }

  /**
   * Per-tick logic for the current state, followed by the stateFrames count and the sound
   * re-enable countdown.
   */
  public static void updateState() {
    switch (GameState.state) {
      case 0:
        // After the last splash, the first run goes through transit state 99 to the language menu.
        // Otherwise both text banks are reloaded and the main menu (state 2) follows.
        if (splashIndex >= splashCount) {
          int next;
          if (languageIndex == -1) {
            languageIndex = 0;
            next = 1;
          } else {
            Overlay.loadTexts((byte) 0);
            Overlay.loadTexts((byte) 1);
            next = 2;
          }
          returnState = next;
          GameState.setState(99);
          return;
        }
        nowMillis = System.currentTimeMillis();
        // Each splash is held for just over two seconds of wall-clock time.
        if (nowMillis - splashStartMillis > 2000L) {
          splashIndex++;
          if (splashIndex < splashCount) {
            splashHalfWidth = ((Image) Gfx.images[splashIds[splashIndex]][0]).getWidth() / 2;
            splashHalfHeight = ((Image) Gfx.images[splashIds[splashIndex]][0]).getHeight() / 2;
          }
          splashStartMillis = System.currentTimeMillis();
        }
        break;
      case 10:
        // Keys 3, 4 and 5 turn the page forward and key 2 turns it back. Spacing is refitted for
        // every page, as in enterState.
        if (Input.pressed((byte) 4, true) || Input.pressed((byte) 5, true) || Input.pressed((byte) 3, true)) {
          if (pageIndex + 1 < helpPages.length) {
            helpLineCount = Gfx.wrapText(helpPages[++pageIndex], lineCounts, 120, 1, -1);
            for (int spacing = Gfx.metrics[1] + 1; ; spacing--) {
              lineSpacing = spacing;
              helpTextTop = pageBoxTop + (pageBoxHeight - helpLineCount * lineSpacing) / 2;
              if (helpTextTop + helpLineCount * lineSpacing <= 128 - Gfx.metrics[1]) {
                break;
              }
            }
            // On the last page the left soft key is cleared, and any backward press restores it to
            // 4.
            if (pageIndex + 1 == helpPages.length) {
              Input.leftSoftKeyLabel = 0;
            }
          }
        } else if (Input.pressed((byte) 2, true)) {
          if (pageIndex > 0) {
            helpLineCount = Gfx.wrapText(helpPages[--pageIndex], lineCounts, 120, 1, -1);
            for (int spacing = Gfx.metrics[1] + 1; ; spacing--) {
              lineSpacing = spacing;
              helpTextTop = pageBoxTop + (pageBoxHeight - helpLineCount * lineSpacing) / 2;
              if (helpTextTop + helpLineCount * lineSpacing <= 128 - Gfx.metrics[1]) {
                break;
              }
            }
          }
          Input.leftSoftKeyLabel = 4;
        }
        break;
      case 11:
        if (Input.pressed((byte) 4, true) || Input.pressed((byte) 5, true) || Input.pressed((byte) 3, true)) {
          if (aboutPage + 1 < aboutPages.length) {
            aboutLineCount = Gfx.wrapText(aboutPages[++aboutPage], lineCounts, 120, 1, -1);
            aboutTextTop = pageBoxTop + (pageBoxHeight - (aboutLineCount * (Gfx.metrics[1] + 1) - 1)) / 2;
          }
          // Unlike the help screen, this check runs even when the last page is already shown.
          if (aboutPage + 1 >= aboutPages.length) {
            Input.leftSoftKeyLabel = 0;
          }
        } else if (Input.pressed((byte) 2, true)) {
          if (aboutPage > 0) {
            aboutLineCount = Gfx.wrapText(aboutPages[--aboutPage], lineCounts, 120, 1, -1);
            aboutTextTop = pageBoxTop + (pageBoxHeight - (aboutLineCount * (Gfx.metrics[1] + 1) - 1)) / 2;
          }
          Input.leftSoftKeyLabel = 4;
        }
        break;
      case 12:
        // Choosing the right-hand answer (dialogChoice true) quits. The other answer returns to
        // state 3.
        if (dialogConfirmed) {
          if (dialogChoice) {
            GameState.exitRequested = true;
          } else {
            GameState.setState(3);
          }
        }
        break;
      case 13:
        // Choosing the right-hand answer opens the more-games URL; the dialog stays until another
        // state is set.
        if (dialogConfirmed) {
          if (dialogChoice) {
            GameState.openLink(GameState.moreGamesUrl);
          } else {
            GameState.setState(3);
          }
        }
        break;
      case 14:
        // Key 16 blanks the current letter. Otherwise nameScroll counts the ticks key 0 (positive)
        // or key 1 (negative) has been held, and drops to 0 when neither is held.
        if (nameEditing) {
          if (Input.pressed((byte) 16, true)) {
            nameChars[nameCursor] = 0;
          } else {
            // nameScroll keeps its value on a tick when key 16 is pressed.
            nameScroll = Input.pressed((byte) 0, false) ? nameScroll + 1
                : Input.pressed((byte) 1, false) ? nameScroll - 1 : 0;
          }
          // A single press steps once; holding repeats every third tick
          if (nameScroll == 1 || nameScroll > 10 && GameState.tick % 3 == 0) {
            // A single press steps once. After 10 held ticks the letter steps again every third
            // tick. Key 0 steps backward with wrap-around, so 0 becomes 29.
            nameChars[nameCursor] = (byte) ((nameChars[nameCursor] + letters.length - 1) % letters.length);
          } else if (nameScroll == -1 || nameScroll < -10 && GameState.tick % 3 == 0) {
            nameChars[nameCursor] = (byte) ((nameChars[nameCursor] + 1) % letters.length);
          }
          // The left soft key shows label 1 only while at least one letter is not blank. An
          // all-blank name reverts it to 4 before a profile exists, or 0 after.
          int k;
          for (k = 0; k < 9; k++) {
            if (nameChars[k] != 0) {
              Input.leftSoftKeyLabel = 1;
              break;
            }
          }
          if (k == 9 && Input.leftSoftKeyLabel == 1) {
            Input.leftSoftKeyLabel = !profileCreated ? (byte) 4 : (byte) 0;
          }
        }
        else {
          // Keys 0 and 1 both switch between row 0 (rider and name) and row 2 (confirm); row 1 is
          // never selected.
          if (Input.pressed((byte) 0, true)) {
            if (profileRow == 0) {
              profileRow = 2;
            }
            else if (profileRow == 2) {
              profileRow = 0;
            }
          }
          else if (Input.pressed((byte) 1, true)) {
            if (profileRow == 0) {
              profileRow = 2;
            }
            else if (profileRow == 2) {
              profileRow = 0;
            }
          }
          int riderChanged = 0;
          if (profileRow == 0) {
            if (Input.pressed((byte) 3, true)) {
              riderChanged = 1;
              // (2 + 1) % 2 + 2 = 3 and (3 + 1) % 2 + 2 = 2, so both directions simply swap the
              // two riders.
              characterIndex = (characterIndex + 1) % 2 + 2;
              playerName = names[characterIndex];
              costumeIndex = 0;
            }
            else if (Input.pressed((byte) 2, true)) {
              riderChanged = 1;
              characterIndex = (characterIndex + 2 - 1) % 2 + 2;
              playerName = names[characterIndex];
              costumeIndex = 0;
            }
          }
          // Costume was just reset to 0, so only the plain rider sprite is reloaded.
          // GameState.loading is raised around the reload.
          if (riderChanged != 0) {
            GameState.loading = true;
            setupSprites();
            Gfx.loadSprite(11 + characterIndex);
            if (costumeIndex > 0) {
              Gfx.loadSpriteRecolored(11 + characterIndex, new byte[] {
                (byte) (2 + costumeIndex + (characterIndex << 2))
              });
            }
            Gfx.flush();
            GameState.loading = false;
          }
        }
        break;
      case 5:
      case 6:
      case 7:
        // In mode 0, confirming loads the mountain's map sprite and opens mode 1 at point 0 of
        // side 0. The panel and title slide away and the map slides in from x 128.
        if (cardMode == 0 && (Input.pressed((byte) 5, true) || Input.pressed((byte) 4, true))) {
          // cardLock is set only for the duration of the sprite load, and handleInput skips
          // mountain changes while it is set.
          cardLock = true;
          setupSprites();
          Gfx.loadSprite(50 + mountainIndex);
          Gfx.flush();
          cardMode = 1;
          cardTimer = 0;
          cardLock = false;
          cardSide = 0;
          cardIndex = 0;
          pathX = 128;
          pathY = 32;
          pathTargetX = cardPaths[mountainIndex][cardSide][cardIndex][0];
          pathTargetY = cardPaths[mountainIndex][cardSide][cardIndex][1];
          trackTargetY = trackBaseY;
          if (GameState.state == 6) {
            setScroll(
                GameState.strings[224] + RaceTrack.stageBestScores[mountainIndex][cardSide]);
          }
          if (GameState.state == 7) {
            setScroll((RaceTrack.bestPlaces[mountainIndex * 2 + cardSide] == 0
                    ? GameState.strings[228] + " -"
                    : GameState.strings[228] + RaceTrack.bestPlaces[mountainIndex * 2 + cardSide]));
          }
          panelTargetY = 72;
          titleTargetX = titleOffscreenX;
          gridTargetX = 0;
          gridX = 128;
        }
        // With the cheat on, key 7 in career unlocks the next mountain and plays its story. Past
        // the third mountain the count is capped at 2 and the final story (state 22) plays
        // instead.
        if (hasCheated && GameState.state == 5 && Input.pressed((byte) 7, true)) {
          RaceTrack.unlockedCards++;
          if (RaceTrack.unlockedCards > 2) {
            RaceTrack.unlockedCards = 2;
            GameState.setState(22);
          } else {
            GameState.setState(21);
          }
        }
        break;
      case 16:
      case 17:
      case 18:
      case 19:
        scrollList();
        break;
      case 20:
      case 21:
      case 22:
        // Confirm turns to the next page, or starts closing the card after the last page.
        if (Input.pressed((byte) 5, true) || Input.pressed((byte) 4, true)) {
          if (cardPage + 1 >= storyTexts[storyIndex].length) {
            cardClosing = true;
          } else {
            cardPage++;
            layoutCard(storyIndex, false);
          }
        }
        // drawStoryCard shrinks cardHeight while closing. Once it reaches 0, the final story
        // returns to state 3 and the others go to career select.
        if (cardHeight <= 0) {
          if (GameState.state == 22) {
            GameState.setState(3);
          } else {
            GameState.setState(5);
          }
        }
        break;
      case 27:
        // A connection status of 203 jumps to the error screen.
        if (HighScores.connectionStatus == 203) {
          Input.leftSoftKeyLabel = 1;
          GameState.setState(32);
        }
        // Success needs both values at or below 0 and a result of exactly 0, which leads to the
        // table (state 28). A negative result keeps waiting. A positive result, a result of 203 or
        // a positive connection status shows the error message.
        if (HighScores.scoreResult != 203 && HighScores.connectionStatus <= 0 && HighScores.scoreResult <= 0) {
          if (HighScores.scoreResult == 0) {
            GameState.setState(28);
          }
        } else {
          messageIndex = 221;
          messageHintIndex = 219;
          GameState.setState(32);
        }
        // Once GameState.tick passes 900 the error message is shown even if no result has arrived.
        if (GameState.tick > 900) {
          messageIndex = 221;
          messageHintIndex = 219;
          GameState.setState(32);
        }
        break;
      case 30:
        if (HighScores.connectionStatus == 203) {
          Input.leftSoftKeyLabel = 1;
          GameState.setState(32);
        }
        if (HighScores.sendResult != 203 && HighScores.connectionStatus <= 0 && HighScores.sendResult <= 0) {
          if (HighScores.sendResult == 0) {
            messageIndex = 215;
            messageHintIndex = 219;
            GameState.setState(31);
          }
        } else {
          messageIndex = 221;
          messageHintIndex = 219;
          GameState.setState(32);
        }
        if (GameState.tick > 900) {
          messageIndex = 221;
          messageHintIndex = 219;
          GameState.setState(32);
        }
        break;
      case 31:
      case 32:
        // The message stays up while GameState.tick is 160 or less and no code is pending.
        if (GameState.tick <= 160 && HighScores.pendingCode == -1) {
          break;
        }
        // Releases the exchange before leaving for state 25, so the next score request starts
        // fresh.
        scoreExchange.release();
        scoreExchange = null;
        System.gc();
        GameState.setState(25);
        HighScores.pendingCode = -1;
        break;
      case 99:
        // Flushes the graphics loaded during the transit frame, then moves on to the stored
        // target.
        Gfx.flush();
        GameState.setState(returnState);
        break;
      default:
        break;
    }
    stateFrames++;
    // Sound comes back one tick before the countdown ends, so that the playMusic call at 0 is
    // heard.
    if (delayTicks > 0) {
      delayTicks--;
      if (delayTicks == 1) {
        Audio.soundOn = true;
      }
      if (delayTicks == 0) {
        playMusic(GameState.state);
      }
    }
  }

  /**
   * Draws the current state. Most screens draw the background, then shapes, then their own
   * content, and the ticker last.
   */
  public static void render(Graphics graphics) {
    switch (GameState.state) {
      case 0:
        // Fills the screen with the current splash's palette colour and centres its image.
        if (splashIndex < splashCount) {
          if (splashIndex <= splashCount - 1) {
            graphics.setColor(palette[splashIndex]);
            graphics.fillRect(0, 0, 128, 128);
          } else {
            drawBackground(graphics);
            drawShapes(graphics);
            drawScreenOverlay(graphics);
          }
          Gfx.drawSprite(splashIds[splashIndex],
              64 - splashHalfWidth,
              64 - splashHalfHeight, 0, 0);
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 8:
      case 9:
      case 15:
        drawBackground(graphics);
        drawShapes(graphics);
        drawScreenOverlay(graphics);
        break;
      case 10:
        drawBackground(graphics);
        drawShapes(graphics);
        // While the cheat is on, the help pages are replaced by a fixed notice.
        if (!hasCheated) {
          if (stateFrames >= 6) {
            Gfx.drawTextBlock(graphics, helpPages[pageIndex], lineCounts,
                64,
                helpTextTop, 120, 1, -1, lineSpacing, Graphics.VCENTER | Graphics.HCENTER, false);
          }
          Gfx.drawText(graphics, 0,
              (pageIndex + 1) + "/" + helpPages.length,
              64, 128, -1, Graphics.BASELINE | Graphics.HCENTER, -1);
          // The page arrows are drawn on 8 of every 10 frames, which makes them blink.
          if (GameState.frameCounter % 10 < 8) {
            Gfx.drawSprite(14, 48, 127 - Gfx.frameMetrics[14][6], 0, 0);
            Gfx.drawSprite(15, 80, 127 - Gfx.frameMetrics[14][6], 0, 0);
          }
        } else {
          Gfx.drawText(graphics, 1, "CHEAT ON!!!",
              64,
              64 - Gfx.metrics[1], -1, Graphics.VCENTER | Graphics.HCENTER, -1);
          Gfx.drawText(graphics, 1, "-Skip mountain: # in career mode",
              64,
              64, -1, Graphics.VCENTER | Graphics.HCENTER, -1);
          Gfx.drawText(graphics, 1, "-All tricks and costumes unlocked",
              64,
              64 + Gfx.metrics[1], -1, Graphics.VCENTER | Graphics.HCENTER, -1);
        }
        break;
      case 11:
        drawBackground(graphics);
        drawShapes(graphics);
        Gfx.drawText(graphics, 0,
            (aboutPage + 1) + "/" + aboutPages.length,
            64, 128, -1, Graphics.BASELINE | Graphics.HCENTER, -1);
        if (GameState.frameCounter % 10 < 8) {
          Gfx.drawSprite(14, 48, 127 - Gfx.frameMetrics[14][6], 0, 0);
          Gfx.drawSprite(15, 80, 127 - Gfx.frameMetrics[14][6], 0, 0);
        }
        // Text waits for 6 frames so the box shapes appear first.
        if (stateFrames >= 6) {
          Gfx.drawTextBlock(graphics, aboutPages[aboutPage], lineCounts,
              64,
              aboutTextTop, 120, 1, -1, Gfx.metrics[1] + 1, Graphics.TOP | Graphics.HCENTER, false);
        }
        break;
      case 12:
      case 13:
        drawBackground(graphics);
        drawShapes(graphics);
        drawDialog(graphics);
        break;
      case 14:
        drawBackground(graphics);
        drawShapes(graphics);
        if (stateFrames > shapeCount) {
          Gfx.drawSprite(28 + characterIndex, 32, 72, 0, 3);
        }
        // The editor is a black band four lines tall with a 3-pixel strip in the background colour
        // below it. Nine letter columns sit 11 pixels apart, each underlined with the width of
        // 'W'.
        if (nameEditing) {
          graphics.setColor(0);
          graphics.fillRect(0, 64 - Gfx.metrics[0] * 2, 128,
              Gfx.metrics[0] * 4);
          applyBgColor();
          graphics.fillRect(0, 64 + Gfx.metrics[0] * 2, 128, 3);
          // The up and down arrows above and below the cursor column are hidden on one frame in
          // six.
          if (GameState.frameCounter % 6 != 1) {
            Gfx.drawSprite(16, 20 + 11 * nameCursor,
                64 - listOffsetY, 0, 0);
          }
          if (GameState.frameCounter % 6 != 1) {
            Gfx.drawSprite(17, 20 + 11 * nameCursor,
                64 + listOffsetY, 0, 0);
          }
          graphics.setColor(0xffffff);
          int charWidth = Gfx.textWidth(0, "W", 0);
          for (int i = 0; i < 9; i++) {
            Gfx.drawText(graphics, 0,
                String.valueOf(letters[nameChars[i]]), 21 + 11 * i,
                64, 0, Graphics.VCENTER | Graphics.HCENTER, -1);
            graphics.fillRect(21 + 11 * i - charWidth / 2,
                64 + Gfx.metrics[0] / 2 + 1, charWidth, 1);
          }
        } else {
          // Profile rows start three lines above the stored menu position. The name row uses two
          // lines, and the confirm row is two lines further down.
          short menuX = menuPositions[14][0];
          int menuY = menuPositions[14][1] - Gfx.metrics[0] * 3;
          String nameText = "";
          if (stateFrames > shapeCount) {
            int rowY = menuY + Gfx.metrics[0] * 1;
            if (profileRow == 0) {
              nameText = playerName;
            }
            Gfx.drawText(graphics, 1,
                GameState.strings[147],
                menuX, rowY - 3, 0, Graphics.BASELINE | Graphics.LEFT | (profileRow == 0 ? 256 : 0), -1);
            Gfx.drawText(graphics, 1, playerName,
                menuX, rowY + 3, 0, Graphics.TOP | Graphics.LEFT | (profileRow == 0 ? 256 : 0), -1);
            rowY += Gfx.metrics[0] * 2;
            Gfx.drawText(graphics, 1,
                profileCreated ? GameState.strings[148] : GameState.strings[149],
                menuX, rowY, 0, Graphics.VCENTER | Graphics.LEFT | (profileRow == 2 ? 256 : 0), -1);
            // The side arrows mark the name row. Their y is computed from profileRow - 1, so row 0
            // sits two lines above the stored position.
            if (profileRow != 2 && (GameState.frameCounter & 7) <= 2) {
              Gfx.drawSprite(14,
                  menuX - 4,
                  menuPositions[14][1] + Gfx.fontHeights[0] / 2 + Gfx.metrics[0] * 2 * (profileRow - 1), 0, 0);
              Gfx.drawSprite(15,
                  menuX + 4 + Gfx.textWidth(1, nameText, 0),
                  menuPositions[14][1] + Gfx.fontHeights[0] / 2 + Gfx.metrics[0] * 2 * (profileRow - 1), 0, 0);
            }
          }
          // The left soft key is set here each frame: 4 or 1 on the confirm row, depending on
          // whether a profile exists, and 0 on the name row.
          if (profileRow == 2) {
            Input.leftSoftKeyLabel = !profileCreated ? (byte) 4 : (byte) 1;
          } else {
            Input.leftSoftKeyLabel = 0;
          }
          if (profileRow == 0) {
            Gfx.drawText(graphics, 1,
                GameState.strings[163],
                1, 126, 0, Graphics.BASELINE | Graphics.LEFT | (GameState.frameCounter % 4 < 2 ? 0 : 256), -1);
          }
        }
        break;
      case 16:
      case 17:
      case 18:
      case 19:
        drawBackground(graphics);
        drawShapes(graphics);
        if (stateFrames >= 6) {
          drawList(graphics);
        }
        if (GameState.state == 19) {
          graphics.setColor(0);
          graphics.fillRect(0, 128 - Gfx.metrics[1], 128, Gfx.metrics[1]);
          // The unlocked percentage assumes five unlockable tricks. For example, 3 gives 60.
          Gfx.drawText(graphics, 1,
              (RaceTrack.unlockedTricks * 100 / 5) + GameState.strings[106],
              64, 128, -1, 256 | Graphics.BASELINE | Graphics.HCENTER, -1);
        }
        break;
      case 20:
      case 21:
      case 22:
        drawBackground(graphics);
        drawShapes(graphics);
        drawStoryCard(graphics);
        break;
      case 5:
      case 6:
      case 7:
        drawBackground(graphics);
        boolean moving;
        // The name moves half the gap plus one pixel toward its target each frame. For example, 96
        // goes through 72, 60, 54, 51 and then 50, with no overshoot.
        if (mountainNameY < mountainNameTargetY[cardMode]) {
          mountainNameY += (mountainNameTargetY[cardMode] - mountainNameY) / 2 + 1;
          moving = true;
        } else if (mountainNameY > mountainNameTargetY[cardMode]) {
          mountainNameY += (mountainNameTargetY[cardMode] - mountainNameY) / 2 - 1;
          moving = true;
        } else {
          moving = false;
        }
        scrolling = moving;
        // Panel and title move half the gap per frame. The track repeats this once per simulation
        // step.
        if (panelY != panelTargetY) {
          panelY = (panelY + panelTargetY) / 2;
        }
        if (titleX != titleTargetX) {
          titleX = (titleX + titleTargetX) / 2;
        }
        for (int i = 0; i < GameState.stepsPerFrame; i++) {
          if (trackY != trackTargetY) {
            trackY = (trackTargetY + trackY) / 2;
          }
        }
        if (gridX != gridTargetX) {
          gridX = (gridX + gridTargetX) / 2;
        }
        // The map animates while it is open or while the name is still moving, so it can slide out
        // after returning to mode 0.
        if (cardMode >= 1 || scrolling) {
          for (int i = 0; i < GameState.stepsPerFrame; i++) {
            if (pathX != pathTargetX) {
              pathX += (pathTargetX - pathX) * 1 / 4;
            }
            if (pathY != pathTargetY) {
              pathY += (pathTargetY - pathY) * 1 / 4;
            }
            // Snapping is needed because a quarter of a gap under 4 rounds to 0, which would leave
            // the marker short of its target.
            if (Math.abs(pathX - pathTargetX) <= 4 && Math.abs(pathY - pathTargetY) <= 4) {
              pathX = pathTargetX;
              pathY = pathTargetY;
            }
          }
          drawCardGrid(graphics);
        }
        // The mountain sprite and names appear only after GameState.tick passes 3.
        if (GameState.tick > 3) {
          Gfx.drawSprite(22 + mountainIndex,
              titleX, 64, 0, 0);
          Gfx.drawText(graphics, 0,
              GameState.strings[(6 + mountainIndex)],
              64, mountainNameY, -1, Graphics.VCENTER | Graphics.HCENTER, -1);
          Gfx.drawText(graphics, 1,
              GameState.strings[201] + " " + ((mountainIndex) + 1),
              64, mountainNameY - oneLine, -1, Graphics.VCENTER | Graphics.HCENTER, -1);
          // Career draws an extra badge on the mountain sprite when its bonus flag is 1.
          if (RaceTrack.bonusFlags[mountainIndex] == 1 && GameState.state == 5) {
            Gfx.drawSprite(444 + mountainIndex,
                titleX + (Gfx.frameMetrics[22][4] >> 1) + 2,
                64 - (Gfx.frameMetrics[22][4] >> 1) + 4, 0, 0);
          }
        }
        // The left and right arrows appear only when there is more than one mountain to cycle
        // through.
        if (cardMode == 0 && RaceTrack.unlockedCards > 0 && GameState.frameCounter % 6 >= 2) {
          Gfx.drawSprite(14, 32, mountainNameY, 0, 0);
          Gfx.drawSprite(15, 96, mountainNameY, 0, 0);
        }
        drawShapes(graphics);
        // The mode caption is drawn with cardTimer, which starts again from 0 on every mode
        // change.
        if (stateFrames >= 3) {
          Gfx.drawText(graphics, 1,
              GameState.strings[(172 + cardMode)],
              64, 4 + (Gfx.fontHeights[1] >> 2) + Gfx.metrics[0], -1, Graphics.TOP | Graphics.HCENTER, cardTimer);
        }
        // The stats box slides by halving its gap to the target and snaps once within 2 pixels.
        // scrolling stays true until it settles.
        if (cardMode >= 1) {
          boolean settling;
          if (Math.abs(cardScrollX - cardScrollTarget) > 2) {
            cardScrollX = (cardScrollTarget + cardScrollX) / 2;
            settling = true;
          } else {
            cardScrollX = cardScrollTarget;
            settling = false;
          }
          scrolling = settling;
          if (GameState.state == 5) {
            drawStats(graphics, cardScrollX, 42);
          }
        }
        // The ride prompt's two answers sit at x 42 and 85. panelSelected picks the one at 85,
        // which is the answer that starts the run in handleInput.
        if (cardMode == 3) {
          graphics.setColor(0);
          graphics.fillRect(0, ridePromptY - Gfx.metrics[0], 128, Gfx.metrics[0] * 2);
          Gfx.drawText(graphics, 0,
              GameState.strings[227],
              64, ridePromptY - (Gfx.fontHeights[1] >> 2), -1, Graphics.BASELINE | Graphics.HCENTER, -1);
          Gfx.drawText(graphics, 0,
              GameState.strings[43],
              42, ridePromptY + (Gfx.fontHeights[1] >> 2), -1, Graphics.TOP | Graphics.HCENTER, -1);
          Gfx.drawText(graphics, 0,
              GameState.strings[42],
              85, ridePromptY + (Gfx.fontHeights[1] >> 2), -1, Graphics.TOP | Graphics.HCENTER, -1);
          int arrowX = panelSelected ? 85 : 42;
          if (GameState.frameCounter % 6 >= 2) {
            Gfx.drawSprite(14, arrowX - 16,
                ridePromptY + (Gfx.fontHeights[0] >> 1) + (Gfx.fontHeights[1] >> 2), 0, 0);
            Gfx.drawSprite(15, arrowX + 16,
                ridePromptY + (Gfx.fontHeights[0] >> 1) + (Gfx.fontHeights[1] >> 2), 0, 0);
          }
        }
        // cardTimer advances by 2 on every rendered frame, whatever the mode.
        cardTimer += 2;
        // The ticker is hidden while picking a mountain, except in career.
        if (cardMode == 0 && GameState.state != 5) {
          break;
        }
        drawScroll(graphics);
        break;
      case 26:
      case 29:
        drawBackground(graphics);
        drawShapes(graphics);
        drawDialog(graphics);
        drawScroll(graphics);
        break;
      case 27:
      case 30:
        drawBackground(graphics);
        drawShapes(graphics);
        // A connection status of -1 shows string 218. Otherwise the wording depends on whether
        // scores are being sent (30) or fetched (27).
        int textIndex;
        if (HighScores.connectionStatus == -1) {
          textIndex = 218;
        } else if (GameState.state == 30) {
          textIndex = 214;
        } else {
          textIndex = 213;
        }
        Gfx.drawText(graphics, 0,
            GameState.strings[textIndex], 64, 63, 0, Graphics.BASELINE | Graphics.HCENTER, -1);
        if (GameState.tick % 20 < 12) {
          Gfx.drawText(graphics, 1,
              GameState.strings[220], 64, 65, 0, Graphics.TOP | Graphics.HCENTER, -1);
        }
        drawScroll(graphics);
        break;
      case 25:
        drawBackground(graphics);
        drawShapes(graphics);
        drawScreenOverlay(graphics);
        drawScroll(graphics);
        break;
      case 28:
        drawBackground(graphics);
        drawShapes(graphics);
        // A row is highlighted when both its name and its score match the player's, so the
        // flashing marks the player's own entry.
        String totalText = "" + totalScore();
        for (int i = 0; i < 10; i++) {
          int isMine = 0;
          String rowName = HighScores.scoreRows[i][1];
          String rowScore = HighScores.scoreRows[i][2];
          if (rowName.equals(playerName) && rowScore.equals(totalText)) {
            isMine = 1;
          }
          Gfx.drawText(graphics, 0,
              HighScores.scoreRows[i][0], 14, (i + 3) * Gfx.metrics[0], 0, Graphics.VCENTER | Graphics.RIGHT, -1);
          Gfx.drawText(graphics, 1,
              " " + rowName,
              14, (i + 3) * Gfx.metrics[0], 0, Graphics.VCENTER | Graphics.LEFT | (isMine != 0 && GameState.frameCounter % 4 < 2 ? 256 : 0), -1);
          Gfx.drawText(graphics, 0,
              rowScore, 120, (i + 3) * Gfx.metrics[0], 0, Graphics.VCENTER | Graphics.RIGHT, -1);
          // Rows start at three lines down. The loop stops once the next row would no longer fit
          // above the bottom edge.
          if ((i + 5) * Gfx.metrics[0] > 128) {
            break;
          }
        }
        drawScroll(graphics);
        break;
      case 31:
      case 32:
        drawBackground(graphics);
        drawShapes(graphics);
        if (GameState.tick % 10 < 6) {
          Gfx.drawText(graphics, 0,
              GameState.strings[messageIndex],
              64, 62, 0, Graphics.BASELINE | Graphics.HCENTER, -1);
        }
        Gfx.drawText(graphics, 1,
            GameState.strings[messageHintIndex], 64, 66, 0, Graphics.TOP | Graphics.HCENTER, -1);
        drawScroll(graphics);
        break;
      case 99:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        break;
    }
  }

  /**
   * Runs an 81-frame cycle. When the counter passes 80 the next colour pair is loaded and the
   * counter returns to 0, and frames 0 to 79 interpolate. At exactly 80 the colour holds its last
   * value.
   */
  public static void updateBackground() {
    bgCounter++;
    if (bgCounter > 80) {
      bgFromR = bgColors[bgIndex][0];
      bgFromG = bgColors[bgIndex][1];
      bgFromB = bgColors[bgIndex][2];
      bgIndex++;
      if (bgIndex >= bgColors.length) {
        bgIndex = 0;
      }
      bgToR = bgColors[bgIndex][0];
      bgToG = bgColors[bgIndex][1];
      bgToB = bgColors[bgIndex][2];
      bgCounter = 0;
    } else if (bgCounter < 80) {
      // Example fading from {0, 80, 150} to {40, 40, 150} at counter 40: R = 0 + 40 * 40 / 80 =
      // 20, G = 80 - 40 * 40 / 80 = 60, and B stays 150.
      bgR = (short) (bgFromR + (bgToR - bgFromR) * bgCounter / 80);
      bgG = (short) (bgFromG + (bgToG - bgFromG) * bgCounter / 80);
      bgB = (short) (bgFromB + (bgToB - bgFromB) * bgCounter / 80);
    }
  }

  /**
   * Used for shadows and strips that contrast with the stripes.
   */
  public static void applyBgColor() {
    // Inverts each component from 205, with B placed in the red byte and R in the blue byte, at
    // half alpha. bgR 0, bgG 80 and bgB 150 give 0x80377DCD.
    bgColor = 0x80000000 | (205 - bgB) << 16 | (205 - bgG) << 8 | (205 - bgR);
    Gfx.renderer.setARGBColor(bgColor);
  }

  /**
   * Advances the colour fade, paints the stripes, then spawns and moves snow. It is called once
   * per frame by render.
   */
  private static void drawBackground(Graphics graphics) {
    updateBackground();
    // Each stripe is 128 / stripeCount + 1 pixels tall, so the bands overrun the bottom edge
    // instead of leaving a gap: 20 stripes of 7 pixels cover 140, and 5 stripes of 26 cover 130.
    for (int i = 0; i < stripeCount; i++) {
      graphics.setColor(bgR + i * stripeStep,
          bgG + i * stripeStep, bgB + i * stripeStep);
      graphics.fillRect(0, i * (128 / stripeCount + 1),
          128, 128 / stripeCount + 1);
    }
    // Every snowGap frames one flake is placed in the first free slot, 12 pixels above the top
    // edge. When all eight slots are busy the spawn is skipped.
    snowTimer++;
    if (snowTimer > snowGap) {
      for (int i = 0; i < snowFlakes.length; i++) {
        if (snowFlakes[i][0] == 0) {
          snowFlakes[i][0] = Math.abs(random.nextInt() % 128);
          snowFlakes[i][1] = -12;
          break;
        }
      }
      snowTimer = 0;
    }
    // Flakes are not moved or drawn on the splash state. Each falls 2 pixels per frame and its
    // slot is freed once it passes y 128.
    if (GameState.state > 0) {
      for (int i = 0; i < snowFlakes.length; i++) {
        if (snowFlakes[i][0] != 0) {
          snowFlakes[i][1] += 2;
          Gfx.drawSprite(18 + i % 2, snowFlakes[i][0], snowFlakes[i][1], 0, 0);
          if (snowFlakes[i][1] > 128) {
            snowFlakes[i][0] = 0;
          }
        }
      }
    }
  }

  /**
   * Draws the current shape set in two passes: all shadows in the background colour, offset 3
   * pixels down, then the shapes in their own colours. It then draws the state title.
   */
  private static void drawShapes(Graphics graphics) {
    if (shapeSets[shapeSet] != null) {
      // Shadows first, then the shapes; each record is type/color/shadow, xs, ys
      for (int i = 0; i < shapeSets[shapeSet].length; i += 3) {
        // Only shapes whose header has a shadow flag of 1 get a shadow, and each one appears on
        // the same frame as its shape.
        if (stateFrames > i / 3 && shapeSets[shapeSet][i][2] == 1) {
          applyBgColor();
          if (shapeSets[shapeSet][i][0] == 0) {
            graphics.fillRoundRect(shapeSets[shapeSet][i + 1][0],
                shapeSets[shapeSet][i + 2][0] + 3,
                shapeSets[shapeSet][i + 1][1],
                shapeSets[shapeSet][i + 2][1],
                shapeSets[shapeSet][i + 2][0], shapeSets[shapeSet][i + 2][1]);
          } else if (shapeSets[shapeSet][i][0] == 1) {
            // A rectangle's shadow is a 3-pixel strip just under its bottom edge, not a full
            // offset copy.
            graphics.fillRect(shapeSets[shapeSet][i + 1][0],
                shapeSets[shapeSet][i + 2][0] + shapeSets[shapeSet][i + 2][1],
                shapeSets[shapeSet][i + 1][1], 3);
          } else if (shapeSets[shapeSet][i][0] == 2) {
            Gfx.fillTriangle(graphics,
                shapeSets[shapeSet][i + 1][0],
                shapeSets[shapeSet][i + 2][0] + 3,
                shapeSets[shapeSet][i + 1][1],
                shapeSets[shapeSet][i + 2][1] + 3,
                shapeSets[shapeSet][i + 1][2],
                shapeSets[shapeSet][i + 2][2] + 3);
          }
        }
      }
      // The second pass draws shapes in table order, so later records cover earlier ones and their
      // shadows.
      for (int i = 0; i < shapeSets[shapeSet].length; i += 3) {
        if (stateFrames > i / 3) {
          graphics.setColor(shapeSets[shapeSet][i][1]);
          if (shapeSets[shapeSet][i][0] == 1) {
            graphics.fillRect(shapeSets[shapeSet][i + 1][0],
                shapeSets[shapeSet][i + 2][0],
                shapeSets[shapeSet][i + 1][1],
                shapeSets[shapeSet][i + 2][1]);
          } else if (shapeSets[shapeSet][i][0] == 2) {
            Gfx.fillTriangle(graphics,
                shapeSets[shapeSet][i + 1][0],
                shapeSets[shapeSet][i + 2][0],
                shapeSets[shapeSet][i + 1][1],
                shapeSets[shapeSet][i + 2][1],
                shapeSets[shapeSet][i + 1][2],
                shapeSets[shapeSet][i + 2][2]);
          } else if (shapeSets[shapeSet][i][0] == 0) {
            graphics.fillRoundRect(shapeSets[shapeSet][i + 1][0],
                shapeSets[shapeSet][i + 2][0],
                shapeSets[shapeSet][i + 1][1],
                shapeSets[shapeSet][i + 2][1],
                shapeSets[shapeSet][i + 2][0],
                shapeSets[shapeSet][i + 2][1]);
          }
        }
      }
    }
    int font;
    String label;
    int labelX;
    int labelY;
    int labelRaise;
    // The title waits for 9 frames. States 5, 6 and 7 raise it by half a font height; other states
    // use a fixed raise, which differs for state 15.
    if (GameState.state == 15) {
      if (titleIds[GameState.state] == -1 || stateFrames < 9) {
        return;
      }
      if (GameState.state != 5
          && GameState.state != 7
          && GameState.state != 6) {
        font = 0;
        label = GameState.strings[titleIds[GameState.state]].toUpperCase();
        labelX = 64;
        labelY = baseY + (rowHeight >> 1) - 4;
        labelRaise = 9;
      } else {
        font = 0;
        label = GameState.strings[titleIds[GameState.state]].toUpperCase();
        labelX = 64;
        labelY = baseY + (rowHeight >> 1) - 4;
        labelRaise = Gfx.fontHeights[1] >> 1;
      }
    } else {
      if (titleIds[GameState.state] == -1 || stateFrames < 9) {
        return;
      }
      if (GameState.state != 5
          && GameState.state != 7
          && GameState.state != 6) {
        font = 0;
        label = GameState.strings[titleIds[GameState.state]].toUpperCase();
        labelX = 64;
        labelY = baseY + (rowHeight >> 1);
        labelRaise = 4;
      } else {
        font = 0;
        label = GameState.strings[titleIds[GameState.state]].toUpperCase();
        labelX = 64;
        labelY = baseY + (rowHeight >> 1) - 4;
        labelRaise = Gfx.fontHeights[1] >> 1;
      }
    }
    Gfx.drawText(graphics, font, label, labelX, labelY - labelRaise, -1, Graphics.VCENTER | Graphics.HCENTER, -1);
  }

  /**
   * The menu is painted only after every shape of the set has been revealed, and never in a state
   * without shapes.
   */
  private static void drawScreenOverlay(Graphics graphics) {
    if (shapeSets[shapeSet] != null && stateFrames > shapeCount) {
      Menu.paint(graphics);
    }
  }

  /**
   * Handles keys only after the backdrop is complete and no course-select animation is running.
   * The back-key table is checked first.
   */
  public static void handleInput() {
    if (stateFrames > shapeCount && !scrolling) {
      // Any state with a nextStateMap entry leaves on key 6 before its own case runs.
      if (nextStateMap[GameState.state] != -1 && Input.pressed((byte) 6, true)) {
        GameState.setState(nextStateMap[GameState.state]);
        return;
      }
      switch (GameState.state) {
        case 1:
          Menu.update();
          if (Menu.chosen) {
            languageIndex = Menu.chosenIndex;
            Overlay.loadTexts((byte) 1);
            GameState.setState(2);
            Overlay.store(2);
          }
          break;
        case 2:
          Menu.update();
          Menu.update();
          if (Menu.chosen) {
            // The first item turns sound off and any other item turns it on. The pick then moves
            // on unless its target is -1.
            Audio.soundOn = Menu.chosenIndex != 0;
            if (menuTargets[Menu.chosenIndex] != -1) {
              GameState.setState(menuTargets[Menu.chosenIndex]);
            }
          }
          break;
        case 3:
          Menu.update();
          if (Menu.chosen && menuTargets[Menu.chosenIndex] != -1) {
            GameState.setState(menuTargets[Menu.chosenIndex]);
          }
          break;
        case 4:
          Menu.update();
          if (Menu.chosen && menuTargets[Menu.chosenIndex] != -1) {
            // Starting career sends a first-time player to profile creation (state 14) instead.
            if (menuTargets[Menu.chosenIndex] == 5) {
              GameState.setState(careerStarted || profileCreated ? 5 : 14);
            } else {
              GameState.setState(menuTargets[Menu.chosenIndex]);
            }
          }
          break;
        case 5:
        case 6:
        case 7:
          // Key 6 backs out one course-select step: mode 0 leaves for state 3, mode 1 slides the
          // map out and the panel back in, and modes 2 and 3 return to the map.
          if (Input.pressed((byte) 6, true)) {
            switch (cardMode) {
              case 0:
                GameState.setState(3);
                break;
              case 1:
                cardMode = 0;
                cardTimer = 0;
                panelTargetY = panelBaseY;
                titleTargetX = 64;
                trackTargetY = trackBase;
                gridX = 0;
                gridTargetX = -128;
                break;
              case 2:
                cardMode = 1;
                cardTimer = 0;
                if (GameState.state == 6) {
                  setScroll(
                      GameState.strings[224] + RaceTrack.stageBestScores[mountainIndex][cardSide]);
                }
                if (GameState.state == 7) {
                  setScroll(RaceTrack.bestPlaces[mountainIndex * 2 + cardSide] == 0
                      ? GameState.strings[228] + " -"
                      : GameState.strings[228] + RaceTrack.bestPlaces[mountainIndex * 2 + cardSide]);
                }
                cardScrollTarget = 128;
                break;
              case 3:
                cardMode = 1;
                cardTimer = 0;
                panelSelected = true;
                if (GameState.state == 6) {
                  setScroll(
                      GameState.strings[224] + RaceTrack.stageBestScores[mountainIndex][cardSide]);
                }
                if (GameState.state == 7) {
                  if (RaceTrack.bestPlaces[mountainIndex * 2 + cardSide] == 0) {
                    setScroll(
                        GameState.strings[228] + " -");
                  } else {
                    setScroll(
                        GameState.strings[228]
                            + RaceTrack.bestPlaces[mountainIndex * 2 + cardSide]);
                  }
                }
                break;
              default:
                cardMode--;
                cardTimer = 0;
                break;
            }
          }
          if (cardMode == 0) {
            if (Input.pressed((byte) 2, true) && !cardLock) {
              // Cycles over unlockedCards + 1 mountains with wrap-around. With unlockedCards 1,
              // left from 0 gives (0 - 1 + 2) % 2 = 1.
              mountainIndex = (mountainIndex - 1 + (RaceTrack.unlockedCards + 1)) % (RaceTrack.unlockedCards + 1);
            } else if (Input.pressed((byte) 3, true) && !cardLock) {
              mountainIndex = (mountainIndex + 1 + (RaceTrack.unlockedCards + 1)) % (RaceTrack.unlockedCards + 1);
            } else if (Input.pressed((byte) 6, true)) {
              GameState.setState(4);
              return;
            }
          } else if (cardMode == 1) {
            // Left and right pick side 0 or 1, and the marker heads to the same point index on
            // that side. Modes 6 and 7 also refresh the ticker with that side's best score or best
            // place.
            if (Input.pressed((byte) 2, true)) {
              cardSide = 0;
              pathTargetX = cardPaths[mountainIndex][cardSide][cardIndex][0];
              pathTargetY = cardPaths[mountainIndex][cardSide][cardIndex][1];
              if (GameState.state == 6) {
                setScroll(
                    GameState.strings[224] + RaceTrack.stageBestScores[mountainIndex][cardSide]);
              }
              if (GameState.state == 7) {
                if (RaceTrack.bestPlaces[mountainIndex * 2 + cardSide] == 0) {
                  setScroll(
                      GameState.strings[228] + " -");
                } else {
                  setScroll(
                      GameState.strings[228] + RaceTrack.bestPlaces[mountainIndex * 2 + cardSide]);
                }
              }
            } else if (Input.pressed((byte) 3, true)) {
              cardSide = 1;
              pathTargetX = cardPaths[mountainIndex][cardSide][cardIndex][0];
              pathTargetY = cardPaths[mountainIndex][cardSide][cardIndex][1];
              if (GameState.state == 6) {
                setScroll(
                    GameState.strings[224] + RaceTrack.stageBestScores[mountainIndex][cardSide]);
              }
              if (GameState.state == 7) {
                if (RaceTrack.bestPlaces[mountainIndex * 2 + cardSide] == 0) {
                  setScroll(
                      GameState.strings[228] + " -");
                } else {
                  setScroll(
                      GameState.strings[228] + RaceTrack.bestPlaces[mountainIndex * 2 + cardSide]);
                }
              }
            } else if (Input.pressed((byte) 0, true)) {
              if (cardIndex > 0) {
                cardIndex--;
                pathTargetX = cardPaths[mountainIndex][cardSide][cardIndex][0];
                pathTargetY = cardPaths[mountainIndex][cardSide][cardIndex][1];
              }
            } else if (Input.pressed((byte) 1, true)) {
              // Down stops before the last point, which only ends the path line.
              if (cardIndex < cardPaths[mountainIndex][cardSide].length - 2) {
                cardIndex++;
                pathTargetX = cardPaths[mountainIndex][cardSide][cardIndex][0];
                pathTargetY = cardPaths[mountainIndex][cardSide][cardIndex][1];
              }
            } else if (Input.pressed((byte) 5, true)
                || Input.pressed((byte) 4, true)) {
              // Modes 6 and 7 go straight to the ride prompt. Career first slides in the stats box
              // from the right.
              if (GameState.state == 6 || GameState.state == 7) {
                cardMode = 3;
                cardScrollX = 0;
                cardScrollTarget = -128;
                panelSelected = true;
              } else {
                cardMode = 2;
                cardTimer = 0;
                cardScrollX = 128;
                cardScrollTarget = 0;
              }
            }
          } else if (cardMode == 2) {
            if (Input.pressed((byte) 5, true) || Input.pressed((byte) 4, true)) {
              cardMode = 3;
              cardScrollX = 0;
              cardScrollTarget = -128;
              panelSelected = true;
            }
          } else if (cardMode == 3) {
            if (Input.pressed((byte) 2, true) || Input.pressed((byte) 3, true)) {
              panelSelected = !panelSelected;
            } else if (Input.pressed((byte) 5, true) || Input.pressed((byte) 4, true)) {
              // Accepting the prompt sets the level as mountain * 2 + side and moves to state 117.
              // Declining returns to the map.
              if (panelSelected) {
                RaceTrack.currentLevel = mountainIndex * 2 + cardSide;
                GameState.setState(117);
                return;
              }
              cardMode = 1;
              cardTimer = 0;
            }
          }
          break;
        case 8:
          Menu.update();
          if (Menu.chosen) {
            // Items with target -1 clear Menu.chosen so the menu stays usable.
            if (menuItemTargets[GameState.state][Menu.chosenIndex] == -1) {
              Menu.chosen = false;
            } else {
              GameState.setState(menuItemTargets[GameState.state][Menu.chosenIndex]);
            }
          }
          break;
        case 9:
          Menu.update();
          if (Menu.chosen) {
            // The last item, wherever it lands after the optional vibration row, opens the
            // language menu (state 15).
            if (Menu.chosenIndex == menuCount - 1) {
              GameState.setState(15);
            }
          } else if (Menu.toggled) {
            // Turning sound on keeps it muted and starts a 10-tick countdown. updateState then
            // restores it and restarts the music. Turning vibration on gives a sample buzz.
            if (Menu.chosenIndex == 0) {
              Audio.soundOn = Menu.itemValues[0] != 0;
              if (Audio.soundOn) {
                delayTicks = 10;
                Audio.soundOn = false;
              }
              Audio.stopAll();
            } else if (Input.vibeAvailable && Menu.chosenIndex == 1) {
              Input.vibeOn = Menu.itemValues[1] == 0;
              if (Input.vibeOn) {
                Input.vibrate();
              }
            }
          }
          break;
        case 10:
          // Cheat code: the key sequence in cheatKeys entered on the help screen
          if (cheatEntryEnabled) {
            // Each tick, progress advances when the expected key of the sequence is reported and
            // drops back to 0 otherwise. Completing all 12 keys activates the cheat and starts the
            // count again.
            cheatProgress = (Input.pressed((byte) 0, false)
                && cheatKeys[cheatProgress] == 0)
                || (Input.pressed((byte) 1, false)
                && cheatKeys[cheatProgress] == 1)
                || (Input.pressed((byte) 2, false)
                && cheatKeys[cheatProgress] == 2)
                || (Input.pressed((byte) 3, false)
                && cheatKeys[cheatProgress] == 3) ? cheatProgress + 1 : 0;
            if (cheatProgress == cheatKeys.length) {
              activateCheat();
              cheatProgress = 0;
            }
          }
          break;
        case 12:
        case 13:
          handleDialogInput();
          break;
        case 14:
          if (nameEditing) {
            if (Input.pressed((byte) 5, true) || Input.pressed((byte) 4, true)) {
              // Rebuilds the name from the letter indices and trims it, so blank columns at either
              // end are dropped. Back (key 6) leaves the name unchanged.
              char[] typed = new char[9];
              for (int i = 0; i < 9; i++) {
                typed[i] = letters[nameChars[i]];
              }
              playerName = new String(typed).trim();
              nameEditing = false;
            } else if (Input.pressed((byte) 6, true)) {
              nameEditing = false;
            } else if (Input.pressed((byte) 2, true)) {
              nameCursor--;
              if (nameCursor < 0) {
                nameCursor = 8;
              }
            } else if (Input.pressed((byte) 3, true)) {
              nameCursor++;
              if (nameCursor > 8) {
                nameCursor = 0;
              }
            }
          } else if (Input.pressed((byte) 6, true)) {
            GameState.setState(3);
            Overlay.store(1);
          } else if (Input.pressed((byte) 4, true) || Input.pressed((byte) 5, true)) {
            if (profileRow == 0) {
              nameEditing = true;
              nameCursor = 0;
              Input.leftSoftKeyLabel = 0;
              Input.rightSoftKeyLabel = 2;
              // Map each character of the name back to its index in letters[]
              for (int i = 0; i < 9; i++) {
                // Positions past the end of the name are treated as blank.
                char ch = i < playerName.length() ? playerName.charAt(i) : ' ';
                // 'A' is 65, so A to Z map to 1 through 26. The checks below move '?', '!' and '-'
                // to 27, 28 and 29, and blank to 0, matching the static block.
                nameChars[i] = ch - 64;
                if (ch == '?') {
                  nameChars[i] = 27;
                }
                if (ch == '!') {
                  nameChars[i] = 28;
                }
                if (ch == '-') {
                  nameChars[i] = 29;
                }
                if (ch == ' ') {
                  nameChars[i] = 0;
                }
              }
            }
            // The first confirm plays the intro story (state 20); later ones return to state 3.
            // The flag is set after choosing the target, and the profile is saved either way.
            if (profileRow == 2) {
              GameState.setState(!profileCreated ? 20 : 3);
              profileCreated = true;
              Overlay.store(1);
            }
          }
          break;
        case 15:
          Menu.update();
          if (Menu.chosen) {
            languageIndex = Menu.chosenIndex;
            Overlay.loadTexts((byte) 1);
            GameState.setState(9);
          }
          break;
        case 25:
          Menu.update();
          if (Menu.chosen) {
            if (menuItemTargets[GameState.state][Menu.chosenIndex] != -1) {
              GameState.setState(menuItemTargets[GameState.state][Menu.chosenIndex]);
            } else {
              Menu.chosen = false;
            }
          }
          break;
        case 26:
          handleDialogInput();
          if (dialogConfirmed) {
            if (dialogChoice) {
              GameState.setState(27);
            } else {
              GameState.setState(nextStateMap[GameState.state]);
            }
          }
          break;
        case 29:
          handleDialogInput();
          if (dialogConfirmed) {
            if (dialogChoice) {
              GameState.setState(30);
            } else {
              GameState.setState(nextStateMap[GameState.state]);
            }
          }
          break;
      }
    }
  }

  /**
   * Resets the list and sets its box and fonts. Rows are added afterwards with addListRow.
   */
  public static void setupList(int left, int top, int width, int height, int labelFont, int valueFont) {
    listTopY = top;
    listLeft = left;
    listWidth = width;
    listHeight = height;
    listLabelFont = labelFont;
    listValueFont = valueFont;
    listCount = 0;
    listTopRow = 0;
    listRowHeight = Gfx.metrics[labelFont] + Gfx.metrics[valueFont];
    // For example, a height of 70 with a row of 22 pixels shows 3 rows.
    visibleRows = height / listRowHeight;
    listTopY = top;
    // The column arrays are allocated once with 15 slots and reused by every list screen.
    if (listLabels == null) {
      listLabels = new String[15];
    }
    if (listValues == null) {
      listValues = new String[15];
    }
  }

  /**
   * Appends at listCount, so the order of calls is the display order.
   */
  private static void addListRow(String label, String value) {
    listLabels[listCount] = label;
    listValues[listCount] = value;
    listCount++;
  }

  /**
   * Up and down move the top row by one. Moving past either end snaps back into 0 to listCount -
   * visibleRows; for example, 10 rows with 3 visible allow top rows 0 to 7.
   */
  public static void scrollList() {
    int target;
    if (Input.pressed((byte) 0, true)) {
      listTopRow--;
      if (listTopRow >= 0) {
        return;
      }
      target = 0;
    }
    else if (Input.pressed((byte) 1, true)) {
      listTopRow++;
      if (listTopRow < listCount - visibleRows) {
        return;
      }
      target = listCount - visibleRows;
    }
    else {
      return;
    }
    listTopRow = target;
  }

  public static void drawList(Graphics graphics) {
    int row = listTopRow;
    // Centres the visible rows inside the list box by splitting the unused height above and below.
    int offsetY = (listHeight - visibleRows * listRowHeight) / 2;
    int y = listTopY + offsetY;
    for (int i = 0; i < visibleRows; i++) {
      Gfx.drawText(graphics, listLabelFont,
          listLabels[row], listLeft, y, -1, Graphics.TOP | Graphics.LEFT, -1);
      // Each value is right-aligned under its label, one label-font line lower. Rows from index 5
      // on get style flag 256.
      Gfx.drawText(graphics, listValueFont,
          listValues[row], listLeft + listWidth, y + Gfx.metrics[listLabelFont], -1, Graphics.TOP | Graphics.RIGHT | (row >= 5 ? 256 : 0), -1);
      y += listRowHeight;
      row++;
    }
    // Up and down arrows appear only when rows are hidden in that direction, and blink on 4 of
    // every 6 frames.
    if (GameState.frameCounter % 6 >= 2) {
      if (listTopRow > 0) {
        Gfx.drawSprite(16, listLeft + listWidth / 2, listTopY, 0, 0);
      }
      if (listTopRow + visibleRows < listCount) {
        Gfx.drawSprite(17,
            listLeft + listWidth / 2,
            listTopY + listHeight - 3, 0, 0);
      }
    }
  }

  /**
   * Wraps the message, sizes the box and places the answer row. dialogConfirmed is cleared so the
   * caller can poll it each tick.
   */
  public static void setupDialog(
      int centerY, int messageId, int textFont, int answerFont, boolean yesLeft, boolean choice) {
    dialogFont = textFont;
    dialogAnswerFont = answerFont;
    dialogConfirmed = false;
    dialogChoice = choice;
    dialogYesLeft = yesLeft;
    oneShort[0] = (short) messageId;
    lineCounts[0] = 0;
    byte lines = Gfx.wrapText(oneShort, lineCounts, 120, textFont, -1);
    // Height is 16 of padding, the text lines, one answer line, and 16 more. For example, 2 lines
    // at 12 pixels with a 10-pixel answer gives 66; centred on 77 that puts the top at 44 and the
    // answers at 92.
    dialogHeight = 16 + Gfx.metrics[textFont] * lines + Gfx.metrics[answerFont] + 16;
    dialogTop = centerY - dialogHeight / 2;
    dialogTextY = dialogTop + dialogHeight - 8 - Gfx.metrics[dialogAnswerFont];
  }

  /**
   * Left and right flip dialogChoice, and confirm sets dialogConfirmed. The caller reads both and
   * picks the next state.
   */
  public static void handleDialogInput() {
    if (Input.pressed((byte) 2, true) || Input.pressed((byte) 3, true)) {
      dialogChoice = !dialogChoice;
    } else if (Input.pressed((byte) 4, true) || Input.pressed((byte) 5, true)) {
      dialogConfirmed = true;
    }
  }

  /**
   * Draws the panel, the wrapped message and two answers at x 32 and 96, with blinking arrows
   * around the selected one.
   */
  public static void drawDialog(Graphics graphics) {
    drawPanel(graphics, dialogTop, dialogHeight);
    Gfx.drawTextBlock(graphics, oneShort, lineCounts, 64,
        dialogTop + 8 + (Gfx.fontHeights[1] >> 2),
        120, dialogFont, -1, Gfx.metrics[dialogFont], Graphics.TOP | Graphics.HCENTER, false);
    // With dialogYesLeft false, as every call here passes, a dialogChoice of false selects the
    // left answer and true selects the right one, which shows string 42.
    boolean leftSel = (dialogYesLeft && dialogChoice) || (!dialogYesLeft && !dialogChoice);
    Gfx.drawText(graphics, dialogAnswerFont,
        GameState.strings[dialogYesLeft ? 42 : 43].toUpperCase(),
        32, dialogTextY + Gfx.fontHeights[dialogAnswerFont], -1, Graphics.VCENTER | Graphics.HCENTER | (leftSel ? 256 : 0), -1);
    boolean rightSel = !leftSel;
    Gfx.drawText(graphics, dialogAnswerFont,
        GameState.strings[!dialogYesLeft ? 42 : 43].toUpperCase(),
        96, dialogTextY + Gfx.fontHeights[dialogAnswerFont], -1, Graphics.VCENTER | Graphics.HCENTER | (rightSel ? 256 : 0), -1);
    if (GameState.frameCounter % 6 >= 2) {
      Gfx.drawSprite(14,
          32 + (rightSel ? 64 : 0) - 16,
          dialogTextY + Gfx.fontHeights[dialogAnswerFont], 0, 0);
      Gfx.drawSprite(15,
          32 + (rightSel ? 64 : 0) + 16,
          dialogTextY + Gfx.fontHeights[dialogAnswerFont], 0, 0);
    }
  }

  /**
   * First paints a shadow copy 3 pixels lower in the background colour, then a black body with an
   * 8-pixel slant above and a 4-pixel slant below.
   */
  public static void drawPanel(Graphics graphics, int top, int height) {
    applyBgColor();
    graphics.fillRect(0, top + 3, 128, height);
    Gfx.fillTriangle(graphics, 0, top + height + 3, 128,
        top + height + 4 + 3, 128, top + height + 3);
    graphics.setColor(0);
    Gfx.fillTriangle(graphics, 0, top, 128, top - 8, 128, top);
    graphics.fillRect(0, top, 128, height);
    Gfx.fillTriangle(graphics, 0, top + height, 128, top + height + 4, 128, top + height);
  }

  /**
   * The first five tricks are always listed in full. The next four, and then the last, show their
   * description only when unlockedTricks exceeds their index; otherwise the value is string 105.
   */
  public static void buildTrickList() {
    for (int i = 0; i < 5; i++) {
      addListRow(
          GameState.strings[trickTexts[i][0]], GameState.strings[trickTexts[i][1]]);
    }
    for (int i = 0; i < 4; i++) {
      addListRow(
          RaceTrack.unlockedTricks > i
              ? GameState.strings[trickTexts[5 + i][0]] : GameState.strings[trickTexts[5 + i][0]],
          RaceTrack.unlockedTricks > i
              ? GameState.strings[trickTexts[5 + i][1]] : GameState.strings[105]);
    }
    addListRow(
        RaceTrack.unlockedTricks > 4
            ? GameState.strings[101] : GameState.strings[101],
        RaceTrack.unlockedTricks > 4
            ? GameState.strings[102] : GameState.strings[105]);
  }

  /**
   * Loads the sprites shared by these screens, along with a recoloured copy of sprite 5. Callers
   * add their own sprites and then call Gfx.flush.
   */
  private static void setupSprites() {
    Gfx.loadSprites(new short[] {4, 5, 6, 8, 9, 10, 53, 40, 34});
    Gfx.loadSpriteRecolored(5, new byte[] { 0, 1, -1 });
  }

  /**
   * Draws the run map panel at gridX: a dark box with the mountain image, both sides' paths and
   * the point markers.
   */
  private static void drawCardGrid(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(gridX, runMapTop, 128, 65);
    // Darkens the box further with a translucent fill before the map image is drawn.
    Gfx.fillRectAlpha(graphics, gridX, runMapTop, 128, 65, 0x55111111);
    Gfx.drawSprite(25 + mountainIndex, gridX + 0, runMapTop, 0, 0);
    // Each segment is drawn four times, offset by one pixel in x and y, to make a 2-pixel line.
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < cardPaths[mountainIndex][i].length - 1; j++) {
        // On the selected side, each segment's blend weight is ((frame + 6 - j) & 7) * 32, from 0
        // to 224, so a red pulse runs along the path. For example, at frame 10 segment 0 gets 0
        // and segment 1 gets 224.
        graphics.setColor(
            i == cardSide ? Gfx.blendColor(0xffffff, 0xff0000, (GameState.frameCounter + (6 - j) & 7) * 32) : 0xffffff);
        graphics.drawLine(
            cardPaths[mountainIndex][i][j][0] + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j][1],
            cardPaths[mountainIndex][i][j + 1][0] + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j + 1][1]);
        graphics.drawLine(
            cardPaths[mountainIndex][i][j][0] + 1 + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j][1],
                cardPaths[mountainIndex][i][j + 1][0] + 1 + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j + 1][1]);
        graphics.drawLine(
                cardPaths[mountainIndex][i][j][0] + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j][1] + 1,
                cardPaths[mountainIndex][i][j + 1][0] + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j + 1][1] + 1);
        graphics.drawLine(
                cardPaths[mountainIndex][i][j][0] + 1 + gridX + 0,
            runMapTop + cardPaths[mountainIndex][i][j][1] + 1,
                cardPaths[mountainIndex][i][j + 1][0] + 1 + gridX + 0,
                runMapTop + cardPaths[mountainIndex][i][j + 1][1] + 1);
      }
    }
    graphics.setColor(0xffffff);
    graphics.fillRect(gridX, runMapTop, 128, 1);
    graphics.fillRect(gridX, runMapTop + 65 - 1, 128, 1);
    graphics.setColor(0);
    graphics.fillRect(gridX, runMapTop + 1, 128, 1);
    graphics.fillRect(gridX, runMapTop + 65 - 2, 128, 1);
    // Point markers are drawn after the border lines, so they sit on top.
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < cardPaths[mountainIndex][i].length; j++) {
        int spriteId;
        // The start point shows a star when the goal is met: first place in state 7, otherwise a
        // best score at or above target. Side 1 also needs its bonus flag.
        if (j == 0) {
          boolean lit = false;
          if (GameState.state == 7) {
            if (RaceTrack.bestPlaces[mountainIndex * 2 + i] == 1) {
              lit = true;
            }
          } else if (RaceTrack.bestRunScores[mountainIndex * 2 + i] >= RaceTrack.targetRunScores[mountainIndex * 2 + i]) {
            lit = true;
            if (i == 1 && RaceTrack.bonusFlags[mountainIndex] == 0) {
              lit = false;
            }
          }
          if (lit) {
            Gfx.drawStar(graphics,
                cardPaths[mountainIndex][i][j][0] + gridX + 0 + 1,
                runMapTop + cardPaths[mountainIndex][i][j][1] + 1, 8, 4, 5, GameState.frameCounter, 0);
            Gfx.drawStar(graphics,
                cardPaths[mountainIndex][i][j][0] + gridX + 0,
                runMapTop + cardPaths[mountainIndex][i][j][1],
                8, 4, 5, GameState.frameCounter, 0xffff00);
          } else {
            spriteId = 46;
            Gfx.drawSprite(spriteId,
                cardPaths[mountainIndex][i][j][0] + gridX + 0,
                runMapTop + cardPaths[mountainIndex][i][j][1], 0, 0);
          }
        } else {
          // Mission markers appear only in career and skip the path's last point. Point j shows
          // mission j - 1, done or not.
          if (j == cardPaths[mountainIndex][i].length - 1
              || GameState.state != 5) {
            continue;
          }
          spriteId = RaceTrack.missionDone[mountainIndex * 2 + i][j - 1] ? 45 : 44;
          Gfx.drawSprite(spriteId,
              cardPaths[mountainIndex][i][j][0] + gridX + 0,
              runMapTop + cardPaths[mountainIndex][i][j][1], 0, 0);
        }
      }
    }
  }

  /**
   * Opens story card page 0. cardHiddenHeight equals the full height, so the opening animation
   * starts from nothing shown.
   */
  private static void initCard(int page) {
    for (int i = 0; i < lineCounts.length; i++) {
      lineCounts[i] = 0;
    }
    cardOpening = true;
    cardClosing = false;
    storyIndex = page;
    cardPage = 0;
    layoutCard(page, true);
    cardHiddenHeight = cardHeight;
  }

  /**
   * With measure set, sizes the card for the tallest page and centres it below the title band.
   * Without it, only the current page is rewrapped. Either way the text is centred vertically
   * within the tallest page's area.
   */
  private static void layoutCard(int page, boolean measure) {
    int maxLines = -1;
    if (measure) {
      // The pages are wrapped from last to first, so lineCounts ends up holding page 0's wrap,
      // which is the page drawn first.
      for (int i = storyTexts[page].length - 1; i >= 0; i--) {
        cardLineCount = Gfx.wrapText(storyTexts[page][i], lineCounts,
            storyTextWidth, 1, -1);
        if (cardLineCount > maxLines) {
          maxLines = cardLineCount;
        }
      }
      // For example, 4 lines at a metric of 10 give 34. A shorter block is padded to the
      // portrait's half height, and 16 pixels of margin are added.
      cardTextHeight = maxLines * (Gfx.metrics[1] - 2) + 2;
      int offsetY;
      if (cardTextHeight < portraitHalfHeight) {
        cardHeight = portraitHalfHeight;
        offsetY = (portraitHalfHeight - cardTextHeight) / 2;
      } else {
        cardHeight = cardTextHeight;
        offsetY = 0;
      }
      cardTextOffset = offsetY;
      cardHeight += 16;
      // With rowHeight 22 and cardHeight 50 the box top is 26 + (102 - 50) / 2 = 52, so the centre
      // is 77.
      cardBoxY = 4 + rowHeight + (128 - (4 + rowHeight) - cardHeight) / 2;
      cardCenterY = cardBoxY + cardHeight / 2;
      cardSlideX = 128;
    } else {
      cardLineCount = Gfx.wrapText(storyTexts[page][cardPage], lineCounts,
          storyTextWidth, 1, -1);
    }
    // Example, continuing from above: a 2-line page is 18 pixels tall, so its text starts at 52 +
    // 8 + (34 - 18) / 2 = 68.
    int linesHeight = cardLineCount * (Gfx.metrics[1] - 2) + 2;
    cardTextY = cardBoxY + 8 + cardTextOffset + (cardTextHeight - linesHeight) / 2;
  }

  /**
   * Animates and draws the story card. Opening grows it from the centre, idle slides portrait and
   * text into place, and closing slides them out while shrinking the card.
   */
  private static void drawStoryCard(Graphics graphics) {
    int shownHeight = cardHeight;
    int textY;
    if (cardOpening) {
      shownHeight = cardHeight - cardHiddenHeight;
      for (int i = 0; i < GameState.stepsPerFrame; i++) {
        // Scaling by 7/8 with integer division reaches 0 (7 becomes 6, and 1 becomes 0), so the
        // opening always ends.
        cardHiddenHeight = cardHiddenHeight * 7 / 8;
      }
      if (cardHiddenHeight <= 0) {
        cardOpening = false;
      }
      textY = cardCenterY + shownHeight / 2;
    } else {
      int slide;
      // Closing doubles cardSlideX up to 128, starting at 1 when it was 0. The card only begins to
      // shrink once the slide reaches 64.
      if (cardClosing) {
        shownHeight = cardHeight;
        if (cardSlideX >= 64) {
          for (int i = 0; i < GameState.stepsPerFrame; i++) {
            cardHeight = cardHeight * 7 / 8;
          }
        }
        textY = cardCenterY + shownHeight / 2;
        slide = cardSlideX == 0 ? 1 : Math.min(128, cardSlideX *= 2);
        cardSlideX = slide;
      } else {
        textY = cardCenterY + shownHeight / 2;
        // Idle halving brings the slide from 128 down to 0, so the portrait slides in from the
        // right while the text slides in from the left.
        cardSlideX /= 2;
        if (cardSlideX < 0) {
          slide = 0;
          cardSlideX = slide;
        }
      }
    }
    graphics.setColor(0);
    graphics.fillRect(0, cardCenterY - shownHeight / 2, 128, shownHeight);
    applyBgColor();
    graphics.fillRect(0, cardCenterY + (shownHeight >> 1), 128, 3);
    int spriteNum;
    Gfx.drawSprite(
        spriteNum = 32 + storySpeakers[storyIndex][cardPage],
        128 + cardSlideX, textY, 0, 0);
    int labelY = cardCenterY + shownHeight / 3 - 3;
    String label = GameState.strings[204 + storySpeakers[storyIndex][cardPage]];
    // When the speaker is the player's own character, the edited player name replaces the stock
    // name.
    if (spriteNum - 32 == characterIndex) {
      label = playerName;
    }
    Gfx.drawText(graphics, 1, label,
        128 + cardSlideX - 1,
        labelY - 1, -1, 512 | Graphics.BASELINE | Graphics.RIGHT, -1);
    // The text is hidden while opening because the box has not reached the height it was laid out
    // for.
    if (!cardOpening) {
      Gfx.drawTextBlock(graphics, storyTexts[storyIndex][cardPage], lineCounts,
          4 - cardSlideX,
          cardTextY, storyTextWidth, 1, -1, Gfx.metrics[1] - 2, Graphics.TOP | Graphics.LEFT, false);
    }
  }

  /**
   * Restarts the ticker at offset 0 and caches the text width that drawScroll needs.
   */
  private static void setScroll(String text) {
    scrollPos = 0;
    scrollText = text;
    scrollTextWidth = Gfx.textWidth(1, scrollText, -1);
  }

  /**
   * Draws the bottom ticker. Text of 88 pixels or more scrolls left, 2 pixels per step, and wraps
   * by its own width; shorter text is centred.
   */
  private static void drawScroll(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 128 - lineHeight, 128, lineHeight);
    // 88 is the 128-pixel width minus the two 20-pixel masks at either end.
    if (scrollTextWidth >= 88) {
      Gfx.drawText(graphics, 1,
          scrollText, 20 - scrollPos, 128 - (lineHeight >> 1), -1, Graphics.VCENTER | Graphics.LEFT, -1);
      // Subtracting the width until the offset is below it keeps the position inside the text,
      // even after several steps at once.
      int next = scrollPos + GameState.stepsPerFrame * 2;
      while (true) {
        scrollPos = next;
        if (scrollPos < scrollTextWidth) {
          break;
        }
        next = scrollPos - scrollTextWidth;
      }
    } else {
      Gfx.drawText(graphics, 1,
          scrollText, 64, 128 - (lineHeight >> 1), -1, Graphics.VCENTER | Graphics.HCENTER, -1);
    }
    // Black masks over the outer 20 pixels hide the text as it enters and leaves.
    graphics.fillRect(0, 128 - lineHeight, 20, lineHeight);
    graphics.fillRect(128 - 20, 128 - lineHeight, 20, lineHeight);
  }

  /**
   * Sums the best run scores of the six levels, that is three mountains with two sides each.
   */
  public static int totalScore() {
    int total = 0;
    for (int i = 0; i < 6; i++) {
      total += RaceTrack.bestRunScores[i];
    }
    return total;
  }

  /**
   * Counts completed missions over all six levels. Each level's count comes from the length of its
   * bestScores row.
   */
  private static int challengesDone() {
    int total = 0;
    for (int i = 0; i < 6; i++) {
      for (int j = 0; j < RaceTrack.bestScores[i].length; j++) {
        if (RaceTrack.missionDone[i][j]) {
          total++;
        }
      }
    }
    return total;
  }

  /**
   * Completed missions of one level, found at index level * 2 + side.
   */
  public static int countVisited(int level, int side) {
    int count = 0;
    for (int j = 0; j < RaceTrack.bestScores[level * 2 + side].length; j++) {
      if (RaceTrack.missionDone[level * 2 + side][j]) {
        count++;
      }
    }
    return count;
  }

  /**
   * Unfinished missions over both sides of the current mountain. Career select shows this count.
   */
  private static int countRemaining() {
    int count = 0;
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < RaceTrack.missionDone[mountainIndex * 2 + i].length; j++) {
        if (!RaceTrack.missionDone[mountainIndex * 2 + i][j]) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Draws the career stats box at a horizontal offset so it can slide. It shows missions done out
   * of the level's setup count, the target score and the best score, with check sprites in the
   * right column.
   */
  private static void drawStats(Graphics graphics, int offsetX, int top) {
    // The mission total is the number of setups for this level.
    int total = RaceTrack.levelSetups[mountainIndex * 2 + cardSide].length;
    graphics.setColor(0);
    graphics.fillRect(8 + offsetX, top, 112, statsBoxHeight);
    Gfx.drawText(graphics, 1,
        GameState.strings[80], 11 + offsetX, top + statsHeaderHeight / 2, -1, Graphics.VCENTER | Graphics.LEFT, -1);
    Gfx.drawText(graphics, 1,
        countVisited(mountainIndex, cardSide) + "/" + total,
        8 + offsetX + 112 - 14 - 3, top + statsHeaderHeight / 2, -1, Graphics.VCENTER | Graphics.RIGHT, -1);
    // Three body rows start at statsRowsY, one font line apart. The first row is a label only.
    int rowA = statsRowsY + (Gfx.fontHeights[1] >> 2);
    Gfx.drawText(graphics, 1,
        GameState.strings[81], 11 + offsetX, top + rowA, -1, Graphics.TOP | Graphics.LEFT, -1);
    int rowB = rowA + Gfx.metrics[1];
    Gfx.drawText(graphics, 1,
        GameState.strings[83], 11 + offsetX, top + rowB, -1, Graphics.TOP | Graphics.LEFT, -1);
    Gfx.drawText(graphics, 1,
        String.valueOf(RaceTrack.targetRunScores[mountainIndex * 2 + cardSide]),
        8 + offsetX + 112 - 14 - 3, top + rowB, -1, Graphics.TOP | Graphics.RIGHT, -1);
    int rowC = rowB + Gfx.metrics[1];
    Gfx.drawText(graphics, 1,
        GameState.strings[84], 11 + offsetX, top + rowC, -1, Graphics.TOP | Graphics.LEFT, -1);
    Gfx.drawText(graphics, 1,
        String.valueOf(RaceTrack.bestRunScores[mountainIndex * 2 + cardSide]),
        8 + offsetX + 112 - 14 - 3, top + rowC, -1, Graphics.TOP | Graphics.RIGHT, -1);
    // One check appears when every mission is done, and another when the best score meets the
    // target.
    if (countVisited(mountainIndex, cardSide) == total) {
      Gfx.drawSprite(49,
          113 + offsetX, top + statsHeaderHeight / 2, 0, 0);
    }
    if (RaceTrack.bestRunScores[mountainIndex * 2 + cardSide] >= RaceTrack.targetRunScores[mountainIndex * 2 + cardSide]) {
      Gfx.drawSprite(49, 113 + offsetX, top + statsHeaderHeight + statsBodyHeight / 2, 0, 0);
    }
    // The grey frame and the header divider are drawn last. A column divider sits 14 pixels from
    // the right edge for the checks.
    graphics.setColor(0x808080);
    graphics.drawRect(8 + offsetX, top, 111, statsBoxHeight - 1);
    graphics.fillRect(8 + offsetX, top + statsHeaderHeight, 112, 1);
    graphics.fillRect(8 + offsetX + 112 - 14, top, 1, statsBoxHeight);
  }

  /**
   * Resets career progress and the profile, unlocks all five tricks and the extra costumes, and
   * clears every bonus flag. hasCheated then enables the mountain-skip key in career.
   */
  private static void activateCheat() {
    RaceTrack.unlockedCards = 0;
    careerStarted = false;
    profileCreated = false;
    RaceTrack.unlockedTricks = 5;
    extraCostume = maxExtraCostumes;
    hasCheated = true;
    for (int i = 0; i < RaceTrack.bonusFlags.length; i++) {
      RaceTrack.bonusFlags[i] = 0;
    }
  }

  /**
   * States are split into two music groups, clip 0 and clip 8. A clip that already holds an entry
   * is left untouched, so music carries on across states of one group, and ids in neither group
   * leave the music as it is.
   */
  public static void playMusic(int stateId) {
    byte sound;
    switch (stateId) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 39:
      case 99:
        // Only when the clip is absent is everything stopped, and clip 0 restarted.
        if (Audio.clips[0] != null) {
          return;
        }
        Audio.stopAll();
        sound = 0;
        break;
      case 5:
      case 6:
      case 7:
      case 21:
      case 22:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
        // Same rule for the course and score screens, which use clip 8.
        if (Audio.clips[8] != null) {
          return;
        }
        Audio.stopAll();
        sound = 8;
        break;
      default:
        return;
    }
    // The third argument, true, asks Audio.play to loop the chosen clip.
    Audio.play(sound, true, 0);
  }
}
