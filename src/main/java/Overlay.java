/*
 * Serialises career progress, profile and settings into the separate record stores amped0, amped1
 * and amped2, each holding a single record with id 1, and reads them back. load and store must
 * visit the fields in the same order and widths, so a field added to one must be added to the
 * other at the same place. loadTexts reads a key=value text resource into GameState.strings by
 * numeric index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

// Saving (one record store per record: 0 career progress, 1 profile and stats, 2 settings) and the text table.
public class Overlay {

  // Loads record 0/1/2 into the game's fields; true if the record existed.
  public static boolean load(int record) {
    byte[] data;
    try {
      // createIfNecessary is false, so a missing store throws and load returns false without
      // touching any field, leaving the current values in place.
      RecordStore rs = RecordStore.openRecordStore("amped" + record, false);
      try {
        data = rs.getRecord(1);
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception ex) {
      return false;
    }
    // profileCreated is set as soon as record 1 exists, even if reading its fields fails later.
    if (record == 1) {
      GameMain.profileCreated = true;
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    try {
      if (record == 0) {
        RaceTrack.unlockedCards = in.readInt();
        for (int i = 0; i < RaceTrack.bestRunScores.length; i++) {
          RaceTrack.bestRunScores[i] = in.readInt();
        }
        // Level and mission counts are read from the record rather than assumed, so a record whose
        // counts differ from the current arrays still parses: extra entries are read and dropped,
        // and missing ones keep their current values.
        int levels = in.readByte();
        for (int level = 0; level < levels; level++) {
          int n = in.readByte();
          for (int i = 0; i < n; i++) {
            int score = in.readInt();
            boolean visited = in.readBoolean();
            // keep only what fits the current level data
            if (level < RaceTrack.bestScores.length && i < RaceTrack.bestScores[level].length) {
              RaceTrack.bestScores[level][i] = score;
              RaceTrack.missionDone[level][i] = visited;
            }
          }
        }
        for (int i = 0; i < RaceTrack.bonusFlags.length; i++) {
          RaceTrack.bonusFlags[i] = in.readByte();
        }
        for (int i = 0; i < RaceTrack.bestPlaces.length; i++) {
          RaceTrack.bestPlaces[i] = in.readByte();
        }
        for (int i = 0; i < RaceTrack.stageBestScores.length; i++) {
          for (int j = 0; j < RaceTrack.stageBestScores[i].length; j++) {
            RaceTrack.stageBestScores[i][j] = in.readInt();
          }
        }
        for (int i = 0; i < RaceTrack.upgradeLevels.length; i++) {
          RaceTrack.upgradeLevels[i] = in.readInt();
        }
        RaceTrack.unlockedTricks = in.readInt();
        GameMain.extraCostume = in.readInt();
        GameMain.hasCheated = in.readBoolean();
      } else if (record == 1) {
        GameMain.playerName = in.readUTF();
        GameMain.characterIndex = in.readInt();
        GameMain.costumeIndex = in.readInt();
        GameMain.playTicks = in.readInt();
        GameMain.mostComboTricks = in.readInt();
        GameMain.bestComboScore = in.readInt();
        for (int i = 0; i < GameMain.awardsWon.length; i++) {
          GameMain.awardsWon[i] = in.readBoolean();
        }
      } else {
        GameMain.languageIndex = in.readInt();
        Audio.soundOn = in.readBoolean();
        Input.vibeOn = in.readBoolean();
      }
    } catch (Exception ex) {
      // short or damaged record: keep what was read so far
    }
    return true;
  }

  // Writes record 0/1/2.
  public static void store(int record) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      if (record == 0) {
        out.writeInt(RaceTrack.unlockedCards);
        for (int i = 0; i < RaceTrack.bestRunScores.length; i++) {
          out.writeInt(RaceTrack.bestRunScores[i]);
        }
        // Counts are written as single bytes and read back with the signed readByte, so each must
        // stay at most 127; a count of 128 would read back as -128.
        out.writeByte(RaceTrack.bestScores.length);
        for (int level = 0; level < RaceTrack.bestScores.length; level++) {
          out.writeByte(RaceTrack.bestScores[level].length);
          for (int i = 0; i < RaceTrack.bestScores[level].length; i++) {
            out.writeInt(RaceTrack.bestScores[level][i]);
            out.writeBoolean(RaceTrack.missionDone[level][i]);
          }
        }
        for (int i = 0; i < RaceTrack.bonusFlags.length; i++) {
          out.writeByte(RaceTrack.bonusFlags[i]);
        }
        for (int i = 0; i < RaceTrack.bestPlaces.length; i++) {
          out.writeByte(RaceTrack.bestPlaces[i]);
        }
        for (int i = 0; i < RaceTrack.stageBestScores.length; i++) {
          for (int j = 0; j < RaceTrack.stageBestScores[i].length; j++) {
            out.writeInt(RaceTrack.stageBestScores[i][j]);
          }
        }
        for (int i = 0; i < RaceTrack.upgradeLevels.length; i++) {
          out.writeInt(RaceTrack.upgradeLevels[i]);
        }
        out.writeInt(RaceTrack.unlockedTricks);
        out.writeInt(GameMain.extraCostume);
        out.writeBoolean(GameMain.hasCheated);
      } else if (record == 1) {
        out.writeUTF(GameMain.playerName);
        out.writeInt(GameMain.characterIndex);
        out.writeInt(GameMain.costumeIndex);
        out.writeInt(GameMain.playTicks);
        out.writeInt(GameMain.mostComboTricks);
        out.writeInt(GameMain.bestComboScore);
        for (int i = 0; i < GameMain.awardsWon.length; i++) {
          out.writeBoolean(GameMain.awardsWon[i]);
        }
      } else {
        out.writeInt(GameMain.languageIndex);
        out.writeBoolean(Audio.soundOn);
        out.writeBoolean(Input.vibeOn);
      }
      byte[] data = bytes.toByteArray();
      // Passing true creates the store on the first save. The first write adds the record, which
      // receives id 1, and later writes overwrite record 1, matching getRecord(1) in load.
      RecordStore rs = RecordStore.openRecordStore("amped" + record, true);
      try {
        if (rs.getNumRecords() == 0) {
          rs.addRecord(data, 0, data.length);
        } else {
          rs.setRecord(1, data, 0, data.length);
        }
      } finally {
        rs.closeRecordStore();
      }
    } catch (Exception ex) {
      // saving failed (e.g. storage full): the game goes on
    }
  }

  // Loads the text table of language GameMain.languageIndex into GameState.strings.
  // part is ignored: the whole table is loaded each time (it is cheap).
  public static void loadTexts(byte part) {
    // All texts are cleared first, so entries absent from the new language's table end up empty
    // instead of keeping the previous language's text.
    for (int i = 0; i < GameState.strings.length; i++) {
      GameState.strings[i] = "";
    }
    // A negative languageIndex falls back to texts_0.txt.
    int language = GameMain.languageIndex < 0 ? 0 : GameMain.languageIndex;
    try {
      InputStream in = Amped.instance.getClass().getResourceAsStream("/texts_" + language + ".txt");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      // If the resource is missing, getResourceAsStream returns null and this read throws, which
      // the catch turns into all-empty texts.
      while ((n = in.read(buf)) > 0) {
        bytes.write(buf, 0, n);
      }
      in.close();
      String text = new String(bytes.toByteArray(), "UTF-8");
      int start = 0;
      while (start < text.length()) {
        int end = text.indexOf('\n', start);
        if (end < 0) {
          end = text.length();
        }
        String line = text.substring(start, end);
        start = end + 1;
        // Lines may end in CRLF; the trailing \r is cut so it does not become part of the text.
        if (line.endsWith("\r")) {
          line = line.substring(0, line.length() - 1);
        }
        int eq = line.indexOf('=');
        // eq > 0 also skips lines that start with '='. The key must be a decimal index below 400;
        // for example, "12=Next" sets strings[12] to "Next". A non-numeric or out-of-range key
        // throws and stops the parse, leaving all later lines empty.
        if (eq > 0) { // empty lines have no '='
          GameState.strings[Integer.parseInt(line.substring(0, eq))] = line.substring(eq + 1);
        }
      }
    } catch (Exception ex) {
      // missing table: texts stay empty
    }
  }
}
