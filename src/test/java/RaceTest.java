import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The race in its three modes played through the phone's keys, then the rules it rests on.
public class RaceTest {
  /**
   * Track units in one frame of the track; positions below are given in frames.
   */
  static final int FRAME = 8192;

  @Before
  public void mainMenuAndANewCareer() {
    // Every test starts from the main menu with a fresh career, whatever order JUnit runs them in.
    Phone.toMainMenu();
    GameMain.profileCreated = true;
    RaceTrack.unlockedCards = 0;
    Arrays.fill(RaceTrack.bestRunScores, 0);
    Arrays.fill(RaceTrack.bonusFlags, (byte) 0);
    for (int i = 0; i < 6; i++) {
      Arrays.fill(RaceTrack.missionDone[i], false);
    }
  }

  @After
  public void noErrors() {
    Phone.noErrors();
  }

  // Presses the keys, then waits for the state they lead to.
  static void to(int state, int... keys) {
    Phone.keys(keys);
    Phone.waitFor(state);
  }

  // From the main menu: Play, the mode (0 career, 1 score attack, 2 race), the run on the card, the loading screen.
  static void ride(int mode) {
    MenusTest.open(0, 4);
    MenusTest.open(mode, 5 + mode);
    Phone.startRace();
    assertEquals(Gfx.totalCount, Gfx.loadedCount);
    Phone.keys(Phone.FIRE);
  }

  // Pauses the ride, changes the halted race, then resumes it from the pause menu.
  static void paused(Runnable change) {
    // The race stays halted on the pause menu (106) while change runs; fire resumes on its first
    // item.
    to(106, Phone.BACK);
    change.run();
    Phone.keys(Phone.FIRE);
  }

  // Puts the rider, and the camera that follows him, at a position on the track.
  static void placeAt(int pos) {
    RaceTrack.cameraTrackPos = RaceTrack.trackLength + pos;
    RaceTrack.riders[0].trackPos = RaceTrack.trackLength + pos;
  }

  // From two frames before the last segment (the flat run-out), with this run score, to the end (114) and the result.
  static void rideToTheEnd(int runScore, int result) {
    paused(() -> {
      // Two frames before the last segment, so the rider reaches it within a few ticks.
      placeAt(RaceTrack.segmentStart[RaceTrack.segmentCount - 1] - 2 * FRAME);
      RaceTrack.score = runScore;
      RaceTrack.stageProgress = runScore;
    });
    Phone.waitFor(114);
    Phone.waitFor(result);
  }

  // Holds the key until the rider steers at full lateral speed, then checks that he moves that way.
  static void steer(int key, int sign) {
    Player rider = RaceTrack.riders[0];
    GameState.canvas.keyPressed(key);
    // Waits up to 300 × 10 ms for velX to reach 2560 in the key's direction, then asks for more
    // than 20 units in 200 ms.
    for (int i = 0; i < 300 && rider.velX * sign < 2560; i++) {
      Phone.sleep(10);
    }
    int x = rider.posX;
    Phone.sleep(200);
    int moved = rider.posX - x;
    GameState.canvas.keyReleased(key);
    assertTrue("moved " + moved, moved * sign > 20);
  }

  @Test
  public void rideLoadsSteersAndEndsWithTheScoreAttackResultKeepingTheBestItShows() {
    // An earlier best of 2000, below the score this run ends with.
    RaceTrack.stageBestScores[0][0] = 2000;
    ride(1);
    Phone.waitFor(102);
    assertEquals(100, GameState.previousState);
    assertTrue(RaceTrack.riders[0].speed > 0);
    steer(Phone.RIGHT, 1);
    steer(Phone.LEFT, -1);
    paused(() -> { // stopped in the run-out, stunned, with a combo still pending in the frame the result is asked for
      placeAt(RaceTrack.segmentStart[RaceTrack.segmentCount - 1] + FRAME);
      Player rider = RaceTrack.riders[0];
      rider.prevTrackPos = rider.trackPos;
      rider.speed = 0;
      rider.state = 12;
      rider.airborne = false;
      rider.nextState = 0;
      rider.waitTimer = 57;
      rider.chainTimer = 29;
      RaceTrack.score = 3000;
      RaceTrack.streakScore = 100;
      RaceTrack.comboMultiplier = 10;
      RaceTrack.streakBroken = false;
    });
    // The stored best equals the score the result shows, even with that combo pending; the old
    // best stays in stageBestRecord.
    Phone.waitFor(116);
    int shown = RaceTrack.score;
    assertEquals(2000, RaceTrack.stageBestRecord);
    assertEquals(shown, RaceTrack.stageBestScores[0][0]);
    to(6, Phone.FIRE);
    Phone.keys(Phone.FIRE);
    // The message is text 224 followed by the score.
    assertEquals(GameState.strings[224] + shown, GameMain.scrollText);
  }

  @Test
  public void careerMissionOfferedAtItsMarkerFailedRetriedCompletedAndRewarded() {
    int tricks = RaceTrack.unlockedTricks;
    ride(0);
    Phone.waitFor(103);
    // Reaching mission 0's marker offers it (103); fire accepts it and selects slot 0.
    assertEquals(0, RaceTrack.offeredMission);
    to(102, Phone.FIRE);
    assertEquals(0, RaceTrack.selectedSlot);
    // A missionTimer of 1 runs out on the next tick and fails the mission (104).
    paused(() -> RaceTrack.missionTimer = 1);
    Phone.waitFor(104);
    // The failure text id is 339 plus a reason; the catch challenge below gives a different one.
    assertEquals(339 + 1, RaceTrack.textBlockIds[0]); // not enough points
    to(102, Phone.FIRE);
    assertEquals(0, RaceTrack.selectedSlot);
    paused(() -> {
      // With 1200 points the timer's end completes the mission (105) instead.
      RaceTrack.score = 1200;
      RaceTrack.missionTimer = 1;
    });
    Phone.waitFor(105);
    assertTrue(RaceTrack.bestScores[0][0] >= 1200);
    to(112, Phone.FIRE);
    assertTrue(RaceTrack.missionDone[0][0]);
    // The completed mission unlocks one trick, and no slot stays selected once the ride resumes.
    assertEquals(tricks + 1, RaceTrack.unlockedTricks);
    to(102, Phone.FIRE);
    assertEquals(-1, RaceTrack.selectedSlot);
    // Index 3 of a setup is its marker's track position.
    paused(() -> placeAt(RaceTrack.levelSetups[0][1][3] - 2 * FRAME)); // the catch challenge fails: its own reason
    Phone.waitFor(103);
    to(102, Phone.FIRE);
    paused(() -> RaceTrack.missionTimer = 1);
    Phone.waitFor(104);
    assertEquals(339 + 2, RaceTrack.textBlockIds[0]);
    to(102, Phone.FIRE);
    Phone.quitRace();
  }

  @Test
  public void careerResultNotPassedThenNextRunThenHiddenItemOpensTheNextMountain() {
    ride(0);
    Phone.waitFor(102);
    // 100 is below the first run's target of 4000: result 115, then 118, and the best of 100 is
    // kept.
    rideToTheEnd(100, 115);
    assertEquals(100, RaceTrack.bestRunScores[0]);
    to(118, Phone.FIRE);
    to(102, Phone.FIRE);
    // Exactly the target passes.
    rideToTheEnd(RaceTrack.targetRunScores[0], 115);
    to(5, Phone.FIRE);
    // The card turns to the mountain's second run.
    assertEquals(1, GameMain.cardSide);
    Phone.startRace();
    assertEquals(1, RaceTrack.currentLevel);
    to(102, Phone.FIRE);
    // Walks back to the last stretch starting at or before the hidden item (kind 15 on track 1);
    // the rider starts one stretch earlier.
    int stretch = RaceTrack.segmentCount - 1; // the stretches before the item, which lies near the left edge
    while (RaceTrack.segmentStart[stretch] > RaceTrack.trackObjects[find(15)][2]) {
      stretch--;
    }
    int start = RaceTrack.segmentStart[stretch - 1];
    paused(() -> placeAt(start));
    // The key stays down until the item is picked up (120).
    GameState.canvas.keyPressed(Phone.LEFT); // steers for it from there
    Phone.waitFor(120);
    GameState.canvas.keyReleased(Phone.LEFT);
    assertEquals(1, RaceTrack.bonusFlags[0]);
    to(102, Phone.FIRE);
    rideToTheEnd(RaceTrack.targetRunScores[1], 115);
    // Both runs passed and the item found: the next mountain opens (21).
    to(21, Phone.FIRE);
    assertEquals(1, RaceTrack.unlockedCards);
    Phone.pageThrough(21, 5);
    assertEquals(1, GameMain.mountainIndex);
  }

  @Test
  public void raceCountsDownAgainstThreeRidersAndKeepsTheBestPlace() {
    // Best place 3 before; winning stores 1, so bestPlaces counts from 1 while racePlace counts
    // from 0.
    RaceTrack.bestPlaces[0] = 3;
    ride(2);
    Phone.waitFor(101);
    assertEquals(4, RaceTrack.riderCount);
    for (int i = 1; i < 4; i++) {
      assertFalse(RaceTrack.riders[i].isHuman);
    }
    // racePlace 3 is the last of four.
    assertEquals(3, RaceTrack.riders[0].racePlace); // the riders start ahead of the player
    Phone.waitFor(102);
    rideToTheEnd(0, 119);
    assertEquals(0, RaceTrack.riders[0].racePlace);
    assertEquals(1, RaceTrack.bestPlaces[0]);
    to(7, Phone.FIRE);
    Phone.keys(Phone.FIRE);
    // Text 228 followed by the place, 1.
    assertEquals(GameState.strings[228] + 1, GameMain.scrollText);
  }

  @Test
  public void pauseMenuResumesWithItsItemAndBackListsTricksTogglesSoundAbandonsTheMissionAndQuits() {
    ride(0);
    Phone.waitFor(103);
    to(102, Phone.FIRE);
    to(106, Phone.BACK);
    to(102, Phone.FIRE);
    to(106, Phone.BACK);
    // Back on the pause menu resumes as well.
    to(102, Phone.BACK);
    to(106, Phone.BACK);
    // Item 2 lists the tricks (113).
    to(113, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    to(106, Phone.BACK);
    boolean sound = Audio.soundOn;
    // Item 3 toggles sound in place; a second fire toggles it back.
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    assertTrue(sound != Audio.soundOn);
    Phone.keys(Phone.FIRE);
    assertEquals(sound, Audio.soundOn);
    // Up twice from item 3 reaches item 1, abandoning the mission (111).
    to(111, Phone.UP, Phone.UP, Phone.FIRE);
    to(106, Phone.BACK);
    // Mission 0's marker lies at 10 * FRAME (levelSetups[0][0][3]).
    placeAt(60 * FRAME); // past the mission's marker, which would offer it again
    to(111, Phone.DOWN, Phone.FIRE);
    // Left then fire answers yes: the mission is dropped and the ride resumes.
    to(102, Phone.LEFT, Phone.FIRE);
    assertEquals(-1, RaceTrack.selectedSlot);
    to(106, Phone.BACK);
    // Up from the first item wraps to quit (107); back returns, and later yes leaves for the main
    // menu.
    to(107, Phone.UP, Phone.FIRE);
    to(106, Phone.BACK);
    to(107, Phone.UP, Phone.FIRE);
    to(3, Phone.LEFT, Phone.FIRE);
  }

  // The rules, through RaceTrack's and Player's own methods, while the game waits in the main menu.

  // RaceTrack's private loadTrack(level), isStagePassed() and canOpenNext().
  static Object call(String name, Object... level) throws Exception {
    // With no level the no-argument method is looked up; the methods are static, so they are
    // invoked on null.
    Method m = RaceTrack.class.getDeclaredMethod(name, level.length == 0 ? new Class[0] : new Class[] {int.class});
    m.setAccessible(true);
    return m.invoke(null, level);
  }

  /**
   * Index of the first track object of this kind; runs past the array if there is none.
   */
  static int find(int kind) {
    int i = 0;
    while (RaceTrack.trackObjects[i][0] != kind) {
      i++;
    }
    return i;
  }

  // The player's rider alone on the first track: no object, marker or rail near him, no streak running.
  static Player rider() throws Exception {
    call("loadTrack", 0);
    Player p = new Player();
    RaceTrack.riders[0] = p;
    p.initPlayer(0);
    // 100 frames into the first track, at a fixed speed of 833.
    p.trackPos = p.prevTrackPos = 100 * FRAME;
    p.speed = p.targetSpeed = 833;
    Arrays.fill(RaceTrack.activeObjectTrackPos, 0);
    Arrays.fill(RaceTrack.frameMarkerFlags, (byte) 0);
    for (int f = 0; f < 10; f++) {
      Arrays.fill(RaceTrack.frameLaneX[f], 321);
    }
    RaceTrack.missionType = 0;
    RaceTrack.score = 0;
    RaceTrack.streakBroken = false;
    RaceTrack.resetStreak(true);
    return p;
  }

  @Test
  public void missionListAndTrackFilesLoad() throws Exception {
    RaceTrack.loadLevelSetups();
    // Missions per track and the run targets, track by track.
    int[] counts = {2, 2, 2, 2, 3, 3};
    int[] targets = {4000, 5000, 6000, 8000, 10000, 12000};
    assertArrayEquals(targets, RaceTrack.targetRunScores);
    assertArrayEquals(new int[] {0, 1, 30, 10 * FRAME, 1000}, RaceTrack.levelSetups[0][0]);
    assertArrayEquals(new int[] {1, 2, 30, 100 * FRAME, 600, 0}, RaceTrack.levelSetups[1][1]);
    assertArrayEquals(new int[] {2, 3, 30, 290 * FRAME, 8}, RaceTrack.levelSetups[4][2]);
    for (int level = 0; level < 6; level++) {
      assertEquals(counts[level], RaceTrack.levelSetups[level].length);
      call("loadTrack", level);
      int n = RaceTrack.segmentCount;
      int end = RaceTrack.segmentStart[n - 1];
      for (int i = 1; i < n; i++) {
        // Segments are contiguous: each starts where the one before ends.
        assertEquals(RaceTrack.segmentStart[i - 1] + RaceTrack.segmentLength[i - 1], RaceTrack.segmentStart[i]);
      }
      boolean hidden = false;
      for (int i = 0; i < RaceTrack.trackObjects.length; i++) {
        int[] o = RaceTrack.trackObjects[i];
        // Objects lie strictly inside the track, sorted by position.
        assertTrue(o[2] > 0 && o[2] < end && (i == 0 || o[2] >= RaceTrack.trackObjects[i - 1][2]));
        // Field 4 is 99 or the index of one of the track's missions.
        assertTrue(o[4] == 99 || o[4] < counts[level]);
        // The hidden item is kind 15 + level / 2 and only on odd tracks: 15, 16, 17 on tracks 1,
        // 3, 5.
        hidden |= o[0] == 15 + level / 2;
      }
      assertEquals(level % 2 == 1, hidden);
      assertTrue(RaceTrack.trackSectors.length > 0);
    }
  }

  @Test
  public void tricksAddUpInAStreakThatCountsOnlyWhenCommitted() throws Exception {
    rider();
    RaceTrack.addTrick(true, 5, true);
    RaceTrack.addTrick(true, 15, true);
    RaceTrack.addStreakPoints(22, 5);
    RaceTrack.addTrick(false, 9, true); // a rider of the computer's
    // 100 and 300 for the two tricks plus 5 streak points; the computer's rider adds nothing.
    assertEquals(100 + 300 + 5, RaceTrack.streakScore);
    assertEquals("+ " + GameState.strings[67], RaceTrack.messageLog[1]);
    // Committing applies the multiplier in integer arithmetic: 405 × 13 / 10 = 526.
    RaceTrack.endStreak(true, true);
    assertEquals(405 * 13 / 10, RaceTrack.score); // the second trick raised the multiplier from 10 to 13
    assertEquals(RaceTrack.score, RaceTrack.stageProgress);
    RaceTrack.addTrick(true, 7, true);
    // After the commit a new streak starts from 0.
    assertEquals(500, RaceTrack.streakScore);
    // Ending without committing drops the 500 and marks the streak broken.
    RaceTrack.endStreak(true, false);
    assertEquals(405 * 13 / 10, RaceTrack.score);
    assertTrue(RaceTrack.streakBroken);
  }

  // In frames 0 and 1, lane `lane`: the track's first sector of this type (0 rail, 1 box) at x, its top
  // `height` units above the snow, as buildFrames lays it. Returns the sector.
  static int lay(int lane, int type, int x, int height) {
    int sector = 0;
    while (RaceTrack.trackSectors[sector][8] != type) {
      sector++;
    }
    for (int f = 0; f < 2; f++) {
      RaceTrack.frameLaneX[f][lane] = x;
      // A top above the snow has a negative y, hence the minus.
      RaceTrack.frameLaneY[f][lane] = -height;
      RaceTrack.frameLaneSector[f][lane] = sector;
    }
    return sector;
  }

  // The rider in the air over frame 0, at this altitude.
  static void inTheAir(Player p, int altitude) {
    p.frameSlot = 0;
    p.nextFrameSlot = 1;
    p.state = 1;
    p.airborne = true;
    p.altitude = altitude;
  }

  @Test
  public void riderLandsOnARailAndFallsOffWhenTheBalanceLeavesItsRangeAndRidesABoxToItsEdge() throws Exception {
    Player p = rider();
    lay(0, 0, 0, 25);
    // Altitude -25 is level with the rail's top, so two updates land him on it (state 7).
    inTheAir(p, -25);
    p.update();
    p.update();
    assertEquals(7, p.state);
    assertTrue(p.balance > 0 && p.balance < 4096 && RaceTrack.streakScore > 5);
    // 4090 + 96 passes 4096, the top of the balance range, on the next update.
    p.balance = 4090;
    p.balanceSpeed = 96;
    p.update();
    assertEquals(1, p.state);
    assertEquals(-1, p.railMode);
    // Falling off commits the streak, then breaks it.
    assertTrue(RaceTrack.score > 0 && RaceTrack.streakBroken);
    p = rider();
    lay(0, 0, 0, 25); // beside that rail, a box in lane 1, wider than the rail
    int box = lay(1, 1, 100, 20);
    inTheAir(p, -20);
    p.posX = 100;
    p.update();
    p.update();
    // Sector field 6 is the box's width.
    p.posX = 100 + RaceTrack.trackSectors[box][6] / 2 + 10; // slid past where he could land, still on the box
    p.update();
    // The box keeps him: railMode 1 in lane 1.
    assertEquals(1, p.railMode);
    assertEquals(1, p.railLane);
  }

  // The object alone in the ring of active objects, under the rider between his last tick and this one.
  static void hit(Player p, int object) {
    RaceTrack.activeObjectHead = 0;
    RaceTrack.activeObjectIds[0] = object;
    RaceTrack.activeObjectTrackPos[0] = p.trackPos;
    RaceTrack.activeObjectLateral[0] = p.posX;
    RaceTrack.activeObjectAltitude[0] = p.altitude;
    RaceTrack.activeObjectUsed[0] = false;
    RaceTrack.activeObjectOwner[0] = 99;
    // 500 units behind, so the object lies on the stretch swept in this tick.
    p.prevTrackPos = p.trackPos - 500;
    RaceTrack.collideObjects(p);
  }

  @Test
  public void aKickerLaunchesTheRiderAndCommitsTheStreakAnObstacleCrashesHimAndLosesIt() throws Exception {
    Player p = rider();
    RaceTrack.addTrick(true, 5, true);
    hit(p, find(6)); // a big kicker
    assertEquals(1, p.state);
    assertTrue(p.airborne);
    // The launch speed follows from the speed of 833 set by rider().
    assertEquals(-5973, p.jumpVelocity);
    // The kicker commits the 100 of the pending trick.
    assertEquals(100, RaceTrack.score);
    p = rider();
    RaceTrack.addTrick(true, 5, true);
    hit(p, find(0)); // an obstacle
    assertEquals(5, p.state);
    // The crash loses the pending streak.
    assertEquals(0, RaceTrack.score);
    p = rider();
    p.altitude = p.prevAltitude = p.groundLevel = -3000; // where the snow lies 3000 units above the start
    hit(p, find(0));
    assertEquals(5, p.state);
  }

  @Test
  public void aRunPassesAtItsTargetTheSecondAlsoNeedsTheHiddenItemAndTheMountainBothRuns() throws Exception {
    // Track 1 is the second run of mountain 0, whose hidden-item flag is bonusFlags[0].
    RaceTrack.currentLevel = 1;
    RaceTrack.bestRunScores[1] = RaceTrack.targetRunScores[1] - 1;
    RaceTrack.bonusFlags[0] = 1;
    // One point short fails, even with the item found.
    assertFalse((Boolean) call("canOpenNext"));
    assertEquals(0, RaceTrack.continueMessageMode); // 118 says: target not reached
    RaceTrack.bestRunScores[1] = RaceTrack.targetRunScores[1];
    RaceTrack.bonusFlags[0] = 0;
    assertFalse((Boolean) call("canOpenNext"));
    assertEquals(1, RaceTrack.continueMessageMode); // 118 says: find the hidden item
    RaceTrack.bonusFlags[0] = 1;
    assertTrue((Boolean) call("canOpenNext"));
    // Passing the mountain needs both of its runs at their targets.
    assertFalse((Boolean) call("isStagePassed")); // the mountain's first run is not passed yet
    RaceTrack.bestRunScores[0] = RaceTrack.targetRunScores[0];
    assertTrue((Boolean) call("isStagePassed"));
  }
}
