import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Writes the track files track_0 .. track_5 that RaceTrack.loadTrack reads, placing each mission's objects
// after the start frame given in missions.txt. Not part of the game: java tools/TrackGen.java src/main/resources
public class TrackGen {
  static final int F = 8192; // one track frame
  // per level: random seed, frames before the run-out, slope range, largest curve
  static final int[][] LEVELS = {
    {11, 300, 2, 6, 1}, {12, 300, 3, 7, 2}, {13, 310, 3, 8, 2},
    {14, 300, 4, 8, 2}, {15, 440, 4, 9, 3}, {16, 360, 5, 10, 3}};
  // side flags: high byte structure (0 net fence, 1 none, 3 flag poles, 4 snow bank), low byte decor
  // (0 none, 1 pines, 2 wood fence, 6 billboard, 7 hut)
  static final int[] SIDES = {0x0001, 0x0001, 0x0401, 0x0101, 0x0102, 0x0002, 0x0301, 0x0400};

  static Random rnd;
  static List<int[]> objects;
  static List<int[]> sectors;
  static boolean[] used;
  static boolean[] calm; // no obstacles here: a mission needs the rider to steer to its objects

  public static void main(String[] args) throws IOException {
    // missions: level header "count *target", then "#code$reward numbers" per mission
    String text = new String(Files.readAllBytes(Paths.get(args[0], "missions.txt")), "UTF-8");
    Matcher m = Pattern.compile("(\\d)\\s*\\*\\s*\\d+|#(.)\\$.((?:\\s+\\d+)+)").matcher(text);
    List<List<int[]>> levels = new ArrayList<>();
    while (m.find()) {
      if (m.group(1) != null) {
        levels.add(new ArrayList<>());
        continue;
      }
      String[] nums = m.group(3).trim().split("\\s+");
      int[] mission = new int[6];
      mission[0] = "stkgocrhf".indexOf(m.group(2));
      for (int i = 0; i < nums.length; i++) {
        mission[i + 1] = Integer.parseInt(nums[i]); // seconds, start frame, target, extra
      }
      levels.get(levels.size() - 1).add(mission);
    }
    for (int lv = 0; lv < 6; lv++) {
      write(args[0] + "/track_" + lv, lv, levels.get(lv));
    }
  }

  static void write(String file, int lv, List<int[]> missions) throws IOException {
    int[] d = LEVELS[lv];
    rnd = new Random(d[0]);
    int end = d[1];
    // segments {frames, curve, slope, left, right}: start area, random stretches, flat run-out
    List<int[]> segs = new ArrayList<>();
    segs.add(new int[] {6, 0, 4, 0x0306, 0x0306});
    int total = 6;
    int sign = 1;
    while (total < end) {
      int n = Math.min(8 + rnd.nextInt(13), end - total);
      int curve = rnd.nextInt(3) == 0 ? 0 : sign * (1 + rnd.nextInt(d[4]));
      sign = -sign;
      segs.add(new int[] {n, curve, d[2] + rnd.nextInt(d[3] - d[2] + 1), SIDES[rnd.nextInt(8)], SIDES[rnd.nextInt(8)]});
      total += n;
    }
    segs.add(new int[] {24, 0, 0, 0x0007, 0x0007});
    total += 24;
    objects = new ArrayList<>();
    sectors = new ArrayList<>();
    used = new boolean[total];
    calm = new boolean[total];
    // the missions' objects, each inside its own stretch
    for (int i = 0; i < missions.size(); i++) {
      int[] ms = missions.get(i);
      int s = ms[2] + 5;
      switch (ms[0]) {
        case 1: // style: features for the trick set
          for (int k = 0; k < 10; k++) {
            if (ms[4] == 3) {
              rail(s + 10 * k, 0);
            } else if (ms[4] < 3) {
              put(s + 6 * k, 4 + k % 3, 0, 40 + rnd.nextInt(21), 99, 0);
            }
          }
          break;
        case 2: // targets
        case 5: // hoppers
        case 8: // drops, each within a quarter of the width of the one before
          for (int k = 0, x = 50; k < ms[3] + 4; k++, x = Math.max(28, Math.min(72, x + rnd.nextInt(51) - 25))) {
            put(s + 5 * k, ms[0] == 2 ? 11 : ms[0] == 5 ? 12 : 14, 0, x, i, 0);
            calm(s + 5 * k);
          }
          break;
        case 3: // gates, then the finish
          for (int k = 0; k < ms[3] - 1; k++) {
            put(s + 6 * k, 7, 0, k % 2 == 0 ? 35 : 65, i, 0);
            calm(s + 6 * k);
          }
          put(s + 6 * (ms[3] - 1), 8, 0, 50, i, 0);
          break;
        case 4: // duck and jump gates: exactly the event count
          for (int k = 0; k < ms[4]; k++) {
            put(s + 6 * k, 9 + k % 2, 0, 50, i, 0);
          }
          break;
        case 7: // hazards
          for (int k = 0; k < 12; k++) {
            put(s + 4 * k, 13, 0, 25 + rnd.nextInt(51), i, 0);
          }
          break;
        default:
          break;
      }
    }
    // the hidden item of the mountain on its second run, near the left edge: a rider who steers for it reaches it
    if (lv % 2 == 1) {
      put(end - 40, 15 + lv / 2, 0, 20, 99, 0);
    }
    // kickers, obstacles and rails everywhere else
    for (int f = 10; f < end - 4; f += 3 + rnd.nextInt(4)) {
      if (used[f] || used[f + 1]) {
        continue;
      }
      int r = rnd.nextInt(10);
      if (r < 3) {
        put(f, 1 + rnd.nextInt(3), 0, 30 + rnd.nextInt(41), 99, 0);
      } else if (r < 5) {
        put(f, 4 + rnd.nextInt(3), 0, 35 + rnd.nextInt(31), 99, 0);
      } else if (r < 7 && calm[f]) {
        continue;
      } else if (r < 6) {
        int side = rnd.nextInt(2);
        put(f, 0, 1 + rnd.nextInt(2), side == 0 ? 8 + rnd.nextInt(8) : 84 + rnd.nextInt(8), 99, 0);
      } else if (r < 7) {
        put(f, 0, rnd.nextInt(2) * 3, 25 + rnd.nextInt(51), 99, 0);
      } else if (r < 9 && free(f, 9)) {
        f += rail(f, rnd.nextInt(3));
      }
    }
    objects.sort((a, b) -> a[2] - b[2]);
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeInt(1);
      out.writeShort(segs.size());
      int start = 0;
      int slope = 0;
      for (int[] sg : segs) {
        out.writeInt(start);
        out.writeInt(sg[0] * F);
        out.writeInt(sg[1]);
        // the slope moves one unit per eighth of a frame from the previous value to the new one
        out.writeInt(Integer.signum(sg[2] - slope));
        out.writeInt(Math.min(slope, sg[2]));
        out.writeInt(Math.max(slope, sg[2]));
        out.writeShort(sg[3]);
        out.writeShort(sg[4]);
        start += sg[0] * F;
        slope = sg[2];
      }
      rows(out, objects);
      rows(out, sectors);
    }
    System.out.println(file + ": " + total + " frames, " + segs.size() + " segments, " + objects.size() + " objects, "
        + sectors.size() + " rails");
  }

  static void rows(DataOutputStream out, List<int[]> rows) throws IOException {
    out.writeShort(rows.size());
    for (int[] row : rows) {
      for (int v : row) {
        out.writeInt(v);
      }
    }
  }

  // object {kind, sub, pos, lateral %, owner, height} at frame f
  static void put(int f, int kind, int sub, int lateral, int owner, int height) {
    objects.add(new int[] {kind, sub, f * F, lateral, owner, height});
    used[f] = true;
  }

  static void calm(int f) {
    for (int k = f - 8; k <= f; k++) {
      calm[k] = true;
    }
  }

  static boolean free(int f, int n) {
    for (int k = f; k < f + n; k++) {
      if (used[k]) {
        return false;
      }
    }
    return true;
  }

  // a rail (type 0), box (1) or side ledge (2) from frame f; sometimes a bent rail of two pieces
  // or two parallel rails. Returns the frames it covers.
  static int rail(int f, int type) {
    int len = 3 + rnd.nextInt(3);
    int x0 = type == 2 ? (rnd.nextInt(2) * 2 - 1) * 190 : rnd.nextInt(201) - 100;
    int x1 = type == 2 ? x0 : x0 + rnd.nextInt(81) - 40;
    int y = type == 1 ? -20 : -25;
    sectors.add(new int[] {f * F, len * F, x0, x1, y, y, type == 1 ? 60 : 0, 0, type});
    if (type == 0 && rnd.nextBoolean()) {
      sectors.add(new int[] {(f + len) * F, 3 * F, x1, x1 / 2, y, -10, 0, 0, 0});
      len += 3;
    } else if (type == 0 && rnd.nextBoolean()) {
      int x2 = x0 > 0 ? x0 - 120 : x0 + 120;
      sectors.add(new int[] {f * F, len * F, x2, x2 + x1 - x0, y, y, 0, 0, 0});
    }
    for (int k = f; k <= f + len; k++) {
      used[k] = true;
    }
    return len;
  }
}
