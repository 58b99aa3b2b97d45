/*
 * Runs the racing part of the game. It loads a track and the mission list, streams the track into
 * a ring of ten frames spaced 8192 units apart ahead of the camera, then projects and paints that
 * road with its roadside shapes, objects, lanes and other riders, and keeps score, trick streaks
 * and mission goals. Callers use enterState when GameState switches state, update once per frame,
 * paint to draw and handleKeyInput for menus and dialogs. update calls tick, which advances riders
 * and mission timers and then calls buildFrames, which appends frames as the camera moves and sets
 * the camera values that every projection helper reads. All state lives in static fields shared by
 * these methods, so loadLevelSetups and the track-start branch of enterState must run before a
 * race is updated or painted.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the whole race state as static fields; nothing is ever instantiated, and each method reads
 * and writes those shared fields directly.
 */
public final class RaceTrack {
    /**
     * Prefix of the per-level track resource; loadTrack appends an underscore and the level index,
     * so level 3 reads "/track_3".
     */
    public static String trackPath = "/track";
    /**
     * Level being played; it selects the track file, the level's row in levelSetups and the
     * per-level records, while currentLevel / 2 picks the level pair that shares bonusFlags and
     * stageBestScores.
     */
    public static int currentLevel;
    /**
     * Width of the repeating horizon image, read at track start; paintScene steps its horizon
     * tiles by this amount.
     */
    public static int tileWidth;
    /**
     * Horizontal scroll of the horizon strip; tick subtracts the current segment's curve times 16,
     * scaled by the rider's speed ratio, so curves pan the backdrop sideways.
     */
    public static int backgroundScroll;
    /**
     * RGB triples at the top of the sky, one row per sky index; paintScene moves each channel a
     * sixth of the way toward the matching skyBottomColors row per band.
     */
    public static int[][] skyTopColors = {{40, 90, 200}, {10, 20, 80}, {120, 60, 120}};
    public static int[][] skyBottomColors = {{170, 210, 255}, {60, 80, 160}, {255, 180, 100}};
    /**
     * Row into the sky colour tables and skyTints for each level.
     */
    public static final byte[] levelSkyIndex = {0, 0, 0, 0, 0, 0};
    /**
     * Added to the horizon image and horizon sprite ids for each level, so levels can use
     * different backdrops.
     */
    public static final byte[] levelSpriteOffset = {0, 0, 0, 0, 0, 0};
    /**
     * Segment table filled by loadTrack, every array indexed by segment; this one is the start
     * position in the same units as frameDistance, used by resetRace to find the segment of a
     * start position.
     */
    public static int[] segmentStart;
    /**
     * Length of each segment; the lengths sum to trackLength, and buildFrames moves to the next
     * segment once its 8192-unit steps use the length up.
     */
    public static int[] segmentLength;
    /**
     * Upper clamp of the running grade while buildFrames integrates height inside this segment.
     */
    public static int[] segmentGradeMax;
    /**
     * Lower clamp of the running grade inside this segment.
     */
    public static int[] segmentGradeMin;
    /**
     * Added to the running grade on each of the eight sub-steps per built frame.
     */
    public static int[] segmentGradeStep;
    /**
     * Added to the centre line's slope on each sub-step, so a constant value bends the road
     * steadily; tick also uses it to scroll the horizon.
     */
    public static int[] segmentCurve;
    /**
     * Two shorts per segment, index 0 for the left roadside and 1 for the right; buildFrames maps
     * the high byte to a side shape and the low byte to a side decoration.
     */
    public static short[][] segmentFlags;
    public static int segmentCount;
    /**
     * Sum of all segment lengths; buildFrames reduces frame positions modulo this to look up
     * objects, lanes and mission markers.
     */
    public static int trackLength;
    public static final int[] curveDrift;
    /**
     * Frame ring, indexed by slot 0 to 9: road height at each frame.
     */
    public static int[] frameHeight;
    /**
     * Absolute track position of each frame; a new frame is always 8192 past the one before it.
     */
    public static int[] frameDistance;
    /**
     * Segment each frame lies in; the frame behind the camera gives currentSegment.
     */
    public static int[] frameSegment;
    /**
     * Centre-line X of each frame as integrated along the track, before the camera heading is
     * removed.
     */
    public static int[] frameX;
    /**
     * X change from a frame to the next one, written when the next one is built; cameraSlope and
     * cameraCenterX interpolate it.
     */
    public static int[] frameDeltaX;
    /**
     * frameX minus the camera heading extrapolated to that frame; buildFrames fills it for the
     * front frame and paintFrame for each frame it walks back to, and everything drawn on a strip
     * is placed relative to it.
     */
    public static int[] frameCurveX;
    /**
     * Per frame and side (0 left, 1 right), the wire shape id drawn at the roadside, or 255 for
     * nothing.
     */
    public static int[][] frameSideShapes;
    /**
     * Per frame and side, a second roadside wire shape id drawn after the first, or 255 for
     * nothing.
     */
    public static int[][] frameSideDecor;
    /**
     * Up to four lane entries per frame taken from trackSectors: X offset from the centre line,
     * where 321 marks an empty entry and paintFrame draws only entries up to 320.
     */
    public static int[][] frameLaneX;
    /**
     * Height of each lane top, already including the frame's road height.
     */
    public static int[][] frameLaneY;
    /**
     * Sector index of each lane entry, used to join lane pieces across frames.
     */
    public static int[][] frameLaneSector;
    /**
     * Bit 1 marks the frame at a mission's start position, bit 2 the frame 32768 past it, and bit
     * 4 any frame in the window from start to start plus 32768 except that end.
     */
    public static byte[] frameMarkerFlags;
    /**
     * Mission whose marker bit 1 or 4 is set on the frame, or -1.
     */
    public static byte[] frameMarkerIndex;
    /**
     * Slot of the farthest built frame; buildFrames appends new frames after it.
     */
    public static int frontFrame;
    /**
     * Segment that frame building has reached, with segmentOffset the position of the front frame
     * inside it.
     */
    public static int segmentIndex;
    public static int segmentOffset;
    /**
     * Running grade and height; they persist between buildFrames calls so new frames continue the
     * same profile.
     */
    public static int currentGrade;
    public static int currentHeight;
    /**
     * Running centre-line X and its slope, integrated per sub-step and copied into frameX.
     */
    public static int centerLineX;
    public static int centerLineDX;
    /**
     * Camera heading times the distance from the camera to the frame being handled; paintFrame
     * removes one cameraSlope per frame it walks back.
     */
    public static int cameraShift;
    /**
     * Four levels that the reward screen raises one at a time, keeping each level no higher than
     * the one before it.
     */
    public static int[] upgradeLevels;
    /**
     * Vertical world offset added before projection; tick sets it to 64 minus the rider's ground
     * level, so the rider's ground always projects to about row 115 (64 << 12 / 5096 is 51, plus
     * 64).
     */
    public static int horizonY;
    /**
     * Road pitch in 8.8 fixed point; tick eases currentTilt toward targetTilt by 256 per step, and
     * the projection helpers add it in proportion to depth beyond 5096.
     */
    public static int targetTilt;
    public static int currentTilt;
    /**
     * Results of the projection helpers; each call overwrites them, so callers copy them before
     * projecting the next point.
     */
    public static int projX;
    public static int projY;
    /**
     * Depth below which paintFrame clips the near end of a strip instead of projecting it.
     */
    public static int nearClipDistance;
    /**
     * Camera track position; it starts one trackLength plus the start position into the track so
     * frame and object positions share one rising scale.
     */
    public static int cameraTrackPos;
    public static int currentSegment;
    /**
     * The frames just behind and just ahead of the camera, found by buildFrames and handed to the
     * lead rider.
     */
    public static int backFrame;
    public static int nextFrame;
    /**
     * Road centre X at the camera, interpolated between backFrame and nextFrame.
     */
    public static int cameraCenterX;
    /**
     * X subtracted in every projection: road centre plus three quarters of the rider's lateral
     * position, so with posX 200 the view moves 150 and the rider sits 50 units right of screen
     * centre.
     */
    public static int cameraOriginX;
    /**
     * Road heading at the camera, interpolated from the frame deltas; paintFrame uses it to
     * straighten the road toward the view.
     */
    public static int cameraSlope;
    /**
     * Height change over the strip holding the camera; tick turns it into the target tilt.
     */
    public static int heightDelta;
    /**
     * Base colour of each of the 14 palette rows; buildPalettes fades each toward white across 14
     * columns.
     */
    public static final int[] paletteBaseColors;
    /**
     * palette[row][column], where paint code picks the column from distance so far parts fade
     * toward white.
     */
    public static final int[][] palette;
    /**
     * Base of each fog row; the ground fill and lane tops use fogPalette[0] with 24 distance
     * columns.
     */
    public static final int[] fogColors;
    public static final int[][] fogPalette;
    /**
     * 3D shapes indexed by object kind 1 to 10: vertices {x, y, z}, with z an offset along the
     * track from the strip's near frame.
     */
    public static final int[][][] shapeVertexSets;
    /**
     * Triangle lists per shape, each triangle {a, b, c, palette row}; a shape with two lists draws
     * them in an order chosen from its screen orientation.
     */
    public static final int[][][][] shapeFaceSets;
    /**
     * Roadside shapes by id: vertices {x, y, z}, where x is mirrored for the right side and z is
     * multiplied by 8 in the static block.
     */
    public static final int[][][] wireShapes;
    /**
     * Drawing ops per roadside shape: entry 0 is the op (0 line, 1 rectangle, 2 triangle, 3
     * vertical bar), then point indices and a palette row; points 0 and 1 are the strip corners
     * and shape vertex i is point i + 2.
     */
    public static final int[][][] wireShapeLines;
    /**
     * Scratch screen points written and read by the shape painters within one call; it holds up to
     * 19 points.
     */
    public static final int[][] projectedPoints;
    /**
     * Riders updated and drawn this race; index 0 is the player, and the race mode adds three
     * more.
     */
    public static int riderCount;
    public static Player[] riders;
    /**
     * Sprite size step per 1024 units of distance, 0 for the nearest, built once by buildSizeSteps
     * and indexed by clamped distance when picking object sprites.
     */
    public static int[] depthSizeSteps;
    /**
     * Screen-scale thresholds in thousandths of the scale at depth 4096; crossing each one moves
     * to the next smaller size step.
     */
    public static final int[] sizeStepRatios;
    /**
     * Lane sectors read by loadTrack: {start, length, x at start, x at end, y at start, y at end,
     * width, -, type}, with type 0, 1 or 2 choosing how paintFrame draws the lane.
     */
    public static int[][] trackSectors;
    /**
     * Four entries cleared at track start and on every race reset.
     */
    public static int[] railX;
    public static int[] railY;
    /**
     * Cleared at start and on reset of a race; paintHud shows a prompt while it is set in the
     * mission mode.
     */
    public static boolean atMissionMarker;
    /**
     * Sprite base for each object kind, or -1 for kinds drawn as 3D shapes by paintObjectShape.
     */
    public static final short[] spriteIdTable;
    /**
     * Collision half-width by kind, for all kinds but 0.
     */
    public static final int[] objectWidths;
    /**
     * Collision half-height by kind, for all kinds but 0.
     */
    public static final int[] objectHeights;
    /**
     * Altitude change per hop step; the ten steps sum to zero, so a hop returns to its start
     * height after peaking 30 higher.
     */
    public static final int[] hopStepTable;
    /**
     * Sprite frame per hop state in field 6 of a hopping object.
     */
    public static final int[] hopFrameTable;
    /**
     * Lateral move per painted hop step for hop states 2 and 3: 8 units left or right.
     */
    public static final int[] hopOffsetTable;
    /**
     * For kind 0 objects, indexed by the subtype in field 1: sprite base, collision radius and
     * collision half-height.
     */
    public static final short[] trackSpriteBase;
    public static final short[] trackObjectRadius;
    public static final short[] trackObjectHalfHeight;
    /**
     * Track objects as loaded: {kind, subtype, position, lateral percent, owner mission, altitude
     * offset, animation state, animation step}; buildFrames only picks them up when sorted by
     * position and lying on 8192 boundaries.
     */
    public static int[][] trackObjects;
    /**
     * Next trackObjects entry buildFrames waits for; wraps to 0 after the last one.
     */
    public static int nextObjectIndex;
    /**
     * Ring of the 20 most recently reached objects, each slot an index into trackObjects.
     */
    public static int[] activeObjectIds;
    /**
     * Absolute track position of each ring slot, equal to the distance of the frame it was spawned
     * on.
     */
    public static int[] activeObjectTrackPos;
    /**
     * Lateral offset from the centre line, -320 to 320 for 0 to 100 percent.
     */
    public static int[] activeObjectLateral;
    /**
     * Altitude of each ring object: frame height minus the object's altitude offset.
     */
    public static int[] activeObjectAltitude;
    /**
     * Mission slot owning the object; mission-only objects count and show only when this equals
     * selectedSlot.
     */
    public static byte[] activeObjectOwner;
    /**
     * Set once a pickup or target in this slot has been counted, so it is not counted again.
     */
    public static boolean[] activeObjectUsed;
    /**
     * Slot of the newest object; buildFrames moves it down, wrapping from 0 to 19, so walking
     * upward from it goes from farther to nearer objects.
     */
    public static int activeObjectHead;
    /**
     * Walking position in the ring, shared by collideObjects and the paint pass; paintScene resets
     * it to the head before drawing.
     */
    public static int activeObjectCursor;
    /**
     * Points per trick id that addTrick adds to the streak.
     */
    public static final int[] scoreGains;
    /**
     * Text id of each trick group's name for the trick-group mission bar.
     */
    public static final int[] trickGroupTextIds;
    /**
     * Height of the first digit sprite; paintStreak uses it to place the multiplier and to scale
     * the sweep cut.
     */
    public static final int digitHeight;
    /**
     * The last two trick names, older at index 0, drawn above the streak number.
     */
    public static String[] messageLog;
    /**
     * Points of the running streak; streakScoreDisplay mirrors it for painting and popups.
     */
    public static int streakScore;
    public static int streakScoreDisplay;
    /**
     * Streak multiplier in tenths: 10 is 1.0 and 30, the cap, is 3.0.
     */
    public static int comboMultiplier;
    /**
     * Tricks in the current chain; 0 means the next trick starts a new chain.
     */
    public static int chainLength;
    /**
     * Whether the streak number and log are shown; tick clears it 1750 ms after a streak ends.
     */
    public static boolean showMessage;
    /**
     * Set by endStreak and cleared by the next trick; while set the streak number blinks and
     * popups stop.
     */
    public static boolean streakBroken;
    public static long lastEventTime;
    /**
     * Points banked this run, reset when a mission starts or the race resets.
     */
    public static int score;
    /**
     * Missions per level from loadLevelSetups: {type, reward field, time, start position, target,
     * further arguments}.
     */
    public static int[][][] levelSetups;
    /**
     * Best result per level and mission, in the unit of the mission type chosen when the success
     * screen opens.
     */
    public static int[][] bestScores;
    /**
     * Best stageProgress reached per level, compared with targetRunScores to unlock the next
     * stage.
     */
    public static int[] bestRunScores;
    public static int[] targetRunScores;
    /**
     * One flag per level pair, set once its bonus object is collected; stage unlocking requires
     * it.
     */
    public static byte[] bonusFlags;
    /**
     * Best race place per level, counted from 1, with 0 meaning no race finished yet.
     */
    public static byte[] bestPlaces;
    /**
     * Per level and mission, whether it has been completed; a first completion can open the reward
     * screen.
     */
    public static boolean[][] missionDone;
    /**
     * Mission whose offer screen is showing or was accepted, -1 when none.
     */
    public static int offeredMission;
    /**
     * Mission being played, -1 while riding freely; the mission timer, HUD and mission objects
     * depend on it.
     */
    public static int selectedSlot;
    /**
     * levelSetups entry of the running mission.
     */
    public static int[] missionData;
    public static int missionType;
    /**
     * Ticks left in the mission, starting at 30 per unit of the mission's time field; at zero tick
     * decides success or failure.
     */
    public static int missionTimer;
    /**
     * Trick-group points banked for the group mission; trickGroupScore holds the same plus the
     * unbanked streak part.
     */
    public static int stageScore;
    /**
     * Counters that collideObjects raises and tick compares with the targets below when time runs
     * out.
     */
    public static int pickupCount;
    public static int hitCount;
    public static int eventCount;
    public static int critterCount;
    public static int bonusCount;
    public static int missionTarget;
    public static int hitTarget;
    public static int eventTarget;
    public static int pickupTarget;
    public static int critterTarget;
    /**
     * Bit set of trick ids in the group mission; addStreakPoints checks bit trickId.
     */
    public static int trickGroupMask;
    public static int trickGroupTextId;
    public static int trickGroupScore;
    /**
     * Best score in the score mode per level pair and side, indexed [level / 2][level % 2].
     */
    public static int[][] stageBestScores;
    /**
     * Health of the rival in the shooting mission; each hit takes 100 and zero ends the mission
     * after a short delay.
     */
    public static int rivalMaxHealth;
    public static int rivalHealth;
    public static int rivalDownTicks;
    /**
     * Six shots of the shooting mission: {active, age, x, y, track position, dx, dy, previous
     * track position}; paintHud advances and tests them once per paint.
     */
    public static final int[][] projectiles;
    /**
     * Added to 339 to choose the failure text on the retry screen.
     */
    public static int missionResult;
    /**
     * Trick-id bit sets, one per trick group, picked by mission field 5.
     */
    public static final int[] trickGroupMasks;
    public static final int lineHeight;
    /**
     * Selects the flow: 0 uses missions and the run meter, 1 ends on a stage best score, 2 races
     * four riders with places.
     */
    public static int gameMode;
    /**
     * Countdown digit shown before the race starts and ticks since it last changed.
     */
    public static int countdownValue;
    public static int countdownTicks;
    /**
     * Layout values for the 128 by 128 screen built from font metrics; each *Top value centres its
     * box as (128 - height) / 2.
     */
    public static final int hudMargin;
    public static final int hudBlockHeight;
    public static final int hudSplitY;
    public static final int hudHalf;
    public static final int hudHeight;
    public static final int hudTop;
    public static final int rowSpacing;
    public static final int rowHalf;
    public static final int listHeight;
    public static final int listTop;
    public static final int bottomHalf;
    public static final int bottomHeight;
    public static final int bottomTotal;
    public static final int bottomTop;
    /**
     * Record before this result, kept so the success screen can show the old best and blink when
     * the new score beats it.
     */
    public static int bestScoreDisplay;
    /**
     * Text ids of each pause-menu item; two ids make the item a toggle.
     */
    public static final short[] resumeItemTexts;
    public static final short[] soundItemTexts;
    public static final short[] vibeItemTexts;
    public static final short[] quitItemTexts;
    public static final short[] abortItemTexts;
    public static final short[] tricksItemTexts;
    /**
     * Menu item ids returned by Menu.addItem, or -1 when the item was not added, so
     * handleKeyInput's comparisons never match an absent item.
     */
    public static int menuResumeId;
    public static int menuSoundId;
    public static int menuVibeId;
    public static int menuExitId;
    public static int menuAbortId;
    public static int menuTricksId;
    /**
     * Height and top of the retry or quit box, computed when that screen opens.
     */
    public static int messageBoxHeight;
    public static int messageBoxTop;
    /**
     * Text ids of the retry and quit menu items.
     */
    public static short[][] retryQuitTexts;
    /**
     * Sizes of the balance meters; each is derived from the meter sprite's frame metrics.
     */
    public static final int manualMeterHeight;
    public static final int manualMeterWidth;
    public static final int railMeterWidth;
    public static final int railMeterHeight;
    public static final int hudLineHeight;
    /**
     * Slide-in offsets of HUD boxes; resetHudSlide sets them and paintHud halves them on every
     * paint until they reach 0.
     */
    public static int bannerOffsetX;
    public static int bannerOffsetY;
    public static int statusOffsetY;
    public static final int listOffset;
    /**
     * Line count, total height and top of the reward message, computed when that screen opens.
     */
    public static int messageLines;
    public static int messageTotalHeight;
    public static int messageBoxY;
    /**
     * Tricks unlocked by rewards, 0 to 5; the trick screen shows it as a percentage.
     */
    public static int unlockedTricks;
    /**
     * Newest unlocked card, raised when a stage is passed and capped at 2.
     */
    public static int unlockedCards;
    /**
     * Single-entry buffers handed to Gfx.wrapText and drawTextBlock: the text id and its wrapped
     * line data.
     */
    public static final short[] textBlockIds;
    public static final byte[] textBlockLines;
    /**
     * Cursor of the two-option prompts; true puts it on the left option at x 42.
     */
    public static boolean confirmChoice;
    public static final int resultBoxHeight;
    public static final int resultBoxTop;
    /**
     * Stage best before the current score-mode result, kept to show and compare against.
     */
    public static int stageBestRecord;
    /**
     * Lines of the loading tip and the row where it starts.
     */
    public static int tipLines;
    public static int tipTop;
    /**
     * Points banked this run toward targetRunScores; the run meter and stage result read it.
     */
    public static int stageProgress;
    /**
     * stageProgress when a mission was offered; starting the mission restores it, so a retried
     * mission drops the points of the failed try.
     */
    public static int progressBeforeMission;
    public static final int statRowHeight;
    public static final int statBarHeight;
    public static final int statBlockHeight;
    public static final int statBarTop;
    public static final int panelHeight;
    public static final int panelTop;
    /**
     * Number of popup slots and their timing in paints: each popup lives 24 paints and its tips
     * start moving at 12.
     */
    public static byte popupSlots;
    public static int popupDuration;
    public static int popupMidTime;
    public static int popupScale;
    public static int popupOffsetY;
    /**
     * Per-slot popup state and age in paints.
     */
    public static boolean[] popupActive;
    public static int[] popupAge;
    /**
     * Photo and aim overlay geometry recomputed on each paint of the matching mission.
     */
    public static int sightZoneLeft;
    public static int sightFrameX;
    public static int sightX;
    public static int sightZoneTop;
    public static int sightFrameY;
    public static int sightY;
    /**
     * Counts paints while the photo mission runs; the viewfinder shows a charge bar until it
     * passes 30.
     */
    public static int photoReadyTicks;
    /**
     * Whether the photo frame lies fully inside its zone on this paint.
     */
    public static boolean photoInFrame;
    /**
     * Letters naming mission types in the mission file; a letter's index is the stored type.
     */
    public static final char[] missionCodeChars;
    /**
     * Number of numeric arguments after each type letter.
     */
    public static final int[] missionCodeArgCounts;
    /**
     * Letters of the reward field in the mission file; the index is stored in entry 1.
     */
    public static final char[] missionFieldChars;
    /**
     * Chooses the text pair of the retry screen: 1 when the bonus is missing, 0 when the run
     * target was missed.
     */
    public static int continueMessageMode;
    /**
     * Colour cycle of the filled part of the run meter.
     */
    public static final int[] flashColors;
    /**
     * Nine expanding ring effects: {shape, 0 when free, x, y, radius, colour}.
     */
    public static int[][] burstEffects;
    /**
     * Tint blended into both palettes for each sky index; 0 skips the tint.
     */
    public static final int[] skyTints;

    static {
        // Segment arrays start with room for 100 segments; loadTrack replaces them with arrays
        // sized to the file.
        segmentStart = new int[100];
        segmentLength = new int[100];
        segmentGradeMax = new int[100];
        segmentGradeMin = new int[100];
        segmentGradeStep = new int[100];
        segmentCurve = new int[100];
        segmentFlags = new short[100][2];
        curveDrift = new int[]{0, 3, 6, 8, 10, 12};
        // Ten frame slots form the ring buffer that buildFrames fills and paintScene walks.
        frameHeight = new int[10];
        frameDistance = new int[10];
        frameSegment = new int[10];
        frameX = new int[10];
        frameDeltaX = new int[10];
        frameCurveX = new int[10];
        frameSideShapes = new int[10][2];
        frameSideDecor = new int[10][2];
        frameLaneX = new int[10][4];
        frameLaneY = new int[10][4];
        frameLaneSector = new int[10][4];
        frameMarkerFlags = new byte[10];
        frameMarkerIndex = new byte[10];
        upgradeLevels = new int[4];
        // Fourteen base colours; palette gets one row per colour.
        paletteBaseColors = new int[]{0xD0DCEC, 0xB0C0D8, 0xE0E0E0, 0x6A4020, 0x1E5A2A, 0x84A0B4, 0xFF6600, 0x505860, 0xD02020, 0x707880, 0x98A8C0, 0x2050C0, 0xC0C0C0, 0x404850};
        palette = new int[paletteBaseColors.length][14];
        fogColors = new int[]{10526880};
        fogPalette = new int[fogColors.length][24];
        // Entry 0 of both shape tables is null because kind 0 objects are sprites; kinds 7 to 10
        // carry an empty first face list, so they draw one face list.
        shapeVertexSets = new int[][][]{null, {{-40, 0, -2048}, {40, 0, -2048}, {-40, -30, 0}, {40, -30, 0}, {-40, 0, 0}, {40, 0, 0}}, {{-40, 0, -2048}, {40, 0, -2048}, {-40, -20, 0}, {40, -20, 0}, {-40, 0, 0}, {40, 0, 0}}, {{-40, 0, -2048}, {40, 0, -2048}, {-40, -24, 0}, {40, -24, 0}, {-40, -24, 2048}, {40, -24, 2048}, {-40, 0, 2048}, {40, 0, 2048}}, {{-60, 0, -2048}, {60, 0, -2048}, {-60, -50, 0}, {60, -50, 0}, {-60, 0, 0}, {60, 0, 0}}, {{-60, 0, -2048}, {60, 0, -2048}, {-60, -36, 0}, {60, -36, 0}, {-60, 0, 0}, {60, 0, 0}}, {{-60, 0, -2048}, {60, 0, -2048}, {-60, -40, 0}, {60, -40, 0}, {-60, -40, 3072}, {60, -40, 3072}, {-60, 0, 3072}, {60, 0, 3072}}, {{-64, 0, 0}, {-56, 0, 0}, {-64, -150, 0}, {-56, -150, 0}, {56, 0, 0}, {64, 0, 0}, {56, -150, 0}, {64, -150, 0}, {-56, -125, 0}, {56, -125, 0}}, {{-64, 0, 0}, {-56, 0, 0}, {-64, -150, 0}, {-56, -150, 0}, {56, 0, 0}, {64, 0, 0}, {56, -150, 0}, {64, -150, 0}, {-56, -110, 0}, {56, -110, 0}}, {{-94, 0, 0}, {-86, 0, 0}, {-94, -60, 0}, {-86, -60, 0}, {86, 0, 0}, {94, 0, 0}, {86, -60, 0}, {94, -60, 0}, {-86, -45, 0}, {86, -45, 0}}, {{-94, 0, 0}, {-86, 0, 0}, {-94, -25, 0}, {-86, -25, 0}, {86, 0, 0}, {94, 0, 0}, {86, -25, 0}, {94, -25, 0}, {-86, -15, 0}, {86, -15, 0}}};
        shapeFaceSets = new int[][][][]{null,
                {{{0, 2, 4, 10}, {1, 3, 5, 10}, {0, 1, 2, 1}, {1, 3, 2, 1}}},
                {{{0, 2, 4, 10}, {1, 3, 5, 10}, {0, 1, 2, 1}, {1, 3, 2, 1}}},
                {{{0, 2, 6, 10}, {2, 4, 6, 10}, {1, 3, 7, 10}, {3, 5, 7, 10}, {2, 3, 4, 2}, {3, 5, 4, 2}, {0, 1, 2, 1}, {1, 3, 2, 1}}},
                {{{0, 2, 4, 10}, {1, 3, 5, 10}, {0, 1, 2, 1}, {1, 3, 2, 1}}},
                {{{0, 2, 4, 10}, {1, 3, 5, 10}, {0, 1, 2, 1}, {1, 3, 2, 1}}},
                {{{0, 2, 6, 10}, {2, 4, 6, 10}, {1, 3, 7, 10}, {3, 5, 7, 10}, {2, 3, 4, 2}, {3, 5, 4, 2}, {0, 1, 2, 1}, {1, 3, 2, 1}}},
                {new int[0][],
                {{0, 1, 2, 13}, {1, 3, 2, 13}, {4, 5, 6, 13}, {5, 7, 6, 13}, {3, 6, 8, 11}, {6, 9, 8, 11}}},
                {new int[0][],
                {{0, 1, 2, 13}, {1, 3, 2, 13}, {4, 5, 6, 13}, {5, 7, 6, 13}, {3, 6, 8, 8}, {6, 9, 8, 8}}},
                {new int[0][], {{0, 1, 2, 13}, {1, 3, 2, 13}, {4, 5, 6, 13}, {5, 7, 6, 13}, {3, 6, 8, 6}, {6, 9, 8, 6}}},
                {new int[0][], {{0, 1, 2, 13}, {1, 3, 2, 13}, {4, 5, 6, 13}, {5, 7, 6, 13}, {3, 6, 8, 8}, {6, 9, 8, 8}}}, null,
                null, null, null, null, null,
                null};
        wireShapes = new int[][][]{null, null, {{-40, 0, 0}, {-40, -20, 0}, {-60, -20, 0}, {-20, -20, 0}, {-40, -80, 0}}, {{-100, 0, 0}, {-100, -30, 0}, {-140, -30, 0}, {-60, -30, 0}, {-100, -110, 0}, {-130, -70, 0}, {-70, -70, 0}, {-100, -150, 0}}, {{-70, 0, 512}, {-70, -15, 512}, {-95, -15, 512}, {-45, -15, 512}, {-70, -90, 512}}, null, {{-10, 0, 0}, {-10, -30, 0}, {-10, -30, 1024}, {-10, -15, 0}, {-10, -15, 1024}}, {{-10, 0, 0}, {-10, -45, 0}, {-10, -30, 1024}, {-10, -30, 0}, {-10, -15, 0}, {-10, -15, 1024}, {-10, -37, 0}, {-30, -41, 0}}, {{0, 0, 0}, {0, -120, 0}, {0, -100, 0}, {30, -110, 0}}, {{-60, -50, 0}, {-60, -50, 1024}}, {}, {{-100, -70, 0}, {-20, -30, 0}, {-90, -30, 0}, {-90, 0, 0}, {-30, -30, 0}, {-30, 0, 0}}, {{0, 0, 1024}, {0, -40, 1024}, {0, 0, 0}}, {{0, 0, 0}, {0, -40, 0}, {0, -40, 1024}, {0, -20, 0}, {0, -20, 1024}}, {{0, 0, 0}, {0, -40, 0}, {0, -40, 1024}, {0, -20, 0}, {0, -20, 1024}, {0, 0, 1024}}, {{0, 0, 0}, {0, -40, 0}, {0, -40, 1024}, {0, -22, 0}, {0, -22, 1024}}, {{0, 0, 0}, {0, -40, 0}, {0, -40, 1024}, {0, -10, 0}, {0, -10, 1024}}, {{-120, -50, 0}, {-40, 0, 0}, {-130, -50, 0}, {-30, -50, 0}, {-80, -80, 0}}, null};
        // Multiplies every wire vertex z by 8, so 1024 becomes 8192, exactly one frame, and 512
        // becomes its midpoint; paintWireShape divides by 8192 through >> 13 when interpolating.
        for (int row = 0; row < wireShapes.length; row++) {
            if (wireShapes[row] != null) {
                for (int col = 0; col < wireShapes[row].length; col++) {
                    wireShapes[row][col][2] <<= 3;
                }
            }
        }
        wireShapeLines = new int[][][]{null, null,
                {{3, 3, 2, 3}, {2, 4, 5, 6, 4}},
                {{3, 3, 2, 3}, {2, 4, 5, 6, 4}, {2, 7, 8, 9, 4}},
                {{3, 3, 2, 3}, {2, 4, 5, 6, 4}}, null,
                {{3, 3, 2, 3}, {0, 3, 4, 3}, {0, 5, 6, 3}},
                {{3, 3, 2, 3}, {0, 5, 4, 3}, {0, 6, 7, 3}, {2, 3, 8, 9, 8}},
                {{3, 3, 2, 13}, {2, 3, 4, 5, 11}},
                {{2, 1, 0, 2, 1}, {2, 0, 2, 3, 1}, {0, 2, 3, 0}},
                new int[0][],
                {{3, 4, 5, 13}, {3, 6, 7, 13}, {1, 2, 3, 11}}, {{2, 4, 2, 3, 6}},
                {{3, 3, 2, 13}, {0, 3, 4, 6}, {0, 5, 6, 6}},
                {{3, 3, 2, 13}, {0, 3, 4, 6}, {0, 5, 6, 6}, {0, 3, 7, 6}},
                {{3, 3, 2, 13}, {2, 3, 4, 5, 11}, {2, 4, 5, 6, 11}},
                {{3, 3, 2, 13}, {0, 3, 4, 6}, {0, 5, 6, 6}},
                {{1, 2, 3, 3}, {2, 4, 5, 6, 8}}, null};
        // Nineteen scratch points for the shape painters.
        projectedPoints = new int[19][2];
        riderCount = 0;
        riders = new Player[4];
        // Twelve scale thresholds in thousandths; buildSizeSteps compares projected scale against
        // them.
        sizeStepRatios = new int[]{1000, 958, 875, 792, 708, 625, 542, 458, 375, 292, 208, 125};
        railX = new int[4];
        railY = new int[4];
        // Kinds with -1 have no sprite and are drawn as 3D shapes; kinds 11 and up use sprite
        // sheets.
        spriteIdTable = new short[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 320, 270, 332, 214, 408, 420, 432};
        objectWidths = new int[]{0, 40, 40, 40, 60, 60, 60, 60, 60, 320, 320, 30, 30, 30, 40, 30, 30, 30};
        objectHeights = new int[]{1, 1, 1, 1, 1, 1, 1, 150, 150, 50, 50, 50, 50, 50, 50, 50, 50, 50};
        hopStepTable = new int[]{10, 8, 6, 4, 2, -2, -4, -6, -8, -10};
        hopFrameTable = new int[]{0, 2, 0, 2};
        hopOffsetTable = new int[]{0, 0, -8, 8};
        trackSpriteBase = new short[]{226, 238, 250, 447};
        trackObjectRadius = new short[]{30, 20, 30, 10};
        trackObjectHalfHeight = new short[]{20, 150, 200, 60};
        activeObjectIds = new int[20];
        activeObjectTrackPos = new int[20];
        activeObjectLateral = new int[20];
        activeObjectAltitude = new int[20];
        activeObjectOwner = new byte[20];
        activeObjectUsed = new boolean[20];
        scoreGains = new int[]{8, 8, 10, 10, 5, 100, 250, 500, 800, 1200, 100, 250, 500, 800, 1200, 300, 800, 1500, 300, 800, 1500, 3, 5, 500, 150};
        trickGroupTextIds = new int[]{196, 197, 198, 199, 200};
        // Height taken from the frame metrics of digit sprite 383.
        digitHeight = Gfx.frameMetrics[383][4];
        messageLog = new String[2];
        bestRunScores = new int[6];
        targetRunScores = new int[6];
        bonusFlags = new byte[3];
        bestPlaces = new byte[6];
        stageBestScores = new int[3][2];
        projectiles = new int[6][8];
        // Five trick-id bit sets, indexed by mission field 5.
        trickGroupMasks = new int[]{0x1007FE0, 0x1F8000, 0x1F, 0xC00000, 0x200000};
        lineHeight = Gfx.metrics[0];
        hudMargin = Gfx.metrics[1] / 2;
        hudBlockHeight = Gfx.metrics[1] * 5 + hudMargin;
        hudSplitY = Gfx.metrics[0] + hudBlockHeight;
        hudHalf = Gfx.metrics[1] / 2;
        hudHeight = hudSplitY + hudHalf + Gfx.metrics[0] + Gfx.metrics[1];
        // With font heights 12 and 10 this gives a margin of 5, block 55, split row 67 and total
        // 94, so the box starts at row 17.
        hudTop = (128 - hudHeight) / 2;
        rowSpacing = Gfx.metrics[1] * 2;
        rowHalf = Gfx.metrics[1] / 2;
        listHeight = Gfx.metrics[0] + rowSpacing + rowHalf + Gfx.metrics[0] + Gfx.metrics[1];
        listTop = (128 - listHeight) / 2;
        bottomHalf = Gfx.metrics[1] / 2;
        bottomHeight = Gfx.metrics[1] * 2 + Gfx.metrics[0] + bottomHalf;
        bottomTotal = Gfx.metrics[0] + bottomHeight;
        bottomTop = (128 - bottomTotal) / 2;
        resumeItemTexts = new short[]{321};
        soundItemTexts = new short[]{47, 46};
        vibeItemTexts = new short[]{44, 45};
        quitItemTexts = new short[]{322};
        abortItemTexts = new short[]{372};
        tricksItemTexts = new short[]{128};
        retryQuitTexts = new short[][]{{323}, {322}};
        manualMeterHeight = Gfx.frameMetrics[393][4];
        manualMeterWidth = Gfx.frameMetrics[393][3] + Gfx.frameMetrics[393][3] / 2;
        railMeterWidth = Gfx.frameMetrics[394][3];
        railMeterHeight = Gfx.frameMetrics[394][4] + Gfx.frameMetrics[394][4] / 2;
        // Two small-font lines minus 5: the vertical step between stacked HUD boxes.
        hudLineHeight = Gfx.fontHeights[1] * 2 - 5;
        listOffset = Gfx.metrics[1] / 2;
        textBlockIds = new short[1];
        textBlockLines = new byte[1];
        resultBoxHeight = 32 + Gfx.metrics[0] * 2 + Gfx.metrics[1] * 2;
        resultBoxTop = (128 - resultBoxHeight) / 2;
        // Row height is the larger of a text line and the check-mark sprite plus 6, so either
        // fits.
        statRowHeight = Math.max(Gfx.metrics[1], Gfx.frameMetrics[49][4] + 6);
        statBarHeight = Math.max(Gfx.metrics[1] * 4, Gfx.frameMetrics[49][4] + 6);
        statBlockHeight = statRowHeight + statBarHeight;
        statBarTop = statRowHeight + (statBarHeight - Gfx.metrics[1] * 4) / 2;
        panelHeight = statBlockHeight + Gfx.metrics[0] + 16;
        panelTop = (128 - panelHeight) / 2;
        // Three popup slots living 24 paints, half-life and scale 12.
        popupSlots = 3;
        popupDuration = 24;
        popupMidTime = popupDuration / 2;
        popupScale = popupDuration / 2;
        popupOffsetY = 6;
        popupActive = new boolean[popupSlots];
        popupAge = new int[popupSlots];
        // Mission letters and their argument counts share one index, the stored type.
        missionCodeChars = new char[]{'s', 't', 'k', 'g', 'o', 'c', 'r', 'h', 'f', 'p', 'b'};
        missionCodeArgCounts = new int[]{3, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3};
        missionFieldChars = new char[]{'x', 't', 'u', 'n'};
        flashColors = new int[]{0xFFFF00, 0xFFCC00, 0xFF9900, 0xFF6600, 0xFF9900, 0xFFCC00};
        burstEffects = new int[9][5];
        skyTints = new int[]{6711005, 0, 16750848};
    }

    /**
     * Performs the one-time work when GameState enters a race state: loads or resets data, lays
     * out text and sets the soft-key labels; unknown states return without touching the labels.
     */
    public static void enterState() {
        byte rightLabel;
        byte leftLabel;
        byte sound;
        switch (GameState.state) {
            // Track start: loads the track and resets camera, objects, riders and palettes before
            // choosing the first playable state.
            case 100:
                {
                    Overlay.loadTexts((byte) 2);
                    loadTrack(currentLevel);
                    // The horizon image width is read before anything scrolls it.
                    tileWidth = ((Image) Gfx.images[46 + levelSpriteOffset[currentLevel]][0]).getWidth();
                    backgroundScroll = 1073741823;
                    showMessage = false;
                    selectedSlot = -1;
                    stageProgress = 0;
                    // 64 puts the horizon in the middle row until tick follows the rider's ground
                    // level.
                    horizonY = 64;
                    targetTilt = 0;
                    currentTilt = 0;
                    atMissionMarker = false;
                    for (int rail = 0; rail < 4; rail++) {
                        railX[rail] = 0;
                        railY[rail] = 0;
                    }
                    currentSegment = 0;
                    trackLength = 0;
                    // trackLength is the sum of all segment lengths.
                    for (int seg = 0; seg < segmentCount; seg++) {
                        trackLength += segmentLength[seg];
                    }
                    // Places the camera 2000 into the second lap of positions, matching the offset
                    // resetRace also uses.
                    cameraTrackPos = trackLength + 2000;
                    cameraCenterX = 0;
                    for (int i = 0; i < activeObjectIds.length; i++) {
                        activeObjectIds[i] = 0;
                    }
                    for (int i = 0; i < activeObjectTrackPos.length; i++) {
                        activeObjectTrackPos[i] = 0;
                    }
                    // Starts the object ring at slot 19 with position 0, which stops the collision
                    // walk until buildFrames spawns objects.
                    activeObjectHead = 19;
                    activeObjectTrackPos[activeObjectHead] = 0;
                    nextObjectIndex = 0;
                    score = 0;
                    riderCount = 1;
                    // The race mode runs four riders, the other modes only the player.
                    if (gameMode == 2) {
                        riderCount = 4;
                    }
                    for (int i = 0; i < riderCount; i++) {
                        riders[i].initPlayer(i);
                    }
                    clearBursts();
                    buildPalettes();
                    // Size steps depend only on the projection, so they are built once and kept.
                    if (depthSizeSteps == null) {
                        buildSizeSteps();
                    }
                    // Builds the whole ring of frames ahead of the new camera position.
                    buildFrames(true);
                    // The race mode begins with the countdown, the others go straight to riding.
                    GameState.setState(gameMode == 2 ? 101 : 102);
                    resetStreak(true);
                    GameState.setTimer(30);
                    Input.leftSoftKeyLabel = 0;
                    rightLabel = 3;
                    break;
                }
            // Countdown: starts at 4 so the banner shows 3, 2, 1 and then the start text.
            case 101:
                countdownValue = 4;
                countdownTicks = 0;
                Input.leftSoftKeyLabel = 0;
                rightLabel = 3;
                break;
            case 102:
                Input.leftSoftKeyLabel = 0;
                rightLabel = 3;
                break;
            // Mission offer: banks the running streak first, then wraps the description text of
            // this mission type.
            case 103:
                {
                    commitScore(true);
                    textBlockIds[0] = (short) (352 + levelSetups[currentLevel][offeredMission][0]);
                    textBlockLines[0] = 0;
                    confirmChoice = true;
                    Gfx.wrapText(textBlockIds, textBlockLines, 120, 1, -1);
                    // Remembers the run progress so that starting or retrying the mission restores
                    // it.
                    progressBeforeMission = stageProgress;
                    leftLabel = 1;
                    Input.leftSoftKeyLabel = leftLabel;
                    rightLabel = 0;
                    break;
                }
            // Retry prompt: missionResult chooses the failure text.
            case 104:
                {
                    textBlockIds[0] = (short) (339 + missionResult);
                    textBlockLines[0] = 0;
                    confirmChoice = true;
                    Gfx.wrapText(textBlockIds, textBlockLines, 120, 1, -1);
                    leftLabel = 1;
                    Input.leftSoftKeyLabel = leftLabel;
                    rightLabel = 0;
                    break;
                }
            // Mission success: keeps the old best for display, then stores the new result in the
            // unit the mission type counts.
            case 105:
                {
                    bestScoreDisplay = bestScores[currentLevel][selectedSlot];
                    // Score-based types keep score, the trick-group type keeps stageScore, and the
                    // counting types keep their own counter.
                    switch (missionType) {
                        case 0:
                        case 6:
                        case 7:
                        case 10:
                            if (score > bestScores[currentLevel][selectedSlot]) {
                                bestScores[currentLevel][selectedSlot] = score;
                            }
                            break;
                        case 1:
                            if (stageScore > bestScores[currentLevel][selectedSlot]) {
                                bestScores[currentLevel][selectedSlot] = stageScore;
                            }
                            break;
                        case 2:
                        case 8:
                            if (pickupCount > bestScores[currentLevel][selectedSlot]) {
                                bestScores[currentLevel][selectedSlot] = pickupCount;
                            }
                            break;
                        case 3:
                        case 4:
                            if (hitCount > bestScores[currentLevel][selectedSlot]) {
                                bestScores[currentLevel][selectedSlot] = hitCount;
                            }
                            break;
                        case 5:
                            if (critterCount > bestScores[currentLevel][selectedSlot]) {
                                bestScores[currentLevel][selectedSlot] = critterCount;
                            }
                            break;
                        case 9:
                            if (bonusCount > bestScores[currentLevel][selectedSlot]) {
                                bestScores[currentLevel][selectedSlot] = bonusCount;
                            }
                            break;
                        default:
                            break;
                    }
                    leftLabel = 1;
                    Input.leftSoftKeyLabel = leftLabel;
                    rightLabel = 0;
                    break;
                }
            // Pause menu; the right soft key backs out.
            case 106:
                showPauseMenu();
                Input.leftSoftKeyLabel = 1;
                rightLabel = 2;
                break;
            // Quit-confirmation dialog.
            case 107:
                GameMain.setupDialog(64, 371, 0, 1, false, false);
                Input.leftSoftKeyLabel = 1;
                rightLabel = 2;
                break;
            // Abort-mission dialog.
            case 111:
                GameMain.setupDialog(64, 370, 0, 1, false, false);
                Input.leftSoftKeyLabel = 1;
                rightLabel = 2;
                break;
            // Reward screen: wraps the reward text and sizes the box, one line taller for a trick
            // reward because its name is drawn too.
            case 112:
                textBlockIds[0] = (short) (366 + missionData[1]);
                textBlockLines[0] = 0;
                messageLines = Gfx.wrapText(textBlockIds, textBlockLines, 120, 1, -1);
                messageTotalHeight = Gfx.metrics[0] + listOffset + messageLines * Gfx.metrics[1];
                if (missionData[1] == 1) {
                    messageTotalHeight += Gfx.metrics[1];
                }
                messageBoxY = (128 - messageTotalHeight) / 2;
                // Applies the reward of the finished mission's reward field.
                switch (missionData[1]) {
                    case 0:
                        // Extra costume count, clamped to the maximum.
                        GameMain.extraCostume++;
                        if (GameMain.extraCostume > GameMain.maxExtraCostumes) {
                            GameMain.extraCostume = GameMain.maxExtraCostumes;
                        }
                        break;
                    case 1:
                        // Unlocks at most five tricks.
                        if (unlockedTricks < 5) {
                            unlockedTricks++;
                        }
                        break;
                    case 2:
                        {
                            // Raises the first level lower than the one before it; with {2, 2, 1,
                            // 1} that gives {2, 2, 2, 1}, then {2, 2, 2, 2}, and only when all are
                            // equal is level 0 raised, capped at 3.
                            int step = 1;
                            while (step < 4) {
                                if (upgradeLevels[step] < upgradeLevels[step - 1]) {
                                    upgradeLevels[step]++;
                                    break;
                                }
                                step++;
                            }
                            if (step == 4 && upgradeLevels[0] < 3) {
                                upgradeLevels[0]++;
                            }
                            break;
                        }
                    default:
                        break;
                }
                leftLabel = 1;
                Input.leftSoftKeyLabel = leftLabel;
                rightLabel = 0;
                break;
            // Trick list shown over the paused race.
            case 113:
                GameMain.setupList(16, 21, 96, 85, 0, 1);
                GameMain.buildTrickList();
                Input.leftSoftKeyLabel = 0;
                rightLabel = 2;
                break;
            // Run result: keeps the best stageProgress for the level, stores it and plays the
            // result jingle.
            case 115:
                if (stageProgress > bestRunScores[currentLevel]) {
                    bestRunScores[currentLevel] = stageProgress;
                }
                Overlay.store(0);
                Overlay.store(1);
                Audio.stopAll();
                sound = 1;
                Audio.play(sound, false, 0);
                leftLabel = 1;
                Input.leftSoftKeyLabel = leftLabel;
                rightLabel = 0;
                break;
            // Score-mode result: keeps the old stage best for display, then stores a higher score.
            case 116:
                stageBestRecord = stageBestScores[currentLevel / 2][currentLevel % 2];
                if (score > stageBestScores[currentLevel / 2][currentLevel % 2]) {
                    stageBestScores[currentLevel / 2][currentLevel % 2] = score;
                }
                Overlay.store(0);
                Overlay.store(1);
                Audio.stopAll();
                sound = 1;
                Audio.play(sound, false, 0);
                leftLabel = 1;
                Input.leftSoftKeyLabel = leftLabel;
                rightLabel = 0;
                break;
            // Loading screen: queues every sprite this level needs, picks a tip and returns early
            // so the soft-key labels stay cleared.
            case 117:
                {
                    Input.leftSoftKeyLabel = 0;
                    Input.rightSoftKeyLabel = 0;
                    Gfx.clearSprites();
                    Gfx.loadSprite(4);
                    Gfx.loadSprite(5);
                    Gfx.loadSprite(6);
                    Gfx.loadSprite(7);
                    // Recoloured variants of sheets 4 and 5 are queued with the base sheets.
                    Gfx.loadSpriteRecolored(4, new byte[]{0, 1});
                    Gfx.loadSpriteRecolored(5, new byte[]{0, 1, -1});
                    Gfx.flush();
                    Gfx.clearSprites();
                    Gfx.loadSprite(4);
                    Gfx.loadSprite(5);
                    Gfx.loadSprite(6);
                    Gfx.loadSprite(7);
                    Gfx.loadSpriteRecolored(4, new byte[]{0, 1});
                    Gfx.loadSpriteRecolored(5, new byte[]{0, 1, -1});
                    Gfx.loadSprite(46 + levelSpriteOffset[currentLevel]);
                    // Creates a fresh player of the chosen character and marks its two rider
                    // sheets before loading them.
                    riders[0] = null;
                    riders[0] = new Player();
                    riders[0].kind = GameMain.characterIndex;
                    Gfx.spriteFlags[Player.riderSheets[riders[0].kind]] = 1;
                    Gfx.spriteFlags[Player.riderSheets[riders[0].kind] + 1] = 1;
                    Gfx.loadSprite(Player.riderSheets[riders[0].kind]);
                    if (gameMode == 2) {
                        // The three extra race riders alternate between the two characters and
                        // have their sheet flags cleared.
                        for (int i = 1; i < 4; i++) {
                            riders[i] = null;
                            riders[i] = new Player();
                            riders[i].kind = (GameMain.characterIndex + i) % 2;
                            Gfx.spriteFlags[Player.riderSheets[riders[i].kind]] = 0;
                            Gfx.spriteFlags[Player.riderSheets[riders[i].kind] + 1] = 0;
                            Gfx.loadSprite(Player.riderSheets[riders[i].kind]);
                        }
                    }
                    Gfx.loadSprite(39);
                    Gfx.loadSprite(40);
                    Gfx.loadSprite(49);
                    Gfx.loadSprite(37);
                    Gfx.loadSprite(20);
                    Gfx.loadSprite(38);
                    // Loads the extra sprites used by mission types 8, 5, 7 and 2 present on this
                    // level.
                    for (int i = 0; i < levelSetups[currentLevel].length; i++) {
                        int spriteId;
                        if (levelSetups[currentLevel][i][0] == 8) {
                            spriteId = 44;
                        } else if (levelSetups[currentLevel][i][0] == 5) {
                            spriteId = 35;
                        } else if (levelSetups[currentLevel][i][0] == 7) {
                            Gfx.loadSprite(42);
                            spriteId = 43;
                        } else {
                            if (levelSetups[currentLevel][i][0] != 2) {
                                continue;
                            }
                            spriteId = 41;
                        }
                        Gfx.loadSprite(spriteId);
                    }
                    // Odd levels also load an extra sheet chosen by the level pair.
                    if (currentLevel % 2 == 1) {
                        Gfx.loadSprite(54 + currentLevel / 2);
                    }
                    Gfx.loadSprite(8);
                    Gfx.loadSpriteRecolored(8, new byte[]{0, 1});
                    // A chosen costume recolours the player's three rider sheets with palette 2 +
                    // costume + 4 × character.
                    if (GameMain.costumeIndex > 0) {
                        Gfx.loadSpriteRecolored(Player.riderSheets[GameMain.characterIndex], new byte[]{(byte) (2 + GameMain.costumeIndex + (GameMain.characterIndex << 2))});
                        Gfx.loadSpriteRecolored(Player.riderSheets[GameMain.characterIndex] + 1, new byte[]{(byte) (2 + GameMain.costumeIndex + (GameMain.characterIndex << 2))});
                        Gfx.loadSpriteRecolored(Player.riderSheets[GameMain.characterIndex] + 2, new byte[]{(byte) (2 + GameMain.costumeIndex + (GameMain.characterIndex << 2))});
                    }
                    // One of five tips, text ids 108 to 112.
                    int tip = Input.randomBelow(5);
                    textBlockIds[0] = (short) (108 + tip);
                    tipLines = Gfx.wrapText(textBlockIds, textBlockLines, 120, 1, -1);
                    int logoHeight = Gfx.images[7][0] == null ? 0 : ((Image) Gfx.images[7][0]).getHeight();
                    // Centres the tip between the logo image and the progress bar at row 120.
                    tipTop = 8 + logoHeight + (120 - logoHeight - 8 - Gfx.metrics[0] - tipLines * Gfx.metrics[1]) / 2;
                    GameState.loading = false;
                    Gfx.flush();
                    return;
                }
            // Retry or quit screen: lays out the two items, centres the box and places the menu
            // under its two-line title.
            case 118:
                Menu.layout(retryQuitTexts, 64, 100, 0, Gfx.metrics[0], 0, -1, Graphics.TOP | Graphics.HCENTER, 1, 1, 0);
                messageBoxHeight = Menu.itemCount * Gfx.metrics[1] + 16 + (8 + Gfx.metrics[0]);
                messageBoxTop = (128 - messageBoxHeight) / 2;
                Menu.originY = (short) (messageBoxTop + 8 + Gfx.metrics[0] + 8);
                Audio.stopAll();
                sound = 2;
                Audio.play(sound, false, 0);
                leftLabel = 1;
                Input.leftSoftKeyLabel = leftLabel;
                rightLabel = 0;
                break;
            case 119:
                // the race result: keep the best place (1-4; 0 = never raced), then the result jingle as 120
                if (bestPlaces[currentLevel] == 0 || riders[0].racePlace + 1 < bestPlaces[currentLevel]) {
                    bestPlaces[currentLevel] = (byte) (riders[0].racePlace + 1);
                }
                Overlay.store(0);
            // Bonus found, and the tail of the race result: plays the result jingle.
            case 120:
                Audio.stopAll();
                sound = 1;
                Audio.play(sound, false, 0);
                leftLabel = 1;
                Input.leftSoftKeyLabel = leftLabel;
                rightLabel = 0;
                break;
            // Other states set no soft keys.
            default:
                return;
        }
        Input.rightSoftKeyLabel = rightLabel;
    }

    /**
     * Runs one frame: handles the input of the result and prompt states, advances the race through
     * tick, then projects the player to set its screen position and shadow row.
     */
    public static void update() {
        switch (GameState.state) {
            // Mission offer: a finished mission asks yes or no, with keys 2 and 3 moving the
            // cursor and keys 4 and 5 confirming; an unfinished one starts at once on 4 or 5.
            case 103:
                tick();
                if (missionDone[currentLevel][offeredMission]) {
                    if (!Input.pressed((byte) 2, true) && !Input.pressed((byte) 3, true)) {
                        if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                            break;
                        }
                        if (confirmChoice) {
                            startMission(offeredMission, false);
                            GameState.setState(102);
                            break;
                        }
                        // Declining forgets the offer and keeps riding.
                        offeredMission = -1;
                        selectedSlot = -1;
                        GameState.setState(102);
                        break;
                    }
                    confirmChoice = !confirmChoice;
                    break;
                }
                if (!Input.pressed((byte) 4, false) && !Input.pressed((byte) 5, true)) {
                    break;
                }
                startMission(offeredMission, false);
                GameState.setState(102);
                break;
            // Retry prompt: yes restarts the same mission, no returns to free riding.
            case 104:
                tick();
                if (!Input.pressed((byte) 2, true) && !Input.pressed((byte) 3, true)) {
                    if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                        break;
                    }
                    if (confirmChoice) {
                        startMission(selectedSlot, false);
                        // Snaps the player onto the camera's frame pair and its ground height so
                        // the restart begins on the road.
                        riders[0].nextFrameSlot = nextFrame;
                        riders[0].frameSlot = backFrame;
                        riders[0].groundLevel = riders[0].prevAltitude = frameHeight[riders[0].frameSlot];
                        riders[0].altitude = riders[0].prevAltitude = riders[0].groundLevel;
                        GameState.setState(102);
                        break;
                    }
                    selectedSlot = -1;
                    GameState.setState(102);
                    break;
                }
                confirmChoice = !confirmChoice;
                break;
            // Mission success: exceptions from tick or the input check are printed and swallowed
            // so this screen cannot stop the loop.
            case 105:
                try {
                    tick();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                        break;
                    }
                    // A first completion with a reward field other than 3 opens the reward screen;
                    // otherwise riding resumes.
                    if (!missionDone[currentLevel][selectedSlot] && missionData[1] != 3) {
                        GameState.setState(112);
                        missionDone[currentLevel][selectedSlot] = true;
                        selectedSlot = -1;
                        break;
                    }
                    missionDone[currentLevel][selectedSlot] = true;
                    selectedSlot = -1;
                    GameState.setState(102);
                    break;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            // Reward screen: 4 or 5 returns to riding.
            case 112:
                tick();
                if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                    break;
                }
                selectedSlot = -1;
                GameState.setState(102);
                break;
            // Coasting after the finish: while the player is in state 6 its speeds shrink by a
            // quarter per step, so 400 becomes 300 then 225, and the state clears when the
            // animation step ends.
            case 114:
                tick();
                if (riders[0].state == 6) {
                    riders[0].advanceFrame();
                    for (int step = 0; step < GameState.stepsPerFrame; step++) {
                        riders[0].velX = riders[0].velX * 3 / 4;
                        riders[0].speed = riders[0].speed * 3 / 4;
                    }
                    if (riders[0].stepDone) {
                        riders[0].state = 0;
                    }
                }
                if (riders[0].state == 10) {
                    riders[0].state = 0;
                }
                break;
            // Score-mode result: leaves through the state-change hub with return target 6.
            case 116:
                tick();
                if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                    break;
                }
                GameMain.returnState = 6;
                GameState.setState(99);
                break;
            // Loading screen: only continues once every queued sprite is loaded.
            case 117:
                if (Input.pressed((byte) 4, true) && Gfx.loadedCount == Gfx.totalCount) {
                    GameState.setState(100);
                    Audio.stopAll();
                }
                break;
            // Race result: leaves with return target 7.
            case 119:
                tick();
                if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                    break;
                }
                GameMain.returnState = 7;
                GameState.setState(99);
                break;
            // Bonus screen: back to riding.
            case 120:
                tick();
                if (!Input.pressed((byte) 4, true) && !Input.pressed((byte) 5, true)) {
                    break;
                }
                GameState.setState(102);
                break;
            default:
                tick();
                break;
        }
        // Projects the player at the fixed rider depth 5096 from its lateral position and
        // altitude.
        projectPoint(cameraCenterX + riders[0].posX, horizonY + riders[0].altitude - riders[0].cameraOffset, 5096);
        riders[0].screenX = projX;
        riders[0].screenY = projY;
        // In the air or in states 7 and 8 the shadow row comes from the ground height; otherwise
        // baseY equals the rider's own row.
        if (riders[0].airborne || riders[0].state == 7 || riders[0].state == 8) {
            projectY(horizonY + riders[0].groundLevel - riders[0].cameraOffset, 5096);
        }
        riders[0].baseY = projY;
    }

    /**
     * Advances the race by one frame: pause key, race places, mission timer, state changes at the
     * end of the track, rider physics, frame building, tilt and rider updates.
     */
    private static void tick() {
        // the race only advances while driving, counting down or coasting to a stop
        boolean halted = GameState.state != 102 && GameState.state != 114 && GameState.state != 101;
        if (!halted) {
            // Key 6 opens the pause menu from any running state.
            if (Input.pressed((byte) 6, false)) {
                GameState.setState(106);
            }
            // Race places: each rider starts at the last place and moves up one for every rider
            // with a smaller track position, so positions 500, 300, 300, 100 give places 0, 2, 2,
            // 3.
            if (gameMode == 2) {
                int[] positions = new int[4];
                for (int v = 0; v < riders.length; v++) {
                    positions[v] = riders[v].trackPos;
                }
                for (int v = 0; v < riders.length; v++) {
                    int rank = riders.length - 1;
                    for (int v2 = 0; v2 < riders.length; v2++) {
                        if (riders[v].trackPos > positions[v2]) {
                            rank--;
                        }
                    }
                    riders[v].racePlace = rank;
                }
            }
            // The mission timer counts down by the steps in this frame; at zero the running
            // mission is judged.
            if (selectedSlot != -1) {
                missionTimer -= GameState.stepsPerFrame;
                if (missionTimer <= 0) {
                    missionTimer = 0;
                    // Score types pass on score, the trick-group type on stageScore, the counting
                    // types on their counters; missionResult picks the failure text.
                    switch (missionType) {
                        case 0:
                        case 6:
                        case 7:
                            if (score >= missionTarget) {
                                GameState.setState(105);
                                break;
                            }
                            GameState.setState(104);
                            missionResult = 1;
                            break;
                        case 1:
                            if (stageScore < missionTarget) {
                                GameState.setState(104);
                                missionResult = 4;
                                break;
                            }
                            GameState.setState(105);
                            break;
                        case 2:
                        case 8:
                            if (pickupCount >= pickupTarget) {
                                GameState.setState(105);
                                break;
                            }
                            GameState.setState(104);
                            missionResult = 2;
                            break;
                        // Type 3 has no success test here, so running out of time fails it.
                        case 3:
                            missionResult = 0;
                            GameState.setState(104);
                            break;
                        case 4:
                            if (hitCount >= hitTarget) {
                                GameState.setState(105);
                                break;
                            }
                            GameState.setState(104);
                            missionResult = 0;
                            break;
                        case 5:
                            if (critterCount >= critterTarget) {
                                GameState.setState(105);
                                break;
                            }
                            GameState.setState(104);
                            missionResult = 2;
                            break;
                        // Types 9 and 10 drop the second rider they added, whatever the outcome.
                        case 9:
                            if (bonusCount >= missionTarget) {
                                GameState.setState(105);
                                riderCount = 1;
                                riders[1] = null;
                                break;
                            }
                            GameState.setState(104);
                            missionResult = 1;
                            riderCount = 1;
                            riders[1] = null;
                            break;
                        case 10:
                            if (rivalHealth <= 0) {
                                GameState.setState(105);
                                riderCount = 1;
                                riders[1] = null;
                                break;
                            }
                            GameState.setState(104);
                            missionResult = 1;
                            riderCount = 1;
                            riders[1] = null;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (GameState.state == 102) {
                // Reaching the last segment starts the coast to a stop.
                if (currentSegment >= segmentCount - 1) {
                    GameState.setState(114);
                }
            } else if (GameState.state == 101) {
                // Countdown: each digit lasts 31 ticks, and the race starts when the value was
                // already 0 before this decrement.
                for (int step = 0; step < GameState.stepsPerFrame; step++) {
                    countdownTicks++;
                }
                if (countdownTicks > 30) {
                    countdownTicks = 0;
                    if (countdownValue-- == 0) {
                        GameState.setState(102);
                    }
                }
            } else if (GameState.state == 114 && riders[0].speed == 0) {
                if (gameMode == 0) {
                    GameState.setState(115);
                } else if (gameMode == 1) {
                    GameState.setState(116);
                } else if (gameMode == 2) {
                    GameState.setState(119);
                }
            }
            for (int i = 0; i < riderCount; i++) {
                riders[i].tickPhysics();
            }
        }
        // Frames are rebuilt even when the race is halted, so the camera values stay current for
        // painting.
        buildFrames(false);
        if (!halted) {
            // Keeps the player's ground at a fixed world height so it projects to the same screen
            // row.
            horizonY = 64 - riders[0].groundLevel;
            // A height change of 80 over the camera's strip gives -(80 / 2 / 4) << 8 = -2560, i.e.
            // 10 steps of 256.
            targetTilt = -(heightDelta / 2 / 4) << 8;
            if (currentTilt < targetTilt) {
                currentTilt += 256 * GameState.stepsPerFrame;
                if (currentTilt > targetTilt) {
                    currentTilt = targetTilt;
                }
            } else if (currentTilt > targetTilt) {
                currentTilt -= 256 * GameState.stepsPerFrame;
                if (currentTilt < targetTilt) {
                    currentTilt = targetTilt;
                }
            }
            // The streak message disappears 1750 ms after the streak ended.
            if (streakBroken && System.currentTimeMillis() - lastEventTime > 1750L) {
                showMessage = false;
            }
            for (int i = 0; i < riderCount; i++) {
                riders[i].update();
            }
            // In states below 12 the horizon scrolls with the curve, scaled by how fast the player
            // rides relative to its target speed.
            if (riders[0].state < 12) {
                backgroundScroll -= (segmentCurve[currentSegment] << 4) * GameState.stepsPerFrame * riders[0].speed / riders[0].targetSpeed;
            }
        }
        // Three quarters of the player's lateral offset moves the view.
        cameraOriginX = cameraCenterX + riders[0].posX - riders[0].posX / 4;
    }

    /**
     * Finds objects that the given rider passed this step, from prevTrackPos to trackPos, tests a
     * swept box against each and applies its effect: launch, crash, mission count, state change or
     * bonus.
     */
    public static void collideObjects(Player player) {
        // Objects are visited from the newest slot downward in distance until one lies behind the
        // rider's previous position.
        int start = activeObjectHead;
        // walks the ring of active objects, wrapping from slot 19 back to 0
        scan:
        while (true) {
            activeObjectCursor = start;
            while (activeObjectTrackPos[activeObjectCursor] >= player.prevTrackPos) {
                // Only objects not yet ahead of the rider are tested this step.
                if (activeObjectTrackPos[activeObjectCursor] <= player.trackPos) {
                    int kind;
                    // Kinds 9 and 10 count as mission events while a mission runs: kind 9 succeeds
                    // in state 11, kind 10 in the air, either when the rider passes below the
                    // object's altitude, and only once per slot.
                    if (((kind = trackObjects[activeObjectIds[activeObjectCursor]][0]) == 9 || kind == 10) && selectedSlot != -1) {
                        if ((kind == 9 && player.state == 11 || kind == 10 && player.airborne || player.altitude < activeObjectAltitude[activeObjectCursor]) && !activeObjectUsed[activeObjectCursor]) {
                            activeObjectUsed[activeObjectCursor] = true;
                            hitCount++;
                            if (Audio.clips[4] != null) {
                                Audio.stopAll();
                            }
                            Audio.play((byte) 9, false, 0);
                        } else {
                            Input.vibrate();
                        }
                        // Every passing is an event; after eventTarget events the mission succeeds
                        // if enough of them were hits.
                        eventCount++;
                        if (eventCount >= eventTarget) {
                            if (hitCount < hitTarget) {
                                GameState.setState(104);
                                missionResult = 5;
                            } else {
                                GameState.setState(105);
                            }
                        }
                    }
                    // Kind 0 uses its subtype's radius, other kinds their kind's width.
                    int radius = kind == 0 ? trackObjectRadius[trackObjects[activeObjectIds[activeObjectCursor]][1]] : objectWidths[trackObjects[activeObjectIds[activeObjectCursor]][0]];
                    int lateral = activeObjectLateral[activeObjectCursor];
                    int lo;
                    int hi;
                    // The rider's lateral sweep this step, ordered low to high so a fast move
                    // cannot pass through an object.
                    if (player.posX < player.prevX) {
                        lo = player.posX;
                        hi = player.prevX;
                    } else {
                        lo = player.prevX;
                        hi = player.posX;
                    }
                    // Object at lateral 100 with radius 30 spans 70 to 130, so a move from 60 to
                    // 80 overlaps it.
                    if (lateral + radius > lo && lateral - radius < hi) {
                        int halfHeight = kind == 0 ? trackObjectHalfHeight[trackObjects[activeObjectIds[activeObjectCursor]][1]] : objectHeights[trackObjects[activeObjectIds[activeObjectCursor]][0]];
                        int objAltitude = activeObjectAltitude[activeObjectCursor];
                        int lowY;
                        int highY;
                        // Vertical sweep from the previous to the current altitude, tested the
                        // same way against the object's half height.
                        if (player.altitude < player.prevAltitude) {
                            lowY = player.altitude;
                            highY = player.prevAltitude;
                        } else {
                            lowY = player.prevAltitude;
                            highY = player.altitude;
                        }
                        if (objAltitude + halfHeight >= lowY && objAltitude - halfHeight <= highY) {
                            if (kind == 0) {
                                // Subtype 0 launches an airborne rider that is not in state 5;
                                // every other kind-0 hit ends the streak without banking it and
                                // knocks the rider out.
                                if (trackObjects[activeObjectIds[activeObjectCursor]][1] == 0 && player.airborne && player.state != 5) {
                                    // At full speed the jump velocity is -4266, at half speed
                                    // -2133.
                                    player.jumpVelocity = -4266 * player.speed / player.targetSpeed;
                                    player.state = 1;
                                    player.canCatchRail = true;
                                    player.canStartTrick = true;
                                    player.airborne = true;
                                    player.setFrame(0, 0);
                                    Audio.play((byte) 4, false, 0);
                                } else {
                                    endStreak(player.isHuman, false);
                                    player.knockOut();
                                }
                            } else if (kind <= 6) {
                                if (!streakBroken && player.state != 10) {
                                    endStreak(player.isHuman, true);
                                    resetStreak(player.isHuman);
                                }
                                player.jumpVelocity = -5973;
                                if (kind <= 3) {
                                    player.jumpVelocity = -4266;
                                }
                                // In state 11 the stored charge adds to the launch and is
                                // consumed.
                                if (player.state == 11) {
                                    player.jumpVelocity -= player.charge;
                                    player.charge = 0;
                                }
                                // The launch scales with speed relative to the target speed, and
                                // leaves any rail.
                                player.jumpVelocity = player.jumpVelocity * player.speed / player.targetSpeed;
                                player.railMode = -1;
                                player.state = 1;
                                player.airborne = true;
                                player.canStartTrick = true;
                                player.canCatchRail = true;
                                player.setFrame(0, 0);
                                Audio.play((byte) 4, false, 0);
                            } else if (activeObjectOwner[activeObjectCursor] == selectedSlot && !activeObjectUsed[activeObjectCursor] && selectedSlot != -1) {
                                if (kind == 7) {
                                    activeObjectUsed[activeObjectCursor] = true;
                                    // Kind 7 adds 60 ticks to the mission timer and counts a hit.
                                    missionTimer += 60;
                                    hitCount++;
                                    Input.vibrate();
                                    Audio.play((byte) 7, false, 0);
                                } else if (kind == 8) {
                                    hitCount++;
                                    activeObjectUsed[activeObjectCursor] = true;
                                    GameState.setState(105);
                                    Input.vibrate();
                                    Audio.play((byte) 7, false, 0);
                                } else if (kind == 11 && missionType == 2) {
                                    activeObjectUsed[activeObjectCursor] = true;
                                    pickupCount++;
                                    Input.vibrate();
                                    Audio.play((byte) 5, false, 0);
                                    addBurst(1, player.screenX, player.screenY, 16720418);
                                } else if (kind == 14 && missionType == 8) {
                                    activeObjectUsed[activeObjectCursor] = true;
                                    pickupCount++;
                                    Input.vibrate();
                                    Audio.play((byte) 5, false, 0);
                                    addBurst(1, player.screenX, player.screenY, 16750848);
                                } else if (kind == 12 && missionType == 5) {
                                    activeObjectUsed[activeObjectCursor] = true;
                                    critterCount++;
                                    Input.vibrate();
                                    Audio.play((byte) 5, false, 0);
                                    addBurst(1, player.screenX, player.screenY, 2293538);
                                } else if (kind == 13) {
                                    activeObjectUsed[activeObjectCursor] = true;
                                    player.nextState = player.state;
                                    player.waitTimer = 0;
                                    player.state = 12;
                                    Input.vibrate();
                                }
                            }
                            // Outside the race mode, the first bonus object of a level pair sets
                            // its flag and opens the bonus screen.
                            if (!isRaceMode() && bonusFlags[currentLevel / 2] == 0 && (kind == 15 || kind == 16 || kind == 17)) {
                                bonusFlags[currentLevel / 2] = 1;
                                Input.vibrate();
                                Audio.play((byte) 5, false, 0);
                                GameState.setState(120);
                            }
                        }
                    } else {
                        // A lateral miss still counts kinds 7 and 8 of the running mission; kind 8
                        // also adds the streak when the rider is in state 0 and ends the mission.
                        int kindHere = trackObjects[activeObjectIds[activeObjectCursor]][0];
                        if (activeObjectOwner[activeObjectCursor] == selectedSlot && !activeObjectUsed[activeObjectCursor] && (kindHere == 7 || kindHere == 8)) {
                            hitCount++;
                            if (kindHere == 8) {
                                activeObjectUsed[activeObjectCursor] = true;
                                if (player.state == 0) {
                                    score += streakScore;
                                }
                                GameState.setState(105);
                            }
                        }
                    }
                }
                // After slot 19 the walk restarts at slot 0.
                activeObjectCursor++;
                if (activeObjectCursor >= 20) {
                    start = 0;
                    continue scan;
                }
            }
            return;
        }
    }

    /**
     * Reports whether the rider's lateral sweep this step overlaps any kind-0 object in the ring,
     * checking all 20 slots without regard to track position.
     */
    public static boolean isNearObstacle(Player player) {
        boolean near = false;
        for (int idx = 0; idx < activeObjectIds.length; idx++) {
            if (trackObjects[activeObjectIds[idx]][0] == 0) {
                int radius = trackObjectRadius[trackObjects[activeObjectIds[idx]][1]];
                int lateral = activeObjectLateral[idx];
                int lo;
                int hi;
                if (player.posX < player.prevX) {
                    lo = player.posX;
                    hi = player.prevX;
                } else {
                    lo = player.prevX;
                    hi = player.posX;
                }
                if (lateral + radius > lo && lateral - radius < hi) {
                    near = true;
                }
            }
        }
        return near;
    }

    /**
     * Projects a world point at the given depth into projX and projY; 4096 is the depth where one
     * unit is one pixel, so x 100 at depth 5096 lands 80 right of centre, at row 144.
     */
    public static void projectPoint(int worldX, int worldY, int depth) {
        // The tilt offset is zero at depth 5096 and grows with depth, so the road pitches around
        // the player; tilt 512 at depth 9192 adds 2 × 4096 >> 10 = 8 units.
        int tiltOffset = (currentTilt >> 8) * (depth - 5096) >> 10;
        projX = 64 + (worldX - cameraOriginX << 12) / depth;
        projY = 64 + (worldY + tiltOffset << 12) / depth;
    }

    /**
     * X only, for points whose row is already known.
     */
    private static void projectX(int worldX, int depth) {
        projX = 64 + (worldX - cameraOriginX << 12) / depth;
    }

    /**
     * Y only, with the same tilt term as projectPoint.
     */
    private static void projectY(int worldY, int depth) {
        projY = 64 + (worldY + ((currentTilt >> 8) * (depth - 5096) >> 10) << 12) / depth;
    }

    /**
     * Projection for clipped near points: numerator and depth are both shifted, so it divides by
     * depth + 8192 and stays finite for depths above -8192.
     */
    private static void projectPointFar(int worldX, int worldY, int depth) {
        int tiltOffset = (currentTilt >> 8) * (depth - 5096) >> 10;
        projX = 64 + (worldX - cameraOriginX << 14) / (depth + 4096 + 4096);
        projY = 64 + (worldY + tiltOffset << 14) / (depth + 4096 + 4096);
    }

    /**
     * X only, with the shifted depth.
     */
    private static void projectXFar(int worldX, int depth) {
        projX = 64 + (worldX - cameraOriginX << 14) / (depth + 4096 + 4096);
    }

    /**
     * Y only, with the shifted depth; its tilt term is measured at depth + 4096.
     */
    private static void projectYFar(int worldY, int depth) {
        projY = 64 + (worldY + ((currentTilt >> 8) * (depth + 4096 - 5096) >> 10) << 14) / (depth + 4096 + 4096);
    }

    // extends the ring of ten track frames ahead of the camera and places the camera on it
    private static void buildFrames(boolean reset) {
        try {
            if (reset) {
                int startOffset = 0;
                frontFrame = 0;
                currentGrade = 0;
                currentHeight = 0;
                centerLineX = 0;
                centerLineDX = 0;
                // Rounds the 1000-unit margin up to whole frames: one frame, 8192.
                while (startOffset < 1000) {
                    startOffset += 8192;
                }
                // Frame 0 sits 8192 before the end of the last segment, so the first appended
                // frame begins segment 0 at distance trackLength.
                segmentIndex = segmentCount - 1;
                segmentOffset = segmentLength[segmentIndex] - startOffset;
                frameDistance[0] = trackLength - startOffset;
                frameX[0] = 0;
                frameHeight[0] = 0;
                frameMarkerFlags[0] = 0;
                frameMarkerIndex[0] = -1;
                frameSegment[0] = segmentCount - 1;
                // Marks every lane entry in the ring empty.
                for (int row = 0; row < frameLaneX.length; row++) {
                    for (int col = 0; col < 4; col++) {
                        frameLaneX[row][col] = 321;
                    }
                }
            }
            // Builds until the front frame reaches a fixed lookahead past cameraTrackPos minus
            // 1000.
            int frameEnd = cameraTrackPos - 1000 + 55904;
            while (frameDistance[frontFrame] < frameEnd) {
                // Slots wrap from 9 to 0; the new frame overwrites the oldest.
                int newFrame = frontFrame + 1;
                if (newFrame >= 10) {
                    newFrame = 0;
                }
                // Eight sub-steps per frame: grade step 2 from grade 0 with a clamp of 10 gives 2,
                // 4, 6, 8, 10, 10, 10, 10 and raises height by 60, while curve c moves X by 36c
                // from a zero slope.
                for (int sub = 8; sub > 0; sub--) {
                    currentGrade += segmentGradeStep[segmentIndex];
                    if (currentGrade > segmentGradeMax[segmentIndex]) {
                        currentGrade = segmentGradeMax[segmentIndex];
                    }
                    if (currentGrade < segmentGradeMin[segmentIndex]) {
                        currentGrade = segmentGradeMin[segmentIndex];
                    }
                    currentHeight += currentGrade;
                    centerLineDX += segmentCurve[segmentIndex];
                    centerLineX += centerLineDX;
                    frameX[newFrame] = centerLineX;
                }
                // Reduces the front frame's position modulo trackLength by repeated subtraction to
                // match object, lane and mission positions.
                int cursor = frameDistance[frontFrame];
                int wrapped;
                while (true) {
                    wrapped = cursor;
                    if (cursor < trackLength) {
                        break;
                    }
                    cursor = wrapped - trackLength;
                }
                // Objects at the new frame's position enter the ring in file order; objects off
                // the 8192 grid or out of order are never matched and hold back those after them.
                while (wrapped + 8192 == trackObjects[nextObjectIndex][2]) {
                    activeObjectHead--;
                    if (activeObjectHead < 0) {
                        activeObjectHead = 19;
                    }
                    activeObjectIds[activeObjectHead] = nextObjectIndex;
                    activeObjectUsed[activeObjectHead] = false;
                    activeObjectTrackPos[activeObjectHead] = frameDistance[frontFrame] + 8192;
                    // The file's lateral percent maps onto -320 to 320: 25 percent gives -160.
                    activeObjectLateral[activeObjectHead] = trackObjects[nextObjectIndex][3] * 640 / 100 - 320;
                    // Altitude uses the front frame's height before the new height is stored.
                    activeObjectAltitude[activeObjectHead] = frameHeight[frontFrame] - trackObjects[nextObjectIndex][5];
                    activeObjectOwner[activeObjectHead] = (byte) trackObjects[nextObjectIndex][4];
                    nextObjectIndex++;
                    if (nextObjectIndex >= trackObjects.length) {
                        nextObjectIndex = 0;
                    }
                }
                // Clears all four lane entries before the sectors covering this position are
                // filled in.
                for (int lane = 0; lane < 4; lane++) {
                    frameLaneX[newFrame][lane] = 321;
                    frameLaneSector[newFrame][lane] = 0;
                }
                int laneCount = 0;
                // Each sector covering the position gets the next entry, at most four.
                for (int sector = 0; sector < trackSectors.length; sector++) {
                    if (wrapped >= trackSectors[sector][0] && wrapped < trackSectors[sector][0] + trackSectors[sector][1]) {
                        int spanX = trackSectors[sector][3] - trackSectors[sector][2];
                        int spanY = trackSectors[sector][5] - trackSectors[sector][4];
                        // Interpolates across the sector: x from -100 to 100 over length 16384
                        // gives 0 at 8192 into it.
                        frameLaneX[newFrame][laneCount] = trackSectors[sector][2] + spanX * (wrapped - trackSectors[sector][0]) / trackSectors[sector][1];
                        frameLaneY[newFrame][laneCount] = currentHeight + trackSectors[sector][4] + spanY * (wrapped - trackSectors[sector][0]) / trackSectors[sector][1];
                        frameLaneSector[newFrame][laneCount] = sector;
                        laneCount++;
                    }
                }
                frameHeight[newFrame] = currentHeight;
                // The old front frame's delta is known only now, once the new frame's X exists.
                frameDeltaX[frontFrame] = frameX[newFrame] - frameX[frontFrame];
                frameDistance[newFrame] = frameDistance[frontFrame] + 8192;
                // Moves into the next segment, wrapping to segment 0, once the length is used up.
                segmentOffset += 8192;
                if (segmentOffset >= segmentLength[segmentIndex]) {
                    segmentIndex++;
                    if (segmentIndex >= segmentCount) {
                        segmentIndex = 0;
                    }
                    segmentOffset = 0;
                }
                frameSegment[newFrame] = segmentIndex;
                // Chooses each side's shapes from the segment's flag bytes.
                for (int side = 0; side < 2; side++) {
                    switch (segmentFlags[segmentIndex][side] >> 8) {
                        case 0:
                            // High byte 0 draws shape 12 on the first frame after a segment whose
                            // high byte differs, else cycles 13 to 16 every 8192 over 32768.
                            if (segmentOffset == 0 && segmentFlags[frameSegment[frontFrame]][side] >> 8 != 0) {
                                frameSideShapes[newFrame][side] = 12;
                            } else {
                                frameSideShapes[newFrame][side] = 13 + (segmentOffset % 32768 >> 13);
                            }
                            break;
                        case 3:
                            // High byte 3 draws shape 8 on every other frame only.
                            frameSideShapes[newFrame][side] = (segmentOffset % 16384 == 0) ? 8 : 255;
                            break;
                        case 4:
                            frameSideShapes[newFrame][side] = 9;
                            break;
                        default:
                            frameSideShapes[newFrame][side] = 255;
                            break;
                    }
                    switch (segmentFlags[segmentIndex][side] & 0xff) {
                        case 1:
                            {
                                // Low byte 1 cycles 2, 3, 4 and then none every four frames.
                                int phase = segmentOffset % 32768 >> 13;
                                frameSideDecor[newFrame][side] = phase == 3 ? 255 : 2 + phase;
                                break;
                            }
                        case 2:
                            // Low byte 2 draws shape 7 on the first frame after a different low
                            // byte, then 6.
                            if (segmentOffset == 0 && (segmentFlags[frameSegment[frontFrame]][side] & 0xff) != 2) {
                                frameSideDecor[newFrame][side] = 7;
                            } else {
                                frameSideDecor[newFrame][side] = 6;
                            }
                            break;
                        case 5:
                            frameSideDecor[newFrame][side] = 10;
                            break;
                        case 6:
                            frameSideDecor[newFrame][side] = 11;
                            break;
                        case 7:
                            frameSideDecor[newFrame][side] = 17;
                            break;
                        default:
                            frameSideDecor[newFrame][side] = 255;
                            break;
                    }
                }
                // Mission markers: the first mission whose window from start to start plus 32768
                // contains the new frame's position marks it.
                frameMarkerFlags[newFrame] = 0;
                frameMarkerIndex[newFrame] = -1;
                int mission = 0;
                while (mission < levelSetups[currentLevel].length) {
                    if (levelSetups[currentLevel][mission][3] > wrapped + 8192 || levelSetups[currentLevel][mission][3] + 32768 < wrapped + 8192) {
                        mission++;
                        continue;
                    }
                    if (levelSetups[currentLevel][mission][3] == wrapped + 8192) {
                        frameMarkerFlags[newFrame] |= 1;
                        frameMarkerFlags[newFrame] |= 4;
                        frameMarkerIndex[newFrame] = (byte) mission;
                    } else if (levelSetups[currentLevel][mission][3] + 32768 == wrapped + 8192) {
                        frameMarkerFlags[newFrame] |= 2;
                    } else {
                        frameMarkerFlags[newFrame] |= 4;
                        frameMarkerIndex[newFrame] = (byte) mission;
                    }
                    break;
                }
                frontFrame = newFrame;
            }
            // Walks back from the front frame to find the last frame at or behind the camera,
            // wrapping from slot 0 to 9.
            nextFrame = frontFrame;
            int scanFrame = frontFrame;
            scan:
            while (true) {
                backFrame = scanFrame;
                while (frameDistance[backFrame] > cameraTrackPos) {
                    nextFrame = backFrame;
                    backFrame--;
                    if (backFrame < 0) {
                        scanFrame = 9;
                        continue scan;
                    }
                }
                // While riding or coasting the player's camera offset is cleared here.
                if (GameState.state == 102 || GameState.state == 114) {
                    riders[0].cameraOffset = 0;
                }
                // Interpolates inside the camera's strip: frameX 1000, delta 400 and the camera
                // 2048 past the back frame give 1000 + 100 = 1100.
                cameraCenterX = frameX[backFrame] + (frameDeltaX[backFrame] * (cameraTrackPos - frameDistance[backFrame]) >> 13);
                // Heading blends the two frame deltas by the same fraction.
                cameraSlope = frameDeltaX[backFrame] + ((frameDeltaX[nextFrame] - frameDeltaX[backFrame]) * (cameraTrackPos - frameDistance[backFrame]) >> 13);
                heightDelta = frameHeight[nextFrame] - frameHeight[backFrame];
                riders[0].nextFrameSlot = nextFrame;
                riders[0].frameSlot = backFrame;
                // The player's ground height at the camera, interpolated the same way.
                riders[0].groundLevel = frameHeight[backFrame] + (heightDelta * (cameraTrackPos - frameDistance[backFrame]) >> 13);
                // Heading extrapolated to the front frame; paintFrame removes it per frame.
                cameraShift = cameraSlope * (frameDistance[frontFrame] - cameraTrackPos) >> 13;
                frameCurveX[frontFrame] = frameX[frontFrame] - cameraShift;
                // The segment containing the camera drives the end-of-track test and horizon
                // scroll.
                currentSegment = frameSegment[backFrame];
                return;
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Draws the current state: the scene underneath and the overlay of that state, then lets
     * GameMain refresh its background colour.
     */
    public static void paint(Graphics graphics) {
        switch (GameState.state) {
            // Countdown banner: a black bar with slanted ends over a background-colour shadow; the
            // start text flashes on alternate frames.
            case 101:
                paintScene(graphics);
                if (countdownValue > -1 && countdownValue < 4) {
                    GameMain.applyBgColor();
                    graphics.fillRect(32, 64, 64, 3);
                    Gfx.fillTriangle(graphics, 32, 59, 32, 67, 24, 59);
                    Gfx.fillTriangle(graphics, 96, 59, 104, 67, 96, 67);
                    graphics.setColor(0);
                    graphics.fillRect(32, 56, 64, 8);
                    Gfx.fillTriangle(graphics, 32, 56, 32, 64, 24, 56);
                    Gfx.fillTriangle(graphics, 96, 56, 104, 64, 96, 64);
                    if (countdownValue == 0) {
                        if (GameState.frameCounter % 2 < 1) {
                            Gfx.drawText(graphics, 0, GameState.strings[380], 64, 60, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                        }
                    } else {
                        Gfx.drawText(graphics, 0, String.valueOf(countdownValue), 64, 60, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    }
                }
                break;
            // Riding and coasting: scene, streak and HUD.
            case 102:
            case 114:
                paintScene(graphics);
                paintStreak(graphics, streakScoreDisplay, showMessage, true, riders[0].chainTimer);
                paintHud(graphics);
                break;
            // Mission offer panel: title, mission name, description, record, target for the score
            // types, reward name and a check mark if done.
            case 103:
                {
                    paintScene(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, hudTop + Gfx.metrics[0] / 2, 128, hudBlockHeight + Gfx.metrics[0] / 2);
                    Gfx.drawText(graphics, 0, GameState.strings[351], 4, hudTop, -1, Graphics.TOP | Graphics.LEFT, -1);
                    Gfx.drawSprite(10, 0, 128, 0, 0);
                    Gfx.drawText(graphics, 0, GameState.strings[113 + levelSetups[currentLevel][offeredMission][0]], 124, hudTop, -1, Graphics.TOP | Graphics.RIGHT, -1);
                    Gfx.drawTextBlock(graphics, textBlockIds, textBlockLines, 64, hudTop + Gfx.metrics[0], 120, 1, -1, Gfx.metrics[1], Graphics.TOP | Graphics.HCENTER, false);
                    int lineH = Gfx.metrics[1];
                    Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[336]).append(bestScores[currentLevel][offeredMission]).toString(), 4, hudTop + hudSplitY - lineH, -1, 532, -1);
                    if (missionType == 0 || missionType == 6 || missionType == 7 || missionType == 9) {
                        lineH += Gfx.metrics[1];
                        Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[83]).append(": ").append(levelSetups[currentLevel][offeredMission][4]).toString(), 4, hudTop + hudSplitY - lineH, -1, 532, -1);
                    }
                    int line2H = lineH + Gfx.metrics[1];
                    Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[335]).append(GameState.strings[124 + levelSetups[currentLevel][offeredMission][1]]).toString(), 4, hudTop + hudSplitY - line2H, -1, 276, -1);
                    // A finished mission asks whether to replay it with a blinking two-option
                    // cursor; an unfinished one only shows the start prompt.
                    if (missionDone[currentLevel][offeredMission]) {
                        Gfx.drawSprite(49, 120, hudTop + hudSplitY - Gfx.metrics[1], 0, 0);
                    }
                    if (missionDone[currentLevel][offeredMission]) {
                        Gfx.drawText(graphics, 0, GameState.strings[337], 64, hudTop + hudHeight - Gfx.metrics[0] - Gfx.metrics[1], -1, Graphics.TOP | Graphics.HCENTER, -1);
                        Gfx.drawText(graphics, 1, GameState.strings[42], 42, hudTop + hudHeight - Gfx.metrics[1], -1, Graphics.TOP | Graphics.HCENTER, -1);
                        Gfx.drawText(graphics, 1, GameState.strings[43], 85, hudTop + hudHeight - Gfx.metrics[1], -1, Graphics.TOP | Graphics.HCENTER, -1);
                        int cursorX = confirmChoice ? 42 : 85;
                        if (GameState.frameCounter % 6 >= 2) {
                            Gfx.drawSprite(14, cursorX - 16, hudTop + hudHeight - Gfx.metrics[1] + Gfx.metrics[1] / 2, 0, 0);
                            Gfx.drawSprite(15, cursorX + 16, hudTop + hudHeight - Gfx.metrics[1] + Gfx.metrics[1] / 2, 0, 0);
                        }
                    } else {
                        Gfx.drawText(graphics, 0, GameState.strings[330], 64, hudTop + hudHeight - Gfx.metrics[0] - Gfx.metrics[1], -1, 273, -1);
                        Gfx.drawText(graphics, 0, GameState.strings[331], 64, hudTop + hudHeight - Gfx.metrics[1], -1, 273, -1);
                    }
                    break;
                }
            // Retry panel with the failure text and a blinking two-option cursor.
            case 104:
                {
                    paintScene(graphics);
                    paintHud(graphics);
                    int topY = listTop;
                    graphics.setColor(0);
                    graphics.fillRect(0, topY + 1, 128, rowSpacing);
                    GameMain.applyBgColor();
                    graphics.fillRect(0, topY + 1 + rowSpacing, 128, 3);
                    Gfx.drawText(graphics, 0, GameState.strings[338], 64, topY, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    Gfx.drawTextBlock(graphics, textBlockIds, textBlockLines, 64, topY + Gfx.metrics[1], 120, 1, -1, Gfx.metrics[1], Graphics.HCENTER | Graphics.VCENTER, false);
                    int bottomY = listTop + listHeight - Gfx.metrics[0] - Gfx.metrics[1];
                    graphics.setColor(0);
                    graphics.fillRect(0, bottomY + 1, 128, rowSpacing);
                    GameMain.applyBgColor();
                    graphics.fillRect(0, bottomY + 1 + rowSpacing, 128, 3);
                    Gfx.drawText(graphics, 0, GameState.strings[345], 64, bottomY, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    Gfx.drawText(graphics, 1, GameState.strings[42], 42, bottomY + Gfx.metrics[1], -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    Gfx.drawText(graphics, 1, GameState.strings[43], 85, bottomY + Gfx.metrics[1], -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    int arrowX = confirmChoice ? 42 : 85;
                    if (GameState.frameCounter % 6 >= 2) {
                        Gfx.drawSprite(14, arrowX - 16, bottomY + Gfx.metrics[1] + 1, 0, 0);
                        Gfx.drawSprite(15, arrowX + 16, bottomY + Gfx.metrics[1] + 1, 0, 0);
                    }
                    break;
                }
            // Success panel with old best and new score; the last line blinks off two frames in
            // six when the record was beaten.
            case 105:
                paintScene(graphics);
                paintHud(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, bottomTop + (Gfx.metrics[0] >> 1), 128, bottomHeight + (Gfx.metrics[0] >> 1));
                GameMain.applyBgColor();
                graphics.fillRect(0, bottomTop + bottomHeight + Gfx.metrics[0], 128, 3);
                Gfx.drawText(graphics, 0, GameState.strings[346], 64, bottomTop, -1, Graphics.TOP | Graphics.HCENTER, -1);
                Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[336]).append(bestScoreDisplay).toString(), 64, bottomTop + Gfx.metrics[0], -1, Graphics.TOP | Graphics.HCENTER, -1);
                Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[347]).append(score).toString(), 64, bottomTop + Gfx.metrics[0] + Gfx.metrics[1], -1, Graphics.TOP | Graphics.HCENTER, -1);
                if (score > bestScoreDisplay && GameState.frameCounter % 6 < 2) {
                    break;
                }
                Gfx.drawText(graphics, 0, GameState.strings[348], 64, bottomTop + Gfx.metrics[0] + 2 * Gfx.metrics[1] + bottomHalf, -1, Graphics.TOP | Graphics.HCENTER, -1);
                break;
            // Pause menu over the running scene.
            case 106:
                paintScene(graphics);
                paintStreak(graphics, streakScoreDisplay, showMessage, true, riders[0].chainTimer);
                paintHud(graphics);
                GameMain.drawPanel(graphics, Menu.originY, Menu.menuHeight);
                Menu.paint(graphics);
                break;
            case 107:
            case 110:
            case 111:
                paintScene(graphics);
                paintStreak(graphics, streakScoreDisplay, showMessage, true, riders[0].chainTimer);
                paintHud(graphics);
                GameMain.drawDialog(graphics);
                break;
            // Reward panel whose heading blinks; a trick reward also names the newest unlocked
            // trick.
            case 112:
                {
                    paintScene(graphics);
                    paintHud(graphics);
                    GameMain.drawPanel(graphics, messageBoxY, messageTotalHeight);
                    int extraY = 0;
                    if (GameState.frameCounter % 6 >= 2) {
                        Gfx.drawText(graphics, 0, GameState.strings[363 + missionData[1]], 64, messageBoxY + 0, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    }
                    if (missionData[1] == 1) {
                        extraY = 0 + Gfx.metrics[1];
                        Gfx.drawText(graphics, 0, GameState.strings[GameMain.trickTexts[5 + unlockedTricks - 1][0]], 64, messageBoxY + extraY, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    }
                    Gfx.drawTextBlock(graphics, textBlockIds, textBlockLines, 64, messageBoxY + Gfx.metrics[0] + extraY + listOffset, 120, 1, -1, Gfx.metrics[1], Graphics.TOP | Graphics.HCENTER, false);
                    break;
                }
            // Trick list, with the unlock share as a percentage: 3 of 5 shows 60.
            case 113:
                paintScene(graphics);
                paintHud(graphics);
                GameMain.drawPanel(graphics, 21, 85);
                GameMain.drawList(graphics);
                graphics.fillRect(0, 128 - Gfx.metrics[1], 128, Gfx.metrics[1]);
                Gfx.drawText(graphics, 1, new StringBuffer().append(unlockedTricks * 100 / 5).append(GameState.strings[106]).toString(), 64, 128, -1, 321, -1);
                break;
            // Run result: the heading improves above two thirds of the target and again above the
            // target, so with 30000 it changes past 20000 and 30000.
            case 115:
                {
                    paintScene(graphics);
                    GameMain.drawPanel(graphics, panelTop, panelHeight);
                    int textId = 326;
                    if (stageProgress > targetRunScores[currentLevel] / 3 * 2) {
                        textId = 327;
                    }
                    if (stageProgress > targetRunScores[currentLevel]) {
                        textId = 328;
                    }
                    Gfx.drawText(graphics, 0, GameState.strings[textId], 64, panelTop + 8 + Gfx.metrics[0] * 0, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    paintStageStats(graphics, 0, panelTop + 8 + Gfx.metrics[0]);
                    break;
                }
            // Score-mode result: old best, new score and a record or regular closing line.
            case 116:
                {
                    paintScene(graphics);
                    GameMain.drawPanel(graphics, resultBoxTop, resultBoxHeight);
                    int row1 = resultBoxTop + 8 + Gfx.metrics[1] + 8;
                    Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[336]).append(stageBestRecord).toString(), 64, row1, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    int row2 = row1 + Gfx.metrics[1];
                    Gfx.drawText(graphics, 1, new StringBuffer().append(GameState.strings[347]).append(score).toString(), 64, row2, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    int row3 = row2 + (Gfx.metrics[1] + 8);
                    if (score > stageBestRecord && GameState.frameCounter % 6 < 2) {
                        break;
                    }
                    Gfx.drawText(graphics, 0, GameState.strings[score > stageBestRecord ? 348 : 349], 64, row3, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    break;
                }
            // Loading screen with the tip and a 112-pixel progress bar; the prompt blinks seven
            // frames in ten.
            case 117:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    Gfx.drawSprite(6, 64, 8, 0, 0);
                    Gfx.drawTextBlock(graphics, textBlockIds, textBlockLines, 64, tipTop, 120, 1, -1, Gfx.metrics[1], Graphics.TOP | Graphics.HCENTER, false);
                    graphics.setColor(32768);
                    graphics.fillRect(8, 116, 112, 4);
                    graphics.setColor(65280);
                    graphics.fillRect(8, 116, 112 * Gfx.loadedCount / Gfx.totalCount, 4);
                    if (Gfx.loadedCount == Gfx.totalCount) {
                        if (GameState.frameCounter % 10 < 7) {
                            Gfx.drawText(graphics, 0, GameState.strings[107], 64, 116 - Gfx.metrics[0], -1, Graphics.TOP | Graphics.HCENTER, -1);
                        }
                    } else if (GameState.frameCounter % 10 < 7) {
                        Gfx.drawText(graphics, 0, GameState.strings[40], 64, 116 - Gfx.metrics[0], -1, Graphics.TOP | Graphics.HCENTER, -1);
                    }
                    break;
                }
            // Retry or quit panel whose title depends on continueMessageMode.
            case 118:
                paintScene(graphics);
                GameMain.drawPanel(graphics, messageBoxTop, messageBoxHeight);
                if (continueMessageMode == 1) {
                    Gfx.drawText(graphics, 0, GameState.strings[381], 64, messageBoxTop + 8 - Gfx.metrics[0] / 2, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    Gfx.drawText(graphics, 0, GameState.strings[382], 64, messageBoxTop + 8 + Gfx.metrics[0] / 2, -1, Graphics.TOP | Graphics.HCENTER, -1);
                } else {
                    Gfx.drawText(graphics, 0, GameState.strings[333], 64, messageBoxTop + 8 - Gfx.metrics[0] / 2, -1, Graphics.TOP | Graphics.HCENTER, -1);
                    Gfx.drawText(graphics, 0, GameState.strings[334], 64, messageBoxTop + 8 + Gfx.metrics[0] / 2, -1, Graphics.TOP | Graphics.HCENTER, -1);
                }
                Menu.paint(graphics);
                break;
            // Race result: place out of total, flanked by blinking sprites for first place.
            case 119:
                {
                    paintScene(graphics);
                    int textId = 326;
                    if (riders[0].racePlace == 0) {
                        textId = 328;
                    } else if (riders[0].racePlace == 1) {
                        textId = 327;
                    }
                    GameMain.drawPanel(graphics, resultBoxTop, resultBoxHeight);
                    String label = new StringBuffer().append(GameState.strings[376 + riders[0].racePlace]).append("/").append(GameState.strings[379]).toString();
                    Gfx.drawText(graphics, 0, label, 64, 64 - Gfx.metrics[0], -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    if (riders[0].racePlace == 0 && GameState.frameCounter % 10 < 7) {
                        Gfx.drawSprite(42, 48 - (Gfx.textWidth(0, label, -1) >> 1), 64 - Gfx.metrics[0], 0, 0);
                        Gfx.drawSprite(42, 80 + (Gfx.textWidth(0, label, -1) >> 1), 64 - Gfx.metrics[0], 0, 0);
                    }
                    Gfx.drawText(graphics, 0, GameState.strings[textId], 64, 64 + Gfx.metrics[0], -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                    break;
                }
            // Bonus screen with the mountain's bonus sprite and names.
            case 120:
                {
                    paintScene(graphics);
                    graphics.setColor(0);
                    graphics.fillRect(0, 32, 128, 64);
                    GameMain.applyBgColor();
                    graphics.fillRect(0, 96, 128, 3);
                    int spriteY = bottomTop + (bottomHeight >> 2);
                    Gfx.drawSprite(408 + GameMain.mountainIndex * 12, 64, spriteY + 12, 0, 0);
                    if (GameState.frameCounter % 6 > 0) {
                        Gfx.drawText(graphics, 0, GameState.strings[383], 64, bottomTop + bottomHeight - (bottomHeight >> 2) + Gfx.fontHeights[0], -1, Graphics.BASELINE | Graphics.HCENTER, -1);
                        Gfx.drawText(graphics, 0, GameState.strings[384 + currentLevel / 2], 64, bottomTop + bottomHeight + Gfx.fontHeights[0] - (bottomHeight >> 2) + Gfx.metrics[0], -1, Graphics.BASELINE | Graphics.HCENTER, -1);
                    }
                    Input.rightSoftKeyLabel = 0;
                    break;
                }
            default:
                break;
        }
        GameMain.updateBackground();
    }

    /**
     * Draws sky, ground, horizon strip and every road strip from far to near, then the player on
     * top.
     */
    private static void paintScene(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // A point at a huge depth gives the horizon row: with no tilt it is row 64, so the sky
        // ends at row 48.
        projectPoint(0, 0, 1048576);
        int skyTop = projY - 16;
        // The horizon strip also shifts by four times the player's lateral offset.
        int shift = backgroundScroll - (riders[0].posX << 2);
        for (int i = 0; i < 6; i++) {
            // Six bands step each channel a sixth of the way from top to bottom colour: red 40
            // toward 170 gives 40, 61, 82 and so on.
            graphics.setColor(skyTopColors[levelSkyIndex[currentLevel]][0] + (skyBottomColors[levelSkyIndex[currentLevel]][0] - skyTopColors[levelSkyIndex[currentLevel]][0]) / 6 * i, skyTopColors[levelSkyIndex[currentLevel]][1] + (skyBottomColors[levelSkyIndex[currentLevel]][1] - skyTopColors[levelSkyIndex[currentLevel]][1]) / 6 * i, skyTopColors[levelSkyIndex[currentLevel]][2] + (skyBottomColors[levelSkyIndex[currentLevel]][2] - skyTopColors[levelSkyIndex[currentLevel]][2]) / 6 * i);
            graphics.fillRect(0, 8 * i, 128, skyTop + 1);
            if (8 * i > skyTop + 16) {
                break;
            }
        }
        // Ground colour from the first palette row fills everything below the sky.
        graphics.setColor(palette[0][7]);
        graphics.fillRect(0, skyTop, 128, 128 - skyTop);
        // Tiles start one width left of the wrapped scroll so the strip covers the screen.
        int tileX = shift / 24 % tileWidth - tileWidth;
        while (tileX < 128) {
            Gfx.drawSprite(39 + levelSpriteOffset[currentLevel], tileX, skyTop - 16, 0, 0);
            tileX += tileWidth;
        }
        // Strips end 2000 behind the camera.
        int behindLimit = cameraTrackPos - 1000 - 1000;
        int frameIdx = frontFrame;
        // Objects are matched in distance order from the newest ring slot as frames are painted
        // far to near.
        activeObjectCursor = activeObjectHead;
        // draws the frames from the far end towards the camera
        while (frameDistance[frameIdx] > behindLimit) {
            // Each step paints the strip between this frame and the one before it.
            int farFrame = frameIdx--;
            if (frameIdx < 0) {
                frameIdx = 9;
            }
            paintFrame(graphics, frameIdx, farFrame);
        }
        riders[0].paint(graphics);
    }

    /**
     * Paints the road strip from fromFrame to toFrame: ground band, roadside shapes, mission
     * arrows, objects at toFrame, lanes and other riders, clipping the near end at
     * nearClipDistance.
     */
    private static void paintFrame(Graphics graphics, int fromFrame, int toFrame) {
        // Removes one frame of camera heading, since this frame is one frame closer than the last.
        cameraShift -= cameraSlope;
        frameCurveX[fromFrame] = frameX[fromFrame] - cameraShift;
        // Depths are measured from the eye at cameraTrackPos - 5096, which puts the camera's own
        // position at depth 5096.
        int nearDepth = frameDistance[fromFrame] - (cameraTrackPos - 5096);
        int farDepth = frameDistance[toFrame] - (cameraTrackPos - 5096);
        int nearX1;
        int nearY1;
        int nearX2;
        if (nearDepth > nearClipDistance) {
            projectPoint(frameCurveX[fromFrame] - 320, horizonY + frameHeight[fromFrame] - riders[0].cameraOffset, nearDepth);
            nearX1 = projX;
            nearY1 = projY;
            projectX(frameCurveX[fromFrame] + 320, nearDepth);
            nearX2 = projX;
        } else {
            // A clipped near end is replaced by the point along the strip at the clip depth:
            // nearDepth -2096 with clip 0 moves about a quarter of the way (2096 / 8192) toward
            // the far frame.
            int clip = nearClipDistance - nearDepth;
            int midX = frameCurveX[fromFrame] + (clip * (frameCurveX[toFrame] - frameCurveX[fromFrame]) >> 13);
            int midY = frameHeight[fromFrame] + (clip * (frameHeight[toFrame] - frameHeight[fromFrame]) >> 13);
            projectPoint(midX - 320, horizonY + midY - riders[0].cameraOffset, nearClipDistance + 1);
            nearX1 = projX;
            nearY1 = projY;
            projectX(midX + 320, nearClipDistance + 1);
            nearX2 = projX;
        }
        projectPoint(frameCurveX[toFrame] - 320, horizonY + frameHeight[toFrame] - riders[0].cameraOffset, farDepth);
        int farX1 = projX;
        int farY1 = projY;
        projectX(frameCurveX[toFrame] + 320, farDepth);
        int farX2 = projX;
        // A strip facing up on screen is filled full width with a fog colour.
        if (farY1 < nearY1) {
            // Steeper strips get darker columns: a height change of 100 gives 8, and being 20480
            // past the 2000-behind line adds 5 for column 13.
            int shade = 10 - Math.abs(frameHeight[toFrame] - frameHeight[fromFrame]) / 50;
            if (shade < 0) {
                shade = 0;
            }
            if (nearDepth > nearClipDistance) {
                int idx = shade + (frameDistance[fromFrame] - (cameraTrackPos - 1000 - 1000) >> 12);
                if (idx < 0) {
                    idx = 0;
                }
                graphics.setColor(fogPalette[0][idx]);
            } else {
                graphics.setColor(fogPalette[0][shade]);
            }
            graphics.fillRect(0, farY1, 128, nearY1 - farY1);
        }
        // Roadside shapes are skipped on clipped strips.
        if (nearDepth > nearClipDistance) {
            // the roadside facing away from the curve is drawn first
            if (frameDeltaX[fromFrame] > 0) {
                if (frameSideShapes[fromFrame][0] != 255) {
                    paintWireShape(graphics, frameSideShapes[fromFrame][0], true, fromFrame, toFrame, farX1, farY1, nearX1, nearY1);
                }
                if (frameSideDecor[fromFrame][0] != 255) {
                    paintWireShape(graphics, frameSideDecor[fromFrame][0], true, fromFrame, toFrame, farX1, farY1, nearX1, nearY1);
                }
            } else {
                if (frameSideShapes[fromFrame][1] != 255) {
                    paintWireShape(graphics, frameSideShapes[fromFrame][1], false, fromFrame, toFrame, farX2, farY1, nearX2, nearY1);
                }
                if (frameSideDecor[fromFrame][1] != 255) {
                    paintWireShape(graphics, frameSideDecor[fromFrame][1], false, fromFrame, toFrame, farX2, farY1, nearX2, nearY1);
                }
            }
            if (frameDeltaX[fromFrame] > 0) {
                if (frameSideShapes[fromFrame][1] != 255) {
                    paintWireShape(graphics, frameSideShapes[fromFrame][1], false, fromFrame, toFrame, farX2, farY1, nearX2, nearY1);
                }
                if (frameSideDecor[fromFrame][1] != 255) {
                    paintWireShape(graphics, frameSideDecor[fromFrame][1], false, fromFrame, toFrame, farX2, farY1, nearX2, nearY1);
                }
            } else {
                if (frameSideShapes[fromFrame][0] != 255) {
                    paintWireShape(graphics, frameSideShapes[fromFrame][0], true, fromFrame, toFrame, farX1, farY1, nearX1, nearY1);
                }
                if (frameSideDecor[fromFrame][0] != 255) {
                    paintWireShape(graphics, frameSideDecor[fromFrame][0], true, fromFrame, toFrame, farX1, farY1, nearX1, nearY1);
                }
            }
        } else {
            // Clipped strips still record the far edge row in point 0.
            projectedPoints[0][1] = farY1;
        }
        // The player's trail is drawn over the strip reaching the bottom of the screen, before
        // lanes unless on rail mode 1.
        if (nearY1 >= 128 && riders[0].railMode != 1) {
            riders[0].paintTrail(graphics);
        }
        // Mission arrows appear only in mode 0: rising ones at a mission's start, falling ones at
        // the window's end.
        if (gameMode == 0) {
            if ((frameMarkerFlags[toFrame] & 1) != 0) {
                int depthIdx;
                // Size step from distance in units of 1024, clamped to the table.
                if ((depthIdx = frameDistance[toFrame] - cameraTrackPos + 1000 + 1000 >> 10) < 0) {
                    depthIdx = 0;
                } else if (depthIdx > depthSizeSteps.length - 1) {
                    depthIdx = depthSizeSteps.length - 1;
                }
                paintArrowRow(farX1, farX2, farY1, depthSizeSteps[depthIdx], true);
            } else if ((frameMarkerFlags[toFrame] & 2) != 0) {
                int depthIdx;
                if ((depthIdx = frameDistance[toFrame] - cameraTrackPos + 1000 + 1000 >> 10) < 0) {
                    depthIdx = 0;
                } else if (depthIdx > depthSizeSteps.length - 1) {
                    depthIdx = depthSizeSteps.length - 1;
                }
                paintArrowRow(farX1, farX2, farY1, depthSizeSteps[depthIdx], false);
            }
        }
        // Draws every ring object placed at toFrame, advancing the shared cursor.
        while (frameDistance[fromFrame] + 8192 == activeObjectTrackPos[activeObjectCursor]) {
            int kind = trackObjects[activeObjectIds[activeObjectCursor]][0];
            int sub = trackObjects[activeObjectIds[activeObjectCursor]][1];
            projectPoint(frameCurveX[toFrame] + activeObjectLateral[activeObjectCursor], horizonY - riders[0].cameraOffset + frameHeight[toFrame] - trackObjects[activeObjectIds[activeObjectCursor]][5], farDepth);
            int objX = projX;
            int objY = projY;
            // Kind 0 draws its subtype's sprite; subtypes 1 and 2 add a mirrored copy one pixel
            // right.
            if (kind == 0) {
                int depthIdx;
                if ((depthIdx = frameDistance[toFrame] - cameraTrackPos + 1000 + 1000 >> 10) < 0) {
                    depthIdx = 0;
                } else if (depthIdx > depthSizeSteps.length - 1) {
                    depthIdx = depthSizeSteps.length - 1;
                }
                Gfx.drawSprite(trackSpriteBase[sub] + depthSizeSteps[depthIdx], objX, objY, 0, 0);
                if (sub == 1 || sub == 2) {
                    Gfx.drawSprite(trackSpriteBase[sub] + depthSizeSteps[depthIdx], objX + 1, objY, 0, 2);
                }
            } else if (spriteIdTable[kind] != -1) {
                // Sprite objects show if they are bonus sprites not yet found in this pair or
                // belong to the running mission, and only while not yet used.
                if ((spriteIdTable[kind] >= 408 && bonusFlags[currentLevel / 2] == 0 || activeObjectOwner[activeObjectCursor] == selectedSlot) && !activeObjectUsed[activeObjectCursor]) {
                    int depthIdx;
                    if ((depthIdx = frameDistance[toFrame] - cameraTrackPos + 1000 + 1000 >> 10) < 0) {
                        depthIdx = 0;
                    } else if (depthIdx > depthSizeSteps.length - 1) {
                        depthIdx = depthSizeSteps.length - 1;
                    }
                    // Hopping critters use sprite 270 plus three per size step, plus 1 while
                    // hopping and 2 in the second half of the hop.
                    if (kind == 12 && missionType == 5) {
                        int extra = 0;
                        if (trackObjects[activeObjectIds[activeObjectCursor]][6] > 1) {
                            extra++;
                            if (trackObjects[activeObjectIds[activeObjectCursor]][7] > hopStepTable.length >> 1) {
                                extra++;
                            }
                        }
                        Gfx.drawSprite(270 + extra + depthSizeSteps[depthIdx] * 3, objX, objY, 0, hopFrameTable[trackObjects[activeObjectIds[activeObjectCursor]][6]]);
                    } else if (kind == 14 && missionType == 8) {
                        if (GameState.state == 102 && trackObjects[activeObjectIds[activeObjectCursor]][6] == 0) {
                            for (int step = GameState.stepsPerFrame; step > 0; step--) {
                                trackObjects[activeObjectIds[activeObjectCursor]][7] += 2;
                                trackObjects[activeObjectIds[activeObjectCursor]][5] -= trackObjects[activeObjectIds[activeObjectCursor]][7];
                            }
                            if (trackObjects[activeObjectIds[activeObjectCursor]][5] < 0) {
                                trackObjects[activeObjectIds[activeObjectCursor]][5] = 0;
                                trackObjects[activeObjectIds[activeObjectCursor]][6] = 1;
                            }
                        }
                        Gfx.drawSprite(spriteIdTable[kind] + depthSizeSteps[depthIdx], objX, objY, 0, 0);
                        // A blinking square outlines the target, sized by the sprite's frame
                        // height.
                        short halfSize = Gfx.frameMetrics[spriteIdTable[kind] + depthSizeSteps[depthIdx]][4];
                        graphics.setColor(GameState.frameCounter % 10 < 5 ? 16777215 : 16711680);
                        graphics.drawRect(objX - halfSize, objY - halfSize, halfSize << 1, halfSize << 1);
                    } else if (kind != 11 || missionType == 2) {
                        Gfx.drawSprite(spriteIdTable[kind] + depthSizeSteps[depthIdx], objX, objY, 0, 0);
                    }
                    // Bonus objects outside the race mode get eight small crosses at 1.5 times the
                    // sprite height, with arm lengths 2 and 5 swapping every 8 ticks.
                    if (!isRaceMode() && (kind == 15 || kind == 16 || kind == 17)) {
                        short spriteHeight;
                        int span = (spriteHeight = Gfx.frameMetrics[spriteIdTable[kind] + depthSizeSteps[depthIdx]][4]) * 3;
                        int radius = span >> 1;
                        int diagonal = span * 3 >> 3;
                        int armA;
                        int armB;
                        if ((GameState.tick & 15) > 7) {
                            armA = 2;
                            armB = 5;
                        } else {
                            armA = 5;
                            armB = 2;
                        }
                        graphics.setColor(16776960);
                        graphics.fillRect(objX - radius - (armA >> 1), objY - (radius >> 2), armA + 1, 1);
                        graphics.fillRect(objX - radius, objY - (radius >> 2) - (armA >> 1), 1, armA + 1);
                        graphics.fillRect(objX + radius - (armB >> 1), objY - (radius >> 2), armB + 1, 1);
                        graphics.fillRect(objX + radius, objY - (radius >> 2) - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objX - (armA >> 1), objY - (radius >> 2) - radius, armA + 1, 1);
                        graphics.fillRect(objX, objY - (radius >> 2) - radius - (armA >> 1), 1, armA + 1);
                        graphics.fillRect(objX - (armB >> 1), objY - (radius >> 2) + radius, armB + 1, 1);
                        graphics.fillRect(objX, objY - (radius >> 2) + radius - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objX - diagonal - (armB >> 1), objY - (radius >> 2) - diagonal, armB + 1, 1);
                        graphics.fillRect(objX - diagonal, objY - (radius >> 2) - diagonal - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objX + diagonal - (armB >> 1), objY - (radius >> 2) - diagonal, armB + 1, 1);
                        graphics.fillRect(objX + diagonal, objY - (radius >> 2) - diagonal - (armB >> 1), 1, armB + 1);
                        graphics.fillRect(objX - diagonal - (armA >> 1), objY - (radius >> 2) + diagonal, armA + 1, 1);
                        graphics.fillRect(objX - diagonal, objY - (radius >> 2) + diagonal - (armA >> 1), 1, armA + 1);
                        graphics.fillRect(objX + diagonal - (armB >> 1), objY - (radius >> 2) + diagonal, armA + 1, 1);
                        graphics.fillRect(objX + diagonal, objY - (radius >> 2) + diagonal - (armA >> 1), 1, armA + 1);
                    }
                    // A hop adds the next altitude step and lateral offset per paint; after ten
                    // steps field 6 falls back by 2.
                    if (kind == 12) {
                        if (trackObjects[activeObjectIds[activeObjectCursor]][6] > 1) {
                            trackObjects[activeObjectIds[activeObjectCursor]][5] += hopStepTable[trackObjects[activeObjectIds[activeObjectCursor]][7]];
                            activeObjectLateral[activeObjectCursor] += hopOffsetTable[trackObjects[activeObjectIds[activeObjectCursor]][6]];
                            trackObjects[activeObjectIds[activeObjectCursor]][7]++;
                            if (trackObjects[activeObjectIds[activeObjectCursor]][7] >= hopStepTable.length) {
                                trackObjects[activeObjectIds[activeObjectCursor]][6] -= 2;
                            }
                        }
                        // An idle critter starts a hop to either side with chance 1 in 50 per
                        // paint.
                        if (Input.randomBelow(50) == 1 && trackObjects[activeObjectIds[activeObjectCursor]][6] < 2) {
                            trackObjects[activeObjectIds[activeObjectCursor]][6] = Input.randomBelow(2) == 1 ? 2 : 3;
                            trackObjects[activeObjectIds[activeObjectCursor]][7] = 0;
                        }
                    }
                }
            } else if (kind <= 10 && toFrame != frontFrame && (kind != 7 && kind != 8 && kind != 9 && kind != 10 || activeObjectOwner[activeObjectCursor] == selectedSlot)) {
                int nextFrameIdx;
                if ((nextFrameIdx = toFrame + 1) >= 10) {
                    nextFrameIdx = 0;
                }
                paintObjectShape(graphics, kind, toFrame, nextFrameIdx, activeObjectLateral[activeObjectCursor]);
            }
            activeObjectCursor++;
            if (activeObjectCursor >= 20) {
                activeObjectCursor = 0;
            }
        }
        // Joins lane entries of the two frames that belong to the same sector or where one sector
        // ends exactly where the next begins, in position and height.
        for (int laneA = 0; laneA < 4; laneA++) {
            for (int laneB = 0; laneB < 4; laneB++) {
                if (frameLaneX[fromFrame][laneA] <= 320 && frameLaneX[toFrame][laneB] <= 320 && (frameLaneSector[fromFrame][laneA] == frameLaneSector[toFrame][laneB] || trackSectors[frameLaneSector[fromFrame][laneA]][5] == trackSectors[frameLaneSector[toFrame][laneB]][4] && trackSectors[frameLaneSector[fromFrame][laneA]][0] + trackSectors[frameLaneSector[fromFrame][laneA]][1] == trackSectors[frameLaneSector[toFrame][laneB]][0])) {
                    int halfWidth;
                    int farTopHalfWidth;
                    // Type 1 lanes are as wide as the sector's width field with a base 40 wider on
                    // each side; type 0 lanes are 20 wide, others 10.
                    if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 1) {
                        halfWidth = trackSectors[frameLaneSector[fromFrame][laneA]][6] >> 1;
                        farTopHalfWidth = halfWidth;
                    } else if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 0) {
                        halfWidth = 10;
                        farTopHalfWidth = 10;
                    } else {
                        halfWidth = 5;
                        farTopHalfWidth = 5;
                    }
                    int baseY = horizonY - riders[0].cameraOffset;
                    projectPoint(frameCurveX[toFrame] + frameLaneX[toFrame][laneB] - farTopHalfWidth, baseY + frameLaneY[toFrame][laneB], farDepth);
                    int farLeftX = projX;
                    int farTopY = projY;
                    projectPoint(frameCurveX[toFrame] + frameLaneX[toFrame][laneB] + farTopHalfWidth, baseY + frameLaneY[toFrame][laneB], farDepth);
                    int farRightX = projX;
                    projectY(baseY + frameHeight[toFrame], farDepth);
                    int farGroundY = projY;
                    int nearBaseRightX = 0;
                    int nearBaseLeftX = 0;
                    int farBaseRightX = 0;
                    int farBaseLeftX = 0;
                    int nearBaseY = 0;
                    int farBaseY = 0;
                    if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 1) {
                        projectPoint(frameCurveX[toFrame] + frameLaneX[toFrame][laneB] - (halfWidth + 40), baseY + frameHeight[toFrame], farDepth);
                        farBaseLeftX = projX;
                        farBaseY = projY;
                        projectX(frameCurveX[toFrame] + frameLaneX[toFrame][laneB] + (halfWidth + 40), farDepth);
                        farBaseRightX = projX;
                    }
                    // Lanes whose far top lies below the screen are skipped.
                    if (farTopY < 128) {
                        int nearLeftX;
                        int nearTopY;
                        int nearRightX;
                        // Near ends inside the clip distance use the shifted far projection.
                        if (nearDepth > nearClipDistance) {
                            if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 1) {
                                projectPoint(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] - (halfWidth + 40), baseY + frameHeight[fromFrame], nearDepth);
                                nearBaseLeftX = projX;
                                nearBaseY = projY;
                                projectX(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] + (halfWidth + 40), nearDepth);
                                nearBaseRightX = projX;
                            }
                            projectPoint(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] - halfWidth, baseY + frameLaneY[fromFrame][laneA], nearDepth);
                            nearLeftX = projX;
                            nearTopY = projY;
                            projectX(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] + halfWidth, nearDepth);
                            nearRightX = projX;
                            projectY(baseY + frameHeight[fromFrame], nearDepth);
                        } else {
                            if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 1) {
                                projectPointFar(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] - (halfWidth + 40), baseY + frameHeight[fromFrame], nearDepth);
                                nearBaseLeftX = projX;
                                nearBaseY = projY;
                                projectXFar(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] + (halfWidth + 40), nearDepth);
                                nearBaseRightX = projX;
                            }
                            projectPointFar(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] - halfWidth, baseY + frameLaneY[fromFrame][laneA], nearDepth);
                            nearLeftX = projX;
                            nearTopY = projY;
                            projectXFar(frameCurveX[fromFrame] + frameLaneX[fromFrame][laneA] + halfWidth, nearDepth);
                            nearRightX = projX;
                            projectYFar(baseY + frameHeight[fromFrame], nearDepth);
                        }
                        int nearGroundY = projY;
                        int shadeRow;
                        // Palette column from distance, the same banding as the ground fill.
                        if ((shadeRow = frameDistance[fromFrame] - (cameraTrackPos - 1000 - 1000) >> 12) < 0) {
                            shadeRow = 0;
                        }
                        int ax1;
                        int ay1;
                        int ax2;
                        int ay2;
                        int ax3;
                        int ay3;
                        // Type 1: two sloped sides from top to base, a fog-coloured top when it
                        // faces up, and a near face; the far cap is drawn only on clipped strips.
                        if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 1) {
                            int rawShade;
                            int colorIdx;
                            if ((colorIdx = (rawShade = 10 - Math.abs(frameHeight[toFrame] - frameHeight[fromFrame]) / 50) + (frameDistance[fromFrame] - (cameraTrackPos - 1000 - 1000) >> 12)) < 0) {
                                colorIdx = 0;
                            }
                            if (nearDepth <= nearClipDistance) {
                                graphics.setColor(fogPalette[0][colorIdx]);
                                Gfx.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, farBaseLeftX, farBaseY);
                                Gfx.fillTriangle(graphics, farRightX, farTopY, farLeftX, farBaseY, farBaseRightX, farBaseY);
                            }
                            graphics.setColor(palette[0][shadeRow]);
                            Gfx.fillTriangle(graphics, farLeftX, farTopY, farBaseLeftX, farBaseY, nearLeftX, nearTopY);
                            Gfx.fillTriangle(graphics, farBaseLeftX, farBaseY, nearLeftX, nearTopY, nearBaseLeftX, nearBaseY);
                            Gfx.fillTriangle(graphics, farRightX, farTopY, farBaseRightX, farBaseY, nearRightX, nearTopY);
                            Gfx.fillTriangle(graphics, farBaseRightX, farBaseY, nearRightX, nearTopY, nearBaseRightX, nearBaseY);
                            graphics.setColor(fogPalette[0][colorIdx]);
                            if (farTopY < nearTopY) {
                                Gfx.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, nearLeftX, nearTopY);
                                Gfx.fillTriangle(graphics, farRightX, farTopY, nearLeftX, nearTopY, nearRightX, nearTopY);
                            }
                            graphics.setColor(palette[0][shadeRow]);
                            Gfx.fillTriangle(graphics, nearLeftX, nearTopY, nearRightX, nearTopY, nearBaseLeftX, nearBaseY);
                            ax1 = nearRightX;
                            ay1 = nearTopY;
                            ax2 = nearBaseLeftX;
                            ay2 = nearBaseY;
                            ax3 = nearBaseRightX;
                            ay3 = nearBaseY;
                        } else if (trackSectors[frameLaneSector[fromFrame][laneA]][8] == 0) {
                            graphics.setColor(palette[7][shadeRow]);
                            if (nearGroundY == 0) {
                                nearGroundY = 128;
                            }
                            if (nearDepth <= nearClipDistance) {
                                Gfx.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, farLeftX, farGroundY);
                                Gfx.fillTriangle(graphics, farRightX, farTopY, farLeftX, farGroundY, farRightX, farGroundY);
                            }
                            Gfx.fillTriangle(graphics, farLeftX, farTopY, farLeftX, farGroundY, nearLeftX, nearTopY);
                            Gfx.fillTriangle(graphics, farLeftX, farGroundY, nearLeftX, nearTopY, nearLeftX, nearGroundY);
                            Gfx.fillTriangle(graphics, farRightX, farTopY, farRightX, farGroundY, nearRightX, nearTopY);
                            Gfx.fillTriangle(graphics, farRightX, farGroundY, nearRightX, nearTopY, nearRightX, nearGroundY);
                            if (farTopY < nearTopY) {
                                graphics.setColor(palette[2][shadeRow]);
                                Gfx.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, nearLeftX, nearTopY);
                                Gfx.fillTriangle(graphics, farRightX, farTopY, nearLeftX, nearTopY, nearRightX, nearTopY);
                            }
                            graphics.setColor(palette[7][shadeRow]);
                            Gfx.fillTriangle(graphics, nearLeftX, nearTopY, nearRightX, nearTopY, nearLeftX, nearGroundY);
                            ax1 = nearRightX;
                            ay1 = nearTopY;
                            ax2 = nearLeftX;
                            ay2 = nearGroundY;
                            ax3 = nearRightX;
                            ay3 = nearGroundY;
                        } else {
                            if (trackSectors[frameLaneSector[fromFrame][laneA]][8] != 2) {
                                continue;
                            }
                            graphics.setColor(palette[13][shadeRow]);
                            graphics.fillRect(farLeftX, farTopY, farRightX - farLeftX, farGroundY - farTopY);
                            if (nearDepth > nearClipDistance) {
                                graphics.fillRect(nearLeftX, nearTopY, nearRightX - nearLeftX, nearGroundY - nearTopY);
                            }
                            graphics.setColor(palette[12][shadeRow]);
                            Gfx.fillTriangle(graphics, farLeftX, farTopY, farRightX, farTopY, nearLeftX, nearTopY);
                            ax1 = farRightX;
                            ay1 = farTopY;
                            ax2 = nearLeftX;
                            ay2 = nearTopY;
                            ax3 = nearRightX;
                            ay3 = nearTopY;
                        }
                        // Completes the near face with the second triangle chosen by the branch
                        // above.
                        Gfx.fillTriangle(graphics, ax1, ay1, ax2, ay2, ax3, ay3);
                    }
                }
            }
        }
        // On rail mode 1 the trail goes over the lanes.
        if (nearY1 >= 128 && riders[0].railMode == 1) {
            riders[0].paintTrail(graphics);
        }
        // Other riders inside this strip are placed by interpolating height and centre line,
        // projected at 5096 minus their gap to the player, and drawn with place marker and shadow.
        for (int idx = 1; idx < riderCount; idx++) {
            if (riders[idx].trackPos < frameDistance[toFrame] && riders[idx].trackPos > frameDistance[fromFrame]) {
                riders[idx].nextFrameSlot = toFrame;
                riders[idx].frameSlot = fromFrame;
                riders[idx].groundLevel = frameHeight[fromFrame] + ((frameHeight[toFrame] - frameHeight[fromFrame]) * (riders[idx].trackPos - frameDistance[fromFrame]) >> 13);
                int riderX = riders[idx].posX + frameCurveX[fromFrame] + ((frameCurveX[toFrame] - frameCurveX[fromFrame]) * (riders[idx].trackPos - frameDistance[fromFrame]) >> 13);
                int riderY = horizonY - riders[0].cameraOffset + riders[idx].altitude;
                projectPoint(riderX, riderY, 5096 - (riders[0].trackPos - riders[idx].trackPos));
                riders[idx].screenX = projX;
                riders[idx].screenY = projY;
                riders[idx].baseY = projY;
                short riderHeight = Gfx.frameMetrics[58][4];
                projectY(riderY - riderHeight, 5096 - (riders[0].trackPos - riders[idx].trackPos));
                // Screen size grows with projected height: 40 pixels for a 50-pixel frame gives 48
                // + 192 = 240.
                riders[idx].screenSize = 48 + 240 * (riders[idx].screenY - projY) / riderHeight;
                // The marker shows after the countdown for riders at most 2048 behind the player,
                // with the place text in the race mode.
                if (GameState.state != 101 && riders[idx].trackPos > riders[0].trackPos - 2048) {
                    int nameY = projY - 7 - (riders[idx].screenY - projY >> 2);
                    graphics.setColor(0);
                    if (gameMode == 2) {
                        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        graphics.drawString(GameState.strings[376 + riders[idx].racePlace], projX, nameY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    Gfx.fillTriangle(graphics, projX - 5, nameY + 1, projX, nameY + 5 + 1, projX + 5, nameY + 1);
                    graphics.setColor(16711680);
                    if (gameMode == 2) {
                        graphics.drawString(GameState.strings[376 + riders[idx].racePlace], projX - 1, nameY - 1, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    Gfx.fillTriangle(graphics, projX - 5, nameY, projX, nameY + 5, projX + 5, nameY);
                }
                int shadowY = horizonY - riders[0].cameraOffset + riders[idx].groundLevel;
                projectY(shadowY, 5096 - (riders[0].trackPos - riders[idx].trackPos));
                graphics.setColor(132, 160, 180);
                graphics.fillRoundRect(projX - (riders[idx].screenSize >> 4), projY, riders[idx].screenSize >> 3, riders[idx].screenSize >> 5, riders[idx].screenSize >> 3, riders[idx].screenSize >> 5);
                riders[idx].paint(graphics);
            } else if (riders[idx].trackPos < riders[0].trackPos - 4096 && nearY1 >= 128) {
                projectX(riders[idx].posX + frameCurveX[fromFrame], 5096);
                riders[idx].screenX = projX;
                graphics.setColor(0);
                Gfx.fillTriangle(graphics, projX - 2, 125, projX, 127, projX + 2, 125);
                graphics.setColor(16711680);
                Gfx.fillTriangle(graphics, projX - 2, 126, projX, 128, projX + 2, 126);
            }
        }
    }

    /**
     * Draws roadside shape shapeId beside the strip, mirrored for the right side, projecting its
     * vertices into projectedPoints from index 2 and running its drawing ops.
     */
    private static void paintWireShape(Graphics graphics, int shapeId, boolean left, int fromFrame, int toFrame, int x1, int y1, int x2, int y2) {
        // Points 0 and 1 are the strip edge corners passed by the caller.
        projectedPoints[0][0] = x1;
        projectedPoints[0][1] = y1;
        projectedPoints[1][0] = x2;
        projectedPoints[1][1] = y2;
        for (int i = wireShapes[shapeId].length - 1; i >= 0; i--) {
            // Vertices are interpolated along the strip by z / 8192 and placed outside the road
            // edge at 320.
            int px = ((frameCurveX[toFrame] - frameCurveX[fromFrame]) * wireShapes[shapeId][i][2] >> 13) + frameCurveX[fromFrame] + (left ? wireShapes[shapeId][i][0] : -wireShapes[shapeId][i][0]);
            int py = ((frameHeight[toFrame] - frameHeight[fromFrame]) * wireShapes[shapeId][i][2] >> 13) + frameHeight[fromFrame] + wireShapes[shapeId][i][1];
            projectPoint(px + (left ? -320 : 320), horizonY + py - riders[0].cameraOffset, frameDistance[fromFrame] - (cameraTrackPos - 5096) + wireShapes[shapeId][i][2]);
            projectedPoints[i + 2][0] = projX;
            projectedPoints[i + 2][1] = projY;
        }
        int shadeIdx;
        // Shade column from distance, as in paintFrame.
        if ((shadeIdx = frameDistance[fromFrame] - (cameraTrackPos - 1000 - 1000) >> 12) < 0) {
            shadeIdx = 0;
        }
        for (int i = 0; i < wireShapeLines[shapeId].length; i++) {
            switch (wireShapeLines[shapeId][i][0]) {
                case 0:
                    graphics.setColor(palette[wireShapeLines[shapeId][i][3]][shadeIdx]);
                    graphics.drawLine(projectedPoints[wireShapeLines[shapeId][i][1]][0], projectedPoints[wireShapeLines[shapeId][i][1]][1], projectedPoints[wireShapeLines[shapeId][i][2]][0], projectedPoints[wireShapeLines[shapeId][i][2]][1]);
                    break;
                case 1:
                    graphics.setColor(palette[wireShapeLines[shapeId][i][3]][shadeIdx]);
                    // Rectangles span between two points; the right side swaps their X so the
                    // width stays positive.
                    if (left) {
                        graphics.fillRect(projectedPoints[wireShapeLines[shapeId][i][1]][0], projectedPoints[wireShapeLines[shapeId][i][1]][1], projectedPoints[wireShapeLines[shapeId][i][2]][0] - projectedPoints[wireShapeLines[shapeId][i][1]][0] + 1, projectedPoints[wireShapeLines[shapeId][i][2]][1] - projectedPoints[wireShapeLines[shapeId][i][1]][1] + 1);
                    } else {
                        graphics.fillRect(projectedPoints[wireShapeLines[shapeId][i][2]][0], projectedPoints[wireShapeLines[shapeId][i][1]][1], projectedPoints[wireShapeLines[shapeId][i][1]][0] - projectedPoints[wireShapeLines[shapeId][i][2]][0] + 1, projectedPoints[wireShapeLines[shapeId][i][2]][1] - projectedPoints[wireShapeLines[shapeId][i][1]][1] + 1);
                    }
                    break;
                case 2:
                    graphics.setColor(palette[wireShapeLines[shapeId][i][4]][shadeIdx]);
                    Gfx.fillTriangle(graphics, projectedPoints[wireShapeLines[shapeId][i][1]][0], projectedPoints[wireShapeLines[shapeId][i][1]][1], projectedPoints[wireShapeLines[shapeId][i][2]][0], projectedPoints[wireShapeLines[shapeId][i][2]][1], projectedPoints[wireShapeLines[shapeId][i][3]][0], projectedPoints[wireShapeLines[shapeId][i][3]][1]);
                    break;
                // Op 3 draws a 1-pixel-wide bar between two points' rows.
                case 3:
                    graphics.setColor(palette[wireShapeLines[shapeId][i][3]][shadeIdx]);
                    graphics.fillRect(projectedPoints[wireShapeLines[shapeId][i][1]][0], projectedPoints[wireShapeLines[shapeId][i][1]][1], 1, projectedPoints[wireShapeLines[shapeId][i][2]][1] - projectedPoints[wireShapeLines[shapeId][i][1]][1]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws 3D object shape shapeId on the strip from fromFrame to toFrame at the given lateral
     * offset, lifted by the object's altitude offset under the ring cursor.
     */
    private static void paintObjectShape(Graphics graphics, int shapeId, int fromFrame, int toFrame, int lateral) {
        for (int i = 0; i < shapeVertexSets[shapeId].length; i++) {
            int px = ((frameCurveX[toFrame] - frameCurveX[fromFrame]) * shapeVertexSets[shapeId][i][2] >> 13) + frameCurveX[fromFrame] + shapeVertexSets[shapeId][i][0];
            int py = ((frameHeight[toFrame] - frameHeight[fromFrame]) * shapeVertexSets[shapeId][i][2] >> 13) + frameHeight[fromFrame] + shapeVertexSets[shapeId][i][1];
            projectPoint(lateral + px, horizonY + py - riders[0].cameraOffset - trackObjects[activeObjectIds[activeObjectCursor]][5], frameDistance[fromFrame] - (cameraTrackPos - 5096) + shapeVertexSets[shapeId][i][2]);
            projectedPoints[i][0] = projX;
            projectedPoints[i][1] = projY;
        }
        int shadeIdx;
        if ((shadeIdx = frameDistance[fromFrame] - (cameraTrackPos - 1000 - 1000) >> 12) < 0) {
            shadeIdx = 0;
        }
        // two-sided shapes draw the far face first
        int faceSide = shapeFaceSets[shapeId].length == 2 ? (projectedPoints[0][0] < projectedPoints[1][0] ? 1 : 0) : 0;
        // Two lists are drawn in turn, switching sides after each; a shape with one list draws it
        // once.
        for (int sidesLeft = shapeFaceSets[shapeId].length; sidesLeft > 0; sidesLeft--) {
            for (int f = 0; f < shapeFaceSets[shapeId][faceSide].length; f++) {
                graphics.setColor(palette[shapeFaceSets[shapeId][faceSide][f][3]][shadeIdx]);
                Gfx.fillTriangle(graphics, projectedPoints[shapeFaceSets[shapeId][faceSide][f][0]][0], projectedPoints[shapeFaceSets[shapeId][faceSide][f][0]][1], projectedPoints[shapeFaceSets[shapeId][faceSide][f][1]][0], projectedPoints[shapeFaceSets[shapeId][faceSide][f][1]][1], projectedPoints[shapeFaceSets[shapeId][faceSide][f][2]][0], projectedPoints[shapeFaceSets[shapeId][faceSide][f][2]][1]);
            }
            faceSide = 1 - faceSide;
        }
    }

    /**
     * Fills depthSizeSteps: entry i is the size step at depth 4096 + 1024 i, where the step is the
     * count of thresholds the scale has fallen to.
     */
    private static void buildSizeSteps() {
        int depth = 4096;
        int idx = 0;
        depthSizeSteps = new int[56];
        projectPoint(1000, 0, 4096);
        int baseX = projX - 64;
        int level = 0;
        while (depth <= 60000) {
            if (level < 10) {
                // At depth 8192 the scale is 500 thousandths, which passes thresholds down to 542,
                // so step 6; steps stop being recomputed once 10 is reached.
                projectPoint(1000, 0, depth);
                int ratio = (projX - 64) * 1000 / baseX;
                while (level < 11 && ratio <= sizeStepRatios[level + 1]) {
                    level++;
                }
            }
            depth += 1024;
            depthSizeSteps[idx] = level;
            idx++;
        }
        // The loop fills 55 entries up to depth 59392; the rest repeat the last value.
        while (idx < depthSizeSteps.length) {
            depthSizeSteps[idx] = depthSizeSteps[idx - 1];
            idx++;
        }
    }

    /**
     * Reads the track file for a level: a skipped header int, the segments, the objects and the
     * lane sectors, all big-endian; a read failure leaves the arrays as far as they were filled.
     */
    private static void loadTrack(int levelIndex) {
        DataInputStream stream = null;
        try {
            InputStream resourceAsStream = Amped.instance.getClass().getResourceAsStream(new StringBuffer().append(trackPath).append("_").append(levelIndex).toString());
            (stream = new DataInputStream(resourceAsStream)).readInt();
            segmentCount = stream.readShort();
            segmentStart = new int[segmentCount];
            segmentLength = new int[segmentCount];
            segmentCurve = new int[segmentCount];
            segmentGradeStep = new int[segmentCount];
            segmentGradeMin = new int[segmentCount];
            segmentGradeMax = new int[segmentCount];
            segmentFlags = new short[segmentCount][2];
            for (int i = 0; i < segmentCount; i++) {
                segmentStart[i] = stream.readInt();
                segmentLength[i] = stream.readInt();
                segmentCurve[i] = stream.readInt();
                segmentGradeStep[i] = stream.readInt();
                segmentGradeMin[i] = stream.readInt();
                segmentGradeMax[i] = stream.readInt();
                segmentFlags[i][0] = stream.readShort();
                segmentFlags[i][1] = stream.readShort();
            }
            short objectCount;
            // Only the first six object fields come from the file; fields 6 and 7 are runtime
            // animation state starting at 0.
            trackObjects = new int[objectCount = stream.readShort()][8];
            for (int i = 0; i < objectCount; i++) {
                for (int j = 0; j < 8; j++) {
                    if (j < 6) {
                        trackObjects[i][j] = stream.readInt();
                    } else {
                        trackObjects[i][j] = 0;
                    }
                }
            }
            short sectorCount;
            trackSectors = new int[sectorCount = stream.readShort()][9];
            for (int i = 0; i < sectorCount; i++) {
                for (int j = 0; j < 9; j++) {
                    trackSectors[i][j] = stream.readInt();
                }
            }
        } catch (Exception ex) {
            try {
                stream.close();
            } catch (Exception ex2) {
            }
        }
        try {
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Handles a key for the menu, dialog and result states, then switches to the chosen state;
     * paths that stay in place return early.
     */
    public static void handleKeyInput(int key) {
        int next;
        switch (GameState.state) {
            case 106:
                // Key 6 closes the pause menu.
                if (key == 6) {
                    next = 102;
                    break;
                }
                Menu.update();
                if (Menu.chosen) {
                    if (Menu.chosenIndex == menuResumeId) {
                        GameState.setState(102);
                        Overlay.store(2);
                        return;
                    }
                    if (Menu.chosenIndex == menuExitId) {
                        next = 107;
                        break;
                    }
                    if (Menu.chosenIndex == menuAbortId) {
                        next = 111;
                        break;
                    }
                    if (Menu.chosenIndex == menuTricksId) {
                        next = 113;
                        break;
                    }
                    return;
                }
                if (Menu.toggled) {
                    if (Menu.chosenIndex == menuSoundId) {
                        // Sound is on for any nonzero item value; the vibration item is inverted,
                        // 1 meaning off.
                        Audio.soundOn = Menu.itemValues[menuSoundId] != 0;
                        return;
                    }
                    if (Input.vibeAvailable && Menu.chosenIndex == menuVibeId) {
                        Input.vibeOn = Menu.itemValues[menuVibeId] != 1;
                        Overlay.store(2);
                        if (Input.vibeOn) {
                            Input.vibrate();
                            return;
                        }
                        return;
                    }
                }
                return;
            // Quit dialog: yes leaves through the hub with return target 3.
            case 107:
                if (key == 6) {
                    next = 106;
                    break;
                }
                GameMain.handleDialogInput();
                if (GameMain.dialogConfirmed) {
                    if (GameMain.dialogChoice) {
                        GameMain.returnState = 3;
                        next = 99;
                        break;
                    }
                    next = 106;
                    break;
                }
                return;
            // Retry dialog: yes restarts the mission on the road at the camera's frame.
            case 110:
                if (key == 6) {
                    next = 106;
                    break;
                }
                GameMain.handleDialogInput();
                if (GameMain.dialogConfirmed) {
                    if (GameMain.dialogChoice) {
                        startMission(selectedSlot, false);
                        riders[0].nextFrameSlot = nextFrame;
                        riders[0].frameSlot = backFrame;
                        riders[0].groundLevel = riders[0].prevAltitude = frameHeight[riders[0].frameSlot];
                        riders[0].altitude = riders[0].prevAltitude = riders[0].groundLevel;
                        next = 102;
                        break;
                    }
                    next = 106;
                    break;
                }
                return;
            // Abort dialog: yes drops the mission and keeps riding.
            case 111:
                if (key == 6) {
                    next = 106;
                    break;
                }
                GameMain.handleDialogInput();
                if (GameMain.dialogConfirmed) {
                    if (GameMain.dialogChoice) {
                        selectedSlot = -1;
                        offeredMission = -1;
                        next = 102;
                        break;
                    }
                    next = 106;
                    break;
                }
                return;
            case 113:
                if (key == 6) {
                    next = 106;
                    break;
                }
                GameMain.scrollList();
                return;
            // Run result: passing the stage while on the newest card unlocks the next card, capped
            // at 2; else if this level's conditions hold it returns to the card, otherwise the
            // retry or quit screen explains why.
            case 115:
                if (!Input.pressed((byte) 4, false) && !Input.pressed((byte) 5, false)) {
                    return;
                }
                GameMain.returnState = 5;
                GameMain.cardRestart = true;
                if (isStagePassed() && unlockedCards == GameMain.mountainIndex) {
                    unlockedCards++;
                    int resultState;
                    if (unlockedCards > 2) {
                        unlockedCards = 2;
                        resultState = 22;
                    } else {
                        resultState = 21;
                    }
                    GameMain.returnState = resultState;
                    GameMain.cardRestart = false;
                    Audio.stopAll();
                    next = 99;
                    break;
                } else if (canOpenNext()) {
                    GameMain.returnState = 5;
                    GameMain.cardRestart = true;
                    Audio.stopAll();
                    next = 99;
                    break;
                } else {
                    next = 118;
                    break;
                }
            // Retry restarts the run from the track start; quit returns to the screen of the
            // current mode.
            case 118:
                Menu.update();
                if (Menu.chosen) {
                    if (Menu.chosenIndex == 0) {
                        resetStreak(true);
                        selectedSlot = -1;
                        offeredMission = -1;
                        stageProgress = 0;
                        resetRace(0, false);
                        Audio.stopAll();
                        next = 102;
                        break;
                    } else if (Menu.chosenIndex == 1) {
                        if (gameMode == 0) {
                            GameMain.returnState = 5;
                            GameMain.cardRestart = true;
                        } else if (gameMode == 1) {
                            GameMain.returnState = 6;
                        } else if (gameMode == 2) {
                            GameMain.returnState = 7;
                        }
                        Audio.stopAll();
                        next = 99;
                        break;
                    }
                }
                return;
            default:
                return;
        }
        GameState.setState(next);
    }

    /**
     * Starts mission slotIndex of this level: copies its entry, sets the timer and target, resets
     * the counters of its type and, unless still on the offer screen, restarts the race at its
     * start position.
     */
    private static void startMission(int slotIndex, boolean keepSelection) {
        selectedSlot = slotIndex;
        missionData = levelSetups[currentLevel][slotIndex];
        missionType = missionData[0];
        // 30 ticks per unit of the time field.
        missionTimer = missionData[2] * 30;
        score = 0;
        switch (missionType) {
            case 0:
            case 6:
            case 7:
                missionTarget = missionData[4];
                break;
            case 1:
                // The trick group picks its bit set and name from field 5.
                trickGroupMask = 0;
                stageScore = 0;
                trickGroupScore = 0;
                trickGroupMask = trickGroupMasks[missionData[5]];
                trickGroupTextId = trickGroupTextIds[missionData[5]];
                missionTarget = missionData[4];
                break;
            case 2:
                pickupCount = 0;
                pickupTarget = missionData[4];
                break;
            case 3:
                hitCount = 0;
                hitTarget = missionData[4];
                break;
            case 4:
                hitCount = 0;
                eventCount = 0;
                hitTarget = missionData[4];
                eventTarget = missionData[5];
                break;
            case 5:
                critterCount = 0;
                critterTarget = missionData[4];
                break;
            case 8:
                // Lifts every falling target back to 1000 with its fall state cleared.
                for (int idx = 0; idx < trackObjects.length; idx++) {
                    if (trackObjects[idx][0] == 14) {
                        trackObjects[idx][6] = 0;
                        trackObjects[idx][7] = 0;
                        trackObjects[idx][5] = 1000;
                    }
                }
                pickupCount = 0;
                pickupTarget = missionData[4];
                break;
            case 9:
                bonusCount = 0;
                missionTarget = missionData[4];
                photoReadyTicks = 30;
                // Photo and rival missions add a second rider, kind 4 for the photo target and the
                // other character for the rival.
                riderCount = 2;
                riders[1] = null;
                riders[1] = new Player();
                riders[1].kind = 4;
                riders[1].initPlayer(1);
                break;
            case 10:
                rivalDownTicks = 0;
                rivalMaxHealth = missionData[4];
                rivalHealth = missionData[4];
                riderCount = 2;
                riders[1] = null;
                riders[1] = new Player();
                riders[1].kind = (GameMain.characterIndex + 1) % 2;
                riders[1].initPlayer(1);
                break;
            default:
                break;
        }
        resetStreak(true);
        resetHudSlide();
        if (keepSelection) {
            offeredMission = slotIndex;
        }
        // Restores the progress saved at the offer.
        stageProgress = progressBeforeMission;
        if (GameState.state != 103) {
            // Starts two frames past the mission's marker position.
            resetRace(missionData[3] + 16384, keepSelection);
        }
    }

    /**
     * Restarts the run at track position startPos: finds its segment, reinitialises riders, clears
     * the object ring and rebuilds the frames; resetCamera also snaps tilt, horizon and the
     * player's altitude to the ground.
     */
    private static void resetRace(int startPos, boolean resetCamera) {
        currentSegment = 0;
        int seg = 0;
        // Segments are scanned until one ends past the start position.
        while (segmentStart[seg] + segmentLength[seg] <= startPos) {
            seg++;
            currentSegment++;
        }
        riders[0].timer = 0;
        atMissionMarker = false;
        // One trackLength is added, as at track start.
        cameraTrackPos = startPos + trackLength;
        for (int idx = 0; idx < riderCount; idx++) {
            riders[idx].initPlayer(idx);
        }
        for (int idx = 0; idx < 4; idx++) {
            railX[idx] = 0;
            railY[idx] = 0;
        }
        riders[0].frame = 3;
        cameraCenterX = 0;
        riders[0].posX = 0;
        riders[0].prevX = riders[0].posX;
        for (int idx = 0; idx < activeObjectIds.length; idx++) {
            activeObjectIds[idx] = 0;
        }
        for (int idx = 0; idx < activeObjectTrackPos.length; idx++) {
            activeObjectTrackPos[idx] = 0;
        }
        activeObjectHead = 19;
        // Slot 19 gets the largest position, so the collision walk starts from a slot that is
        // never behind the rider.
        activeObjectTrackPos[activeObjectHead] = Integer.MAX_VALUE;
        nextObjectIndex = 0;
        score = 0;
        buildFrames(true);
        if (resetCamera) {
            currentTilt = 0;
            horizonY = 64 - riders[0].groundLevel;
            riders[0].altitude = riders[0].groundLevel;
            riders[0].prevAltitude = riders[0].altitude;
        }
    }

    /**
     * Clears the streak, log target and chain timer; in the trick-group mission it restores the
     * banked group score.
     */
    public static void resetStreak(boolean enabled) {
        if (!enabled) {
            return;
        }
        riders[0].lastTargetId = -1;
        streakScore = 0;
        chainLength = 0;
        riders[0].chainTimer = -1;
        streakScoreDisplay = 0;
        if (missionType == 1) {
            stageScore = trickGroupScore;
        }
    }

    /**
     * Adds points to the streak and, in the trick-group mission, to the group score when the trick
     * belongs to the group.
     */
    public static void addStreakPoints(int trickId, int amount) {
        streakScore += amount;
        streakScoreDisplay = streakScore;
        if (missionType == 1 && (trickGroupMask & 1 << trickId) != 0) {
            trickGroupScore += amount;
        }
    }

    /**
     * Starts a popup in the first free slot once the live streak is above 5000; nothing happens
     * when all three are busy.
     */
    public static void spawnPopup(boolean enabled) {
        if (!enabled) {
            return;
        }
        if (streakScoreDisplay > 5000 && !streakBroken) {
            for (int idx = 0; idx < popupSlots; idx++) {
                if (!popupActive[idx]) {
                    popupActive[idx] = true;
                    popupAge[idx] = 0;
                    return;
                }
            }
        }
    }

    /**
     * Draws each active popup as four triangles and four sprites spreading from the player, ageing
     * them by one per paint, then a pulsing star pair while the live streak is above 5000.
     */
    public static void paintPopups(Graphics graphics) {
        for (int idx = 0; idx < popupSlots; idx++) {
            if (popupActive[idx]) {
                // With age 6 and a streak of 12000, half is 4, so inner x 28 and outer 36, inner y
                // 36 and outer 28.
                int half = (popupDuration - popupAge[idx]) / 4;
                if (streakScoreDisplay < 10000) {
                    half /= 2;
                }
                int dx;
                int outerX = (dx = 64 * popupAge[idx] / popupScale - half) + half * 2;
                int dy;
                int outerY = (dy = 64 * popupAge[idx] / popupScale + half) - half * 2;
                int tipX;
                int tipY;
                // The tips stay on the player until age 12, then slide out to 64 by age 24.
                if (popupAge[idx] < popupMidTime) {
                    tipX = 0;
                    tipY = 0;
                } else {
                    tipX = 64 * (popupAge[idx] - popupMidTime) / popupMidTime;
                    tipY = 64 * (popupAge[idx] - popupMidTime) / popupMidTime;
                }
                graphics.setColor(16712191);
                Gfx.fillTriangle(graphics, riders[0].screenX - dx, riders[0].screenY - popupOffsetY - dy, riders[0].screenX - outerX, riders[0].screenY - popupOffsetY - outerY, riders[0].screenX - tipX, riders[0].screenY - popupOffsetY - tipY);
                Gfx.fillTriangle(graphics, riders[0].screenX + dx, riders[0].screenY - popupOffsetY - dy, riders[0].screenX + outerX, riders[0].screenY - popupOffsetY - outerY, riders[0].screenX + tipX, riders[0].screenY - popupOffsetY - tipY);
                Gfx.fillTriangle(graphics, riders[0].screenX + dx, riders[0].screenY - popupOffsetY + dy, riders[0].screenX + outerX, riders[0].screenY - popupOffsetY + outerY, riders[0].screenX + tipX, riders[0].screenY - popupOffsetY + tipY);
                Gfx.fillTriangle(graphics, riders[0].screenX - dx, riders[0].screenY - popupOffsetY + dy, riders[0].screenX - outerX, riders[0].screenY - popupOffsetY + outerY, riders[0].screenX - tipX, riders[0].screenY - popupOffsetY + tipY);
                // Sprite steps through five frames over the lifetime, 307 at age 6, shifted by 2
                // under 10000.
                int spriteId = 306 + 5 * popupAge[idx] / popupDuration;
                if (streakScoreDisplay < 10000) {
                    spriteId += 2;
                }
                Gfx.drawSprite(spriteId, riders[0].screenX - dx - half, riders[0].screenY - dy + Gfx.frameMetrics[spriteId][4] / 2 - popupOffsetY + half, 0, 0);
                Gfx.drawSprite(spriteId, riders[0].screenX + dx + half, riders[0].screenY - dy + Gfx.frameMetrics[spriteId][4] / 2 - popupOffsetY + half, 0, 0);
                Gfx.drawSprite(spriteId, riders[0].screenX - dx - half, riders[0].screenY + dy + Gfx.frameMetrics[spriteId][4] / 2 - popupOffsetY - half, 0, 0);
                Gfx.drawSprite(spriteId, riders[0].screenX + dx + half, riders[0].screenY + dy + Gfx.frameMetrics[spriteId][4] / 2 - popupOffsetY - half, 0, 0);
                popupAge[idx]++;
                if (popupAge[idx] > popupDuration) {
                    popupActive[idx] = false;
                }
            }
        }
        if (streakScoreDisplay > 5000 && !streakBroken) {
            // Pulse period 21, or 27 above 10000, folded into a triangle wave: phase 15 of 21
            // becomes 6.
            int pulsePeriod = 21;
            if (streakScoreDisplay > 10000) {
                pulsePeriod += 6;
            }
            int half = pulsePeriod / 2;
            int phase;
            if ((phase = GameState.frameCounter % pulsePeriod) > half) {
                phase = pulsePeriod - phase;
            }
            Gfx.drawStar(graphics, riders[0].screenX, riders[0].screenY - 16, half + phase, half - popupOffsetY, 5, (512 - GameState.frameCounter % 512) * 15, 14540032);
            Gfx.drawStar(graphics, riders[0].screenX, riders[0].screenY - 16, half + phase, half - popupOffsetY, 5, GameState.frameCounter * 15, 16776960);
        }
    }

    /**
     * Adds trick trickId to the chain: raises the multiplier, clears a broken streak, pushes the
     * name into the two-line log and adds the trick's points if asked.
     */
    public static void addTrick(boolean enabled, int trickId, boolean addToScore) {
        if (!enabled) {
            return;
        }
        riders[0].chainTimer = -1;
        // The multiplier starts at 10 and gains a tenth of its distance to 40: 10, 13, 15, 17, 19,
        // 21, 22 and so on, capped at 30.
        comboMultiplier = chainLength == 0 ? 10 : comboMultiplier + (40 - comboMultiplier) / 10;
        if (comboMultiplier > 30) {
            comboMultiplier = 30;
        }
        if (streakBroken) {
            streakScore = 0;
            for (int idx = 0; idx < 2; idx++) {
                messageLog[idx] = null;
            }
        }
        int slot;
        // Moves the newer line up; the loop leaves slot at 1 for the new name.
        for (slot = 0; slot < 1; slot++) {
            messageLog[slot] = messageLog[slot + 1];
        }
        if (chainLength == 0) {
            messageLog[slot] = GameState.strings[52 + trickId];
        } else {
            messageLog[slot] = new StringBuffer().append("+ ").append(GameState.strings[52 + trickId]).toString();
        }
        chainLength++;
        showMessage = true;
        streakBroken = false;
        if (addToScore) {
            addStreakPoints(trickId, scoreGains[trickId]);
        }
    }

    /**
     * Stamps the time of an event while the streak is alive.
     */
    public static void markEventTime(boolean enabled) {
        if (!enabled) {
            return;
        }
        if (!streakBroken) {
            lastEventTime = System.currentTimeMillis();
        }
    }

    /**
     * Banks the streak: gain is streak times multiplier in tenths, so 1200 at 15 adds 1800 to
     * score and run progress, and updates the combo records and awards.
     */
    private static void commitScore(boolean enabled) {
        if (!enabled) {
            return;
        }
        int gain = streakScore * comboMultiplier / 10;
        score += gain;
        stageProgress += gain;
        if (missionType == 1) {
            stageScore = trickGroupScore;
        }
        if (chainLength > GameMain.mostComboTricks) {
            GameMain.mostComboTricks = chainLength;
        }
        if (gain > GameMain.bestComboScore) {
            GameMain.bestComboScore = gain;
        }
        if (chainLength >= 12) {
            GameMain.awardsWon[1] = true;
        }
        if (score >= 25000) {
            GameMain.awardsWon[2] = true;
        }
    }

    /**
     * Ends the chain, banking it first if asked; in the trick-group mission an unbanked end rolls
     * the group score back to the banked value.
     */
    public static void endStreak(boolean enabled, boolean commit) {
        if (!enabled) {
            return;
        }
        if (commit) {
            commitScore(enabled);
        }
        if (!streakBroken) {
            lastEventTime = System.currentTimeMillis();
        }
        streakBroken = true;
        chainLength = 0;
        riders[0].chainTimer = -1;
        if (missionType == 1) {
            trickGroupScore = stageScore;
        }
    }

    /**
     * Draws value centred in digit sprites at row 40, blinking while the streak is broken when
     * sweep is -1, otherwise split at a row that moves with sweep; then the log and multiplier.
     */
    public static void paintStreak(Graphics graphics, int value, boolean visible, boolean withLog, int sweep) {
        int[] digits = new int[8];
        if (visible && value > 0) {
            int count = 0;
            int width = 0;
            int rest = value;
            // Digits fill from the right: 1234 sets entries 4 to 7 to 1, 2, 3, 4.
            while (rest > 0) {
                digits[7 - count] = rest % 10;
                width += Gfx.frameMetrics[digits[7 - count] + 383][3];
                rest /= 10;
                count++;
            }
            int x = (128 - width) / 2;
            if (sweep == -1) {
                for (int k = 0; k < count; k++) {
                    Gfx.drawSpriteClipped(383 + digits[8 - count + k], x, 40, streakBroken ? GameState.frameCounter & 1 : 1, 0, 0, 128);
                    x += Gfx.frameMetrics[383 + digits[8 - count + k]][3];
                }
            } else {
                // A digit height of 20 and sweep 15 puts the split 10 rows down, drawing the upper
                // part in the first style and the rest in the second.
                int cut = digitHeight * sweep / 30;
                for (int k = 0; k < count; k++) {
                    Gfx.drawSpriteClipped(383 + digits[8 - count + k], x, 40, 1, 0, 0, 40 + cut);
                    Gfx.drawSpriteClipped(383 + digits[8 - count + k], x, 40, 0, 0, 40 + cut, 128);
                    x += Gfx.frameMetrics[383 + digits[8 - count + k]][3];
                }
            }
            if (withLog) {
                int lineY = 40 - Gfx.fontHeights[1] * 2 - 1;
                for (int k = 0; k < 2; k++) {
                    // During a mission only the newer log line shows.
                    if (messageLog[k] != null && (selectedSlot == -1 || k == 1)) {
                        Gfx.drawText(graphics, 1, messageLog[k], 64, lineY, 0, Graphics.TOP | Graphics.HCENTER, -1);
                    }
                    lineY += Gfx.fontHeights[1];
                }
                // A multiplier above 1.0 is written after the digits, 15 as "1.5".
                if (comboMultiplier > 10) {
                    Gfx.drawText(graphics, 1, new StringBuffer().append("").append(comboMultiplier / 10).append(".").append(comboMultiplier % 10).toString(), x, 40 + digitHeight - 2, 0, Graphics.BASELINE | Graphics.LEFT, -1);
                }
            }
        }
    }

    /**
     * Draws the HUD of the current mode, slides the mission boxes in, draws the balance meters and
     * runs the photo and shooting overlays of those missions.
     */
    private static void paintHud(Graphics graphics) {
        if (GameState.state == 102 || GameState.state == 114) {
            if (gameMode == 1) {
                paintHudBox(graphics, 0, 0, 0, String.valueOf(score), 0, 0, true);
            } else if (gameMode == 2) {
                paintHudBox(graphics, 0, 0, 0, String.valueOf(score), 0, 0, true);
                paintHudBox(graphics, 128, 0, 0, new StringBuffer().append(GameState.strings[376 + riders[0].racePlace]).append("/").append(GameState.strings[379]).toString(), 0, 0, false);
            } else {
                drawRunScoreBar(graphics);
                // The prompt at a mission marker blinks three frames in four while no mission is
                // offered.
                if (gameMode == 0 && atMissionMarker && GameState.state == 102 && offeredMission == -1 && (GameState.frameCounter & 3) != 0) {
                    drawMenuButton(graphics, 350, 0);
                }
                if (selectedSlot != -1) {
                    if (missionType == 4 || missionType == 3) {
                        paintHudBox(graphics, 128 + bannerOffsetY, hudLineHeight, 1, new StringBuffer().append(hitCount).append(" / ").append(hitTarget).toString(), 399, 0, false);
                    }
                    if (missionType == 0 || missionType == 6 || missionType == 7 || missionType == 9) {
                        paintHudBox(graphics, -bannerOffsetY, hudLineHeight, 1, String.valueOf(missionTarget), 398, 256, true);
                    }
                    if (missionType == 2) {
                        paintHudBox(graphics, -bannerOffsetY, hudLineHeight, 1, new StringBuffer().append(pickupCount).append(" / ").append(pickupTarget).toString(), 401, 0, true);
                    }
                    if (missionType == 8) {
                        paintHudBox(graphics, -bannerOffsetY, hudLineHeight, 1, new StringBuffer().append(pickupCount).append(" / ").append(pickupTarget).toString(), 402, 0, true);
                    }
                    if (missionType == 5) {
                        paintHudBox(graphics, -bannerOffsetY, hudLineHeight, 1, new StringBuffer().append(critterCount).append(" / ").append(critterTarget).toString(), 404, 0, true);
                    }
                    if (missionType == 9) {
                        paintHudBox(graphics, -bannerOffsetY, 0, 1, String.valueOf(bonusCount), 403, 0, true);
                    }
                    if (missionType != 9) {
                        paintHudBox(graphics, -bannerOffsetX, 0, 1, String.valueOf(score), 0, 0, true);
                    }
                    // Timer as whole units of 30 ticks rounded up: 299 shows "0:10", 269 shows
                    // "0:09".
                    if (missionTimer + 30 >= 300) {
                        paintHudBox(graphics, 128 + bannerOffsetX, 0, 1, new StringBuffer().append("0:").append((missionTimer + 30) / 30).toString(), 400, 0, false);
                    } else {
                        paintHudBox(graphics, 128 + bannerOffsetX, 0, 1, new StringBuffer().append("0:0").append((missionTimer + 30) / 30).toString(), 400, 0, false);
                    }
                    if (missionType == 1) {
                        drawTrickGroupBar(graphics, 18 - statusOffsetY);
                    }
                    if (missionType == 10) {
                        drawRivalBar(graphics, 18 - statusOffsetY);
                    }
                }
            }
        }
        // Halving moves 256 to 0 in nine paints and 32 in six.
        if (bannerOffsetX > 0) {
            bannerOffsetX /= 2;
        }
        if (bannerOffsetY > 0) {
            bannerOffsetY /= 2;
        }
        if (statusOffsetY > 0) {
            statusOffsetY /= 2;
        }
        if (riders[0].state == 10) {
            // Manual meter in state 10: the marker sits at balance / 4096 of the meter height.
            int fill = manualMeterHeight * riders[0].balance / 4096;
            Gfx.drawSprite(393, riders[0].screenX + 16, riders[0].screenY - manualMeterHeight / 2, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(riders[0].screenX + 16 - manualMeterWidth / 2, riders[0].screenY - manualMeterHeight + fill, manualMeterWidth, 3);
            graphics.setColor(16776960);
            graphics.fillRect(riders[0].screenX + 16 - manualMeterWidth / 2 + 1, riders[0].screenY - manualMeterHeight + fill + 1, manualMeterWidth - 2, 1);
        } else if (riders[0].state == 7 || riders[0].state == 8) {
            int fill = railMeterWidth * riders[0].balance / 4096;
            Gfx.drawSprite(394, riders[0].screenX, riders[0].screenY + 10, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(riders[0].screenX - railMeterWidth / 2 + fill, riders[0].screenY + 10 - railMeterHeight / 2, 3, railMeterHeight);
            graphics.setColor(16776960);
            graphics.fillRect(riders[0].screenX - railMeterWidth / 2 + fill + 1, riders[0].screenY + 10 - railMeterHeight / 2 + 1, 1, railMeterHeight - 2);
        }
        photoInFrame = false;
        if (selectedSlot != -1 && missionType == 9 && GameState.state == 102) {
            if (riders[0].state != 13) {
                photoReadyTicks++;
            }
            // The viewfinder needs the target in range; photoInFrame needs the 80 by 48 frame
            // strictly inside the 112 by 64 zone, which holds horizontally when velX >> 6 is
            // between -15 and 15.
            if (riders[1].inRange && riders[0].state != 13) {
                sightZoneLeft = riders[0].screenX - 56;
                sightFrameX = riders[0].screenX - 40 + (riders[0].velX >> 6);
                sightX = riders[0].screenX - 24 + (riders[0].velX >> 5);
                sightZoneTop = 32;
                sightY = riders[1].screenY - 32;
                sightFrameY = sightZoneTop + sightY >> 1;
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (sightZoneLeft < sightFrameX && sightZoneLeft + 112 > sightFrameX + 80 && sightZoneTop < sightFrameY && sightZoneTop + 64 > sightFrameY + 48) {
                    photoInFrame = true;
                }
                // Until 30 paints have passed a charge bar fills instead of the viewfinder.
                if (photoReadyTicks <= 30) {
                    graphics.setColor(0);
                    graphics.drawRect(sightFrameX, sightFrameY, 80, 48);
                    graphics.drawRect(sightFrameX + 20, sightFrameY + 24 + 1, 40, 3);
                    graphics.drawString(GameState.strings[387], sightFrameX + 40, sightFrameY + 24 - 2, Graphics.BASELINE | Graphics.HCENTER);
                    graphics.setColor(16777215);
                    graphics.drawRect(sightFrameX - 1, sightFrameY - 1, 82, 50);
                    graphics.drawRect(sightFrameX + 20 - 1, sightFrameY + 24, 42, 5);
                    graphics.drawString(GameState.strings[387], sightFrameX + 40 - 1, sightFrameY + 24 - 3, Graphics.BASELINE | Graphics.HCENTER);
                    graphics.fillRect(sightFrameX + 20, sightFrameY + 24 + 1, 41 * photoReadyTicks / 30, 4);
                } else {
                    graphics.setColor(photoInFrame ? 16711680 : 0);
                    graphics.drawRect(sightFrameX, sightFrameY, 80, 48);
                    graphics.fillRect(sightX, sightY, 12, 1);
                    graphics.fillRect(sightX, sightY, 1, 8);
                    graphics.fillRect(sightX, sightY + 32, 12, 1);
                    graphics.fillRect(sightX, sightY + 32 - 8, 1, 8);
                    graphics.fillRect(sightX + 48 - 12, sightY, 12, 1);
                    graphics.fillRect(sightX + 48, sightY, 1, 8);
                    graphics.fillRect(sightX + 48 - 12, sightY + 32, 12, 1);
                    graphics.fillRect(sightX + 48, sightY + 32 - 8, 1, 8);
                    graphics.drawRoundRect(sightX + 24 - 2, sightY + 16 - 2, 5, 5, 5, 5);
                    graphics.drawString(new StringBuffer().append(sightFrameX).append(" : ").append(sightFrameY).toString(), sightFrameX, sightFrameY - 2, Graphics.BASELINE | Graphics.LEFT);
                    if (photoInFrame) {
                        graphics.drawString(GameState.strings[329], sightFrameX + 80, sightFrameY - 2, Graphics.BASELINE | Graphics.RIGHT);
                    }
                    graphics.setColor(16777215);
                    graphics.drawRect(sightFrameX - 1, sightFrameY - 1, 82, 50);
                    graphics.fillRect(sightX - 1, sightY - 1, 12, 1);
                    graphics.fillRect(sightX - 1, sightY - 1, 1, 8);
                    graphics.fillRect(sightX - 1, sightY + 32 - 1, 12, 1);
                    graphics.fillRect(sightX - 1, sightY + 32 - 8 - 1, 1, 8);
                    graphics.fillRect(sightX + 48 - 12 - 1, sightY - 1, 12, 1);
                    graphics.fillRect(sightX + 48 - 1, sightY - 1, 1, 8);
                    graphics.fillRect(sightX + 48 - 12 - 1, sightY + 32 - 1, 12, 1);
                    graphics.fillRect(sightX + 48 - 1, sightY + 32 - 8 - 1, 1, 8);
                    graphics.drawRoundRect(sightX + 24 - 2 - 1, sightY + 16 - 2 - 1, 5, 5, 5, 5);
                    graphics.drawString(new StringBuffer().append(sightFrameX).append(" : ").append(sightFrameY).toString(), sightFrameX - 1, sightFrameY - 3, Graphics.BASELINE | Graphics.LEFT);
                    if (photoInFrame) {
                        graphics.drawString(GameState.strings[329], sightFrameX + 80 + 1, sightFrameY - 3, Graphics.BASELINE | Graphics.RIGHT);
                        drawMenuButton(graphics, 388, 256);
                    }
                }
            }
        }
        // Shooting mission: aim circles follow the player's sideways speed and the rival's row.
        if (selectedSlot != -1 && missionType == 10 && GameState.state == 102) {
            sightFrameX = riders[0].screenX - 16 + (riders[0].velX >> 6);
            sightX = riders[0].screenX - 8 + (riders[0].velX >> 5);
            if (riders[1].inRange) {
                sightY = riders[1].screenY - 8;
                sightFrameY = (riders[0].screenY - 8 + sightY >> 1) - 32;
            }
            graphics.setColor(16711680);
            graphics.drawRoundRect(sightFrameX, sightFrameY, 32, 32, 32, 32);
            graphics.drawRoundRect(sightX, sightY, 16, 16, 16, 16);
            graphics.setColor(16777215);
            graphics.drawRoundRect(sightFrameX - 1, sightFrameY - 1, 34, 34, 34, 34);
            graphics.drawRoundRect(sightX - 1, sightY - 1, 18, 18, 18, 18);
            drawMenuButton(graphics, 389, 256);
            for (int idx = 0; idx < 6; idx++) {
                if (projectiles[idx][0] != 0) {
                    // Each shot moves 833 ahead per age step and by its drift, and expires on the
                    // paint where its age was above 16 before counting.
                    projectiles[idx][7] = projectiles[idx][4];
                    projectiles[idx][4] = riders[0].trackPos + projectiles[idx][1] * 833;
                    projectiles[idx][2] += projectiles[idx][5];
                    projectiles[idx][3] += projectiles[idx][6] / 2;
                    if (projectiles[idx][1]++ > 16) {
                        projectiles[idx][0] = 0;
                    }
                    // A hit needs the rival ahead of the player, the shot past the rival and
                    // within 80 sideways; it costs 100 health.
                    if (riders[1].inRange && riders[0].trackPos < riders[1].trackPos && projectiles[idx][4] > riders[1].trackPos && Math.abs(riders[1].posX - projectiles[idx][2]) < 80) {
                        projectiles[idx][0] = 0;
                        rivalHealth -= 100;
                        Audio.play((byte) 3, false, 0);
                        Input.vibrate();
                        if (rivalHealth <= 0) {
                            riders[1].knockOut();
                            rivalHealth = 0;
                        }
                    }
                    projectPoint(cameraCenterX + projectiles[idx][2], horizonY + projectiles[idx][3] - riders[0].cameraOffset, 5096 + (projectiles[idx][4] - riders[0].trackPos));
                    int ballX = projX;
                    int ballY = projY;
                    projectY(horizonY + projectiles[idx][3] - riders[0].cameraOffset - 20, 5096 + (projectiles[idx][4] - riders[0].trackPos));
                    // The ball's size is the projected height of 20 world units.
                    int size = ballY - projY;
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(ballX - (size >> 1), ballY - (size >> 1), size, size, size, size);
                }
            }
            // After the rival falls the mission succeeds 26 paints later.
            if (rivalHealth <= 0) {
                rivalDownTicks++;
                if (rivalDownTicks > 25) {
                    GameState.setState(105);
                    riderCount = 1;
                    riders[1] = null;
                }
            }
        }
    }

    /**
     * Draws the group bar: grey for the group total including the live streak, yellow for the
     * banked part, both clipped to 55 pixels, so 1000 of 2000 fills 27.
     */
    private static void drawTrickGroupBar(Graphics graphics, int barY) {
        Gfx.drawSprite(397, 64, barY, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(36, barY, 55, 3);
        graphics.setClip(36, barY, 55, 3);
        graphics.setColor(6316128);
        graphics.fillRect(36, barY, trickGroupScore * 55 / missionTarget, 3);
        graphics.setColor(16776960);
        graphics.fillRect(36, barY, stageScore * 55 / missionTarget, 3);
        graphics.setClip(0, 0, 128, 128);
        Gfx.drawText(graphics, 1, GameState.strings[trickGroupTextId], 64, barY - Gfx.metrics[1], 0, Graphics.TOP | Graphics.HCENTER, -1);
    }

    /**
     * Draws the rival's health as a share of 55 pixels.
     */
    private static void drawRivalBar(Graphics graphics, int barY) {
        Gfx.drawSprite(397, 64, barY, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(36, barY, 55, 3);
        graphics.setClip(36, barY, 55, 3);
        graphics.setColor(16776960);
        graphics.fillRect(36, barY, rivalHealth * 55 / rivalMaxHealth, 3);
        graphics.setClip(0, 0, 128, 128);
        Gfx.drawText(graphics, 1, GameState.strings[324], 64, barY - Gfx.metrics[1], 0, Graphics.TOP | Graphics.HCENTER, -1);
    }

    /**
     * Draws a 40-pixel tab at x with a slanted 3-pixel end and a background-colour shadow;
     * alignRight extends it to the right of x, otherwise to the left, with the label right-aligned
     * 5 pixels inside and an optional icon past the slant.
     */
    private static void paintHudBox(Graphics graphics, int x, int y, int font, String label, int iconId, int flags, boolean alignRight) {
        int barH = Gfx.metrics[font] - 2;
        int barLeft = alignRight ? x : x - 40;
        int barRight = alignRight ? x + 40 : x - 40;
        int barRightEdge = alignRight ? x + 40 + 3 : x - 40 - 3;
        GameMain.applyBgColor();
        graphics.fillRect(barLeft, y + barH, 40, 3);
        Gfx.fillTriangle(graphics, barRight, y + 3, barRightEdge, y + 3, barRight, y + barH + 3);
        graphics.setColor(0);
        graphics.fillRect(barLeft, y, 40, barH);
        Gfx.fillTriangle(graphics, barRight, y, barRightEdge, y, barRight, y + barH);
        Gfx.drawText(graphics, font, label, (alignRight ? x + 40 : x) - 5, y + (Gfx.metrics[font] >> 1), 0, 0xa | flags, -1);
        if (iconId > 0) {
            Gfx.drawSprite(iconId, alignRight ? x + 40 + 5 : x - 40 - 5, y + (Gfx.metrics[font] >> 1), 0, 0);
        }
    }

    /**
     * Draws ten arrow sprites evenly across the row in 8.8 fixed point; the animation phase steps
     * per column up or down so the arrows seem to move in or out.
     */
    private static void paintArrowRow(int startX, int endX, int rowY, int sizeStep, boolean rising) {
        int stepX;
        int posX = stepX = (endX - startX << 8) / 11;
        int phase = GameState.tick / 5 % 3;
        for (int col = 0; col < 10; col++) {
            Gfx.drawSprite(306 + sizeStep + phase * 1, startX + (posX >> 8), rowY, 0, 0);
            posX += stepX;
            if (rising) {
                if (++phase >= 3) {
                    phase = 0;
                }
            } else if (--phase < 0) {
                phase = 2;
            }
        }
    }

    /**
     * Draws a label tab at the bottom left with a small pointer below, centred at x 24.
     */
    private static void drawMenuButton(Graphics graphics, int textId, int flags) {
        graphics.setColor(0);
        graphics.fillRect(8, 120 - lineHeight, 32, lineHeight);
        Gfx.fillTriangle(graphics, 8, 120 - lineHeight, 48, 120 - lineHeight - 4, 40, 120 - lineHeight);
        Gfx.fillTriangle(graphics, 48, 120 - lineHeight - 4, 40, 120 - lineHeight, 40, 120);
        Gfx.fillTriangle(graphics, 8, 120 - lineHeight, 0, 124, 8, 120);
        Gfx.fillTriangle(graphics, 0, 124, 8, 120, 40, 120);
        Gfx.fillTriangle(graphics, 20, 120, 28, 120, 16, 127);
        Gfx.drawText(graphics, 0, GameState.strings[textId], 24, 120 - lineHeight / 2, 0, 3 | flags, -1);
    }

    /**
     * Builds the pause menu; abort only appears with a running mission in mode 0 and vibration
     * only when the device has it.
     */
    private static void showPauseMenu() {
        menuResumeId = -1;
        menuTricksId = -1;
        menuAbortId = -1;
        menuSoundId = -1;
        menuVibeId = -1;
        menuExitId = -1;
        Menu.setup(64, 64, 0, Gfx.metrics[1], true, -1, Graphics.TOP | Graphics.HCENTER, 1, 1, 0);
        menuResumeId = Menu.addItem(resumeItemTexts);
        if (gameMode == 0 && selectedSlot != -1) {
            menuAbortId = Menu.addItem(abortItemTexts);
        }
        menuTricksId = Menu.addItem(tricksItemTexts);
        menuSoundId = Menu.addItem(soundItemTexts);
        Menu.setItemValue(Menu.itemCount - 1, Audio.soundOn ? 1 : 0);
        if (Input.vibeAvailable) {
            menuVibeId = Menu.addItem(vibeItemTexts);
            // The vibration value is stored inverted: 0 for on.
            Menu.setItemValue(Menu.itemCount - 1, Input.vibeOn ? 0 : 1);
        }
        menuExitId = Menu.addItem(quitItemTexts);
    }

    // parses the mission list: per level a count, a '*' then the target, then '#' type and '$' field records
    public static void loadLevelSetups() {
        int[] digits = new int[10];
        levelSetups = new int[6][][];
        InputStream resourceAsStream = Amped.instance.getClass().getResourceAsStream("/missions.txt");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            for (int level = 0; level < 6; level++) {
                char countChar;
                while ((countChar = (char) stream.readByte()) < '0' || countChar > '9') {
                }
                int count = countChar - 48;
                levelSetups[level] = new int[count][];
                int digitCount = 0;
                int scale = 1;
                char marker = (char) stream.readByte();
                targetRunScores[level] = 0;
                for (; marker != '*'; marker = (char) stream.readByte()) {
                }
                char digitChar;
                while ((digitChar = (char) stream.readByte()) < '0' || digitChar > '9') {
                }
                for (; digitChar >= '0' && digitChar <= '9'; digitChar = (char) stream.readByte()) {
                    scale *= 10;
                    digits[digitCount] = digitChar - 48;
                    digitCount++;
                }
                int place = scale / 10;
                for (int digit = 0; digit < digitCount; digit++) {
                    targetRunScores[level] += digits[digit] * place;
                    place /= 10;
                }
                for (int mission = 0; mission < count; mission++) {
                    while ((char) stream.readByte() != '#') {
                    }
                    char code = (char) stream.readByte();
                    int type;
                    for (type = 0; code != missionCodeChars[type]; type++) {
                    }
                    levelSetups[level][mission] = new int[2 + missionCodeArgCounts[type]];
                    levelSetups[level][mission][0] = type;
                    while ((char) stream.readByte() != '$') {
                    }
                    char field = (char) stream.readByte();
                    int fieldIdx;
                    for (fieldIdx = 0; field != missionFieldChars[fieldIdx]; fieldIdx++) {
                    }
                    levelSetups[level][mission][1] = fieldIdx;
                    for (int arg = 0; arg < missionCodeArgCounts[type]; arg++) {
                        levelSetups[level][mission][arg + 2] = 0;
                        int argDigits = 0;
                        int argScale = 1;
                        char argChar;
                        while ((argChar = (char) stream.readByte()) < '0' || argChar > '9') {
                        }
                        for (; argChar >= '0' && argChar <= '9'; argChar = (char) stream.readByte()) {
                            argScale *= 10;
                            digits[argDigits] = argChar - 48;
                            argDigits++;
                        }
                        int argPlace = argScale / 10;
                        for (int digit = 0; digit < argDigits; digit++) {
                            levelSetups[level][mission][arg + 2] += digits[digit] * argPlace;
                            argPlace /= 10;
                        }
                        if (arg + 2 == 3) {
                            levelSetups[level][mission][arg + 2] *= 8192;
                        }
                    }
                    // Entries read as type 9 or 10 become type 0 with target level × 2000 and time
                    // 30.
                    if (levelSetups[level][mission][0] == 9 || levelSetups[level][mission][0] == 10) {
                        levelSetups[level][mission][0] = 0;
                        levelSetups[level][mission][4] = level * 2000;
                        levelSetups[level][mission][2] = 30;
                    }
                    // Reward field 0 is stored as 3, which skips the reward screen.
                    if (levelSetups[level][mission][1] == 0) {
                        levelSetups[level][mission][1] = 3;
                    }
                }
            }
        } catch (Exception ex) {
        }
        try {
            resourceAsStream.close();
        } catch (Exception ex) {
        }
        // Records are sized to the parsed missions of each level.
        bestScores = new int[levelSetups.length][];
        missionDone = new boolean[levelSetups.length][];
        for (int level = 0; level < levelSetups.length; level++) {
            bestScores[level] = new int[levelSetups[level].length];
            missionDone[level] = new boolean[levelSetups[level].length];
        }
    }

    /**
     * Pushes HUD boxes off screen so paintHud slides them in.
     */
    private static void resetHudSlide() {
        bannerOffsetX = 32;
        bannerOffsetY = 256;
        statusOffsetY = 36;
    }

    /**
     * A stage is passed when its pair's bonus is found and both levels of the pair met their run
     * target, e.g. level 3 checks levels 2 and 3.
     */
    private static boolean isStagePassed() {
        boolean passed = true;
        int baseIdx = currentLevel / 2 * 2;
        if (bonusFlags[currentLevel / 2] == 0) {
            passed = false;
        }
        if (passed) {
            for (int idx = 0; idx < 2; idx++) {
                if (bestRunScores[baseIdx + idx] < targetRunScores[baseIdx + idx]) {
                    return false;
                }
            }
            return passed;
        }
        return passed;
    }

    /**
     * Odd levels need the pair's bonus and every level its run target; the failing reason is kept
     * for the retry screen.
     */
    private static boolean canOpenNext() {
        boolean ok = true;
        if ((currentLevel + 2) % 2 == 1 && bonusFlags[currentLevel / 2] == 0) {
            ok = false;
            continueMessageMode = 1;
        }
        if (ok && bestRunScores[currentLevel] < targetRunScores[currentLevel]) {
            ok = false;
            continueMessageMode = 0;
        }
        return ok;
    }

    /**
     * Draws the vertical run meter at the right edge: 10000 of 30000 fills 14 of 42 pixels and
     * spins the star at step 11; a met target flashes the whole bar.
     */
    private static void drawRunScoreBar(Graphics graphics) {
        int filled = Math.min(42, stageProgress * 42 / targetRunScores[currentLevel]);
        int barY = 64 - (42 - Gfx.frameMetrics[42][4] >> 1) + 1;
        int fillStep = 1 + 31 * filled / 42;
        Gfx.drawStar(graphics, 123, barY - 4 + 1, 8, 4, 5, GameState.frameCounter * fillStep, 0);
        Gfx.drawStar(graphics, 121, barY - 4 - 1, 8, 4, 5, GameState.frameCounter * fillStep, 16711680 + (100 + GameMain.bgG << 8) + (100 + GameMain.bgB));
        graphics.setColor(0);
        graphics.fillRect(120, barY + 1, 2, 42);
        graphics.fillRect(121, barY, 3, 2);
        graphics.fillRect(123, barY + 1, 2, 42);
        graphics.fillRect(121, barY + 42, 3, 2);
        if (stageProgress >= targetRunScores[currentLevel]) {
            int blinkColor = -2130745856;
            if (stageProgress >= targetRunScores[currentLevel]) {
                blinkColor = GameState.frameCounter % 2 == 0 ? -2130771968 : -2130706688;
            }
            graphics.setColor(blinkColor);
            graphics.fillRect(120, barY, 3, 42);
        } else {
            Gfx.fillRectAlpha(graphics, 120, barY, 3, 42 - filled, 1711276032);
            graphics.setClip(120, barY + 42 - filled, 3, filled);
            for (int k = 0; k < filled; k++) {
                graphics.setColor(flashColors[(GameState.frameCounter - k) % flashColors.length]);
                graphics.fillRect(120, barY + 42 - k * 2, 3, 2);
            }
            graphics.setClip(0, 0, 128, 128);
        }
        graphics.setColor(16777215);
        graphics.fillRect(119, barY + 0, 2, 42);
        graphics.fillRect(120, barY - 1, 3, 2);
        graphics.fillRect(122, barY + 0, 2, 42);
        graphics.fillRect(120, barY + 42 - 1, 3, 2);
    }

    /**
     * Draws the stage table: missions visited, target, this run and best, with check marks for all
     * missions visited and the target met; this run and best blink when equal.
     */
    private static void paintStageStats(Graphics graphics, int x, int y) {
        int missionCount = levelSetups[GameMain.mountainIndex * 2 + GameMain.cardSide].length;
        graphics.setColor(0);
        graphics.fillRect(8 + x, y, 112, statBlockHeight);
        Gfx.drawText(graphics, 1, GameState.strings[80], 11 + x, y + statRowHeight / 2, -1, Graphics.VCENTER | Graphics.LEFT, -1);
        Gfx.drawText(graphics, 1, new StringBuffer().append(GameMain.countVisited(GameMain.mountainIndex, GameMain.cardSide)).append("/").append(missionCount).toString(), 8 + x + 112 - 14 - 3, y + statRowHeight / 2, -1, Graphics.VCENTER | Graphics.RIGHT, -1);
        int blinkFlag = 0;
        if (bestRunScores[currentLevel] == stageProgress) {
            blinkFlag = 1;
        }
        int rowA = statBarTop + (Gfx.fontHeights[1] >> 2);
        Gfx.drawText(graphics, 1, GameState.strings[81], 11 + x, y + rowA, -1, Graphics.TOP | Graphics.LEFT, -1);
        int rowB = rowA + Gfx.metrics[1];
        Gfx.drawText(graphics, 1, GameState.strings[83], 11 + x, y + rowB, -1, Graphics.TOP | Graphics.LEFT, -1);
        Gfx.drawText(graphics, 1, String.valueOf(targetRunScores[GameMain.mountainIndex * 2 + GameMain.cardSide]), 8 + x + 112 - 14 - 3, y + rowB, -1, Graphics.TOP | Graphics.RIGHT, -1);
        int rowC = rowB + Gfx.metrics[1];
        Gfx.drawText(graphics, 1, GameState.strings[82], 11 + x, y + rowC, -1, 0x14 | (blinkFlag != 0 && GameState.frameCounter % 10 >= 6 ? 256 : 0), -1);
        Gfx.drawText(graphics, 1, String.valueOf(stageProgress), 8 + x + 112 - 14 - 3, y + rowC, -1, 0x18 | (blinkFlag != 0 && GameState.frameCounter % 10 >= 6 ? 256 : 0), -1);
        int rowD = rowC + Gfx.metrics[1];
        Gfx.drawText(graphics, 1, GameState.strings[84], 11 + x, y + rowD, -1, 0x14 | (blinkFlag != 0 && GameState.frameCounter % 10 >= 6 ? 256 : 0), -1);
        Gfx.drawText(graphics, 1, String.valueOf(bestRunScores[GameMain.mountainIndex * 2 + GameMain.cardSide]), 8 + x + 112 - 14 - 3, y + rowD, -1, 0x18 | (blinkFlag != 0 && GameState.frameCounter % 10 >= 6 ? 256 : 0), -1);
        if (GameMain.countVisited(GameMain.mountainIndex, GameMain.cardSide) == missionCount) {
            Gfx.drawSprite(49, 113 + x, y + statRowHeight / 2, 0, 0);
        }
        if (bestRunScores[GameMain.mountainIndex * 2 + GameMain.cardSide] >= targetRunScores[GameMain.mountainIndex * 2 + GameMain.cardSide]) {
            Gfx.drawSprite(49, 113 + x, y + statRowHeight + statBarHeight / 2, 0, 0);
        }
        graphics.setColor(8421504);
        graphics.drawRect(8 + x, y, 111, statBlockHeight - 1);
        graphics.fillRect(8 + x, y + statRowHeight, 112, 1);
        graphics.fillRect(8 + x + 112 - 14, y, 1, statBlockHeight);
    }

    /**
     * Starts a ring effect in the first free of nine slots; it is dropped when all are busy.
     */
    private static void addBurst(int shape, int x, int y, int color) {
        for (int idx = 0; idx < 9; idx++) {
            if (burstEffects[idx][0] == 0) {
                burstEffects[idx][0] = shape;
                burstEffects[idx][1] = x;
                burstEffects[idx][2] = y;
                burstEffects[idx][3] = 0;
                burstEffects[idx][4] = color;
                return;
            }
        }
    }

    /**
     * Draws ring effects, growing each by 21 per paint while riding or coasting; a ring drawn at 0
     * to 126 is freed at 147, seven draws in all.
     */
    public static void paintBursts(Graphics graphics) {
        boolean paused = GameState.state != 102 && GameState.state != 114;
        for (int idx = 0; idx < 9; idx++) {
            switch (burstEffects[idx][0]) {
                case 1:
                    graphics.setColor(Gfx.blendColor(burstEffects[idx][4], 8947848, 128 * burstEffects[idx][3] / 128));
                    graphics.drawRoundRect(burstEffects[idx][1] - burstEffects[idx][3], burstEffects[idx][2] - burstEffects[idx][3], burstEffects[idx][3] << 1, burstEffects[idx][3] << 1, burstEffects[idx][3] << 1, burstEffects[idx][3] << 1);
                    if (paused) {
                        break;
                    }
                    burstEffects[idx][3] += 21;
                    if (burstEffects[idx][3] > 128) {
                        burstEffects[idx][0] = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Frees all ring effects.
     */
    private static void clearBursts() {
        for (int idx = 0; idx < 9; idx++) {
            burstEffects[idx][0] = 0;
        }
    }

    /**
     * Builds palette rows fading from base toward white by 128 × column / 14 and fog rows by 219 ×
     * column / 24, then tints both when the level's sky tint is nonzero.
     */
    private static void buildPalettes() {
        for (int row = 0; row < palette.length; row++) {
            for (int col = 0; col < 14; col++) {
                palette[row][col] = Gfx.blendColor(paletteBaseColors[row], 16777215, 128 * col / 14);
            }
        }
        if (skyTints[levelSkyIndex[currentLevel]] != 0) {
            for (int row = 0; row < palette.length; row++) {
                for (int col = 0; col < 14; col++) {
                    palette[row][col] = Gfx.blendColor(palette[row][col], skyTints[levelSkyIndex[currentLevel]], 16);
                }
            }
        }
        for (int row = 0; row < fogPalette.length; row++) {
            for (int col = 0; col < 24; col++) {
                fogPalette[row][col] = Gfx.blendColor(fogColors[row], 16777215, 219 * col / 24);
            }
        }
        if (skyTints[levelSkyIndex[currentLevel]] != 0) {
            for (int row = 0; row < fogPalette.length; row++) {
                for (int col = 0; col < 24; col++) {
                    fogPalette[row][col] = Gfx.blendColor(fogPalette[row][col], skyTints[levelSkyIndex[currentLevel]], 16);
                }
            }
        }
    }

    /**
     * True only in the four-rider race mode.
     */
    private static boolean isRaceMode() {
        if (gameMode == 2) {
            return true;
        }
        return false;
    }
}
