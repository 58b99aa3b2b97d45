import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

// Sounds: one MMAPI player at a time, resource /snd<id>.wav per sound id.
public final class Audio {
  public static boolean soundOn;
  // clips[id] holds the javax.microedition.media.Player of sound id while it is loaded or playing
  public static Object[] clips = new Object[10];
  // the resource stream of the sound that is loaded or playing, closed with its player
  static InputStream stream;

  public static void play(byte id, boolean loop, int x) {
    if (!soundOn) {
      return;
    }
    // Only one player exists at a time. The previous sound and its stream are closed before the
    // next one opens.
    stopAll();
    javax.microedition.media.Player player = null;
    try {
      stream = Audio.class.getResourceAsStream("/snd" + id + ".wav");
      player = Manager.createPlayer(stream, "audio/x-wav");
      player.realize();
      // -1 makes MMAPI loop the clip until it is closed; 1 plays it once.
      player.setLoopCount(loop ? -1 : 1);
      // id must be 0-9, the length of clips.
      clips[id] = player;
      player.start();
    } catch (Throwable e) {
      // no audio device or bad resource: skip the sound
      if (player != null) {
        player.close();
      }
      clips[id] = null;
      // Only the stream can still be open here; the failed player is already out of clips.
      stopAll(); // closes the stream
    }
  }

  public static void stopAll() {
    for (int i = 0; i < clips.length; i++) {
      if (clips[i] != null) {
        try {
          ((javax.microedition.media.Player) clips[i]).close();
        } catch (Throwable e) {
        }
        clips[i] = null;
      }
    }
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
      }
      stream = null;
    }
  }
}
