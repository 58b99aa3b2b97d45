/*
 * Each instance runs one exchange with the scores server on a thread that its constructor starts:
 * mode 0 sends the player's name and total score, and any other mode fetches the table. The thread
 * writes its outcome into the shared static fields through the synchronized finish and parse. Once
 * release has marked the instance dead, those methods write nothing, so a screen that has moved on
 * can drop an exchange without stale results appearing. The synchronized close is shared by the
 * thread's finally block, endExchange and release.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Online high scores (GameMain states 25-32), over HTTP on a thread of its own.
// Server: application property Scores-URL. Protocol (plain text, UTF-8):
//   send:  GET <url>?name=<url-encoded name>&score=<total>  -> "OK"
//   fetch: GET <url>  -> up to ten lines "rank;name;score"
// connectionStatus: -1 connecting, 0 HTTP 200, >0 failure (HTTP status, or 1 = no URL / I/O error).
// scoreResult / sendResult: -1 pending, 0 done, >0 failure (2 = bad answer).
public class HighScores implements Runnable {
  public static int scoreResult = -1;
  public static int sendResult = -1;
  public static int connectionStatus = -1;
  public static int pendingCode = -1;
  public static String[][] scoreRows = new String[10][3];

  private int mode;
  private boolean dead;
  private HttpConnection conn;
  private InputStream in;

  public HighScores(int mode) {
    this.mode = mode;
    // The statics are reset before the thread starts, so a screen polling them sees pending rather
    // than the previous exchange's results.
    scoreResult = -1;
    sendResult = -1;
    connectionStatus = -1;
    pendingCode = -1;
    new Thread(this).start();
  }

  // Ends the exchange (closing the connection stops a blocked thread).
  public void endExchange() {
    close();
  }

  // Ends the exchange; this instance no longer writes the results.
  public synchronized void release() {
    dead = true;
    close();
  }

  public void run() {
    String url = Amped.instance.getAppProperty("Scores-URL");
    if (url == null) {
      finish(1, 1);
      return;
    }
    try {
      if (mode == 0) {
        url += (url.indexOf('?') < 0 ? "?" : "&") + "name=" + encode(GameMain.playerName)
            + "&score=" + GameMain.totalScore();
      }
      HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ, true);
      // conn is published under the lock so that release, called from another thread, can close it
      // and unblock getResponseCode or the reads.
      synchronized (this) {
        conn = c;
      }
      int status = c.getResponseCode();
      if (status != HttpConnection.HTTP_OK) {
        finish(status, status);
        return;
      }
      InputStream s = c.openInputStream();
      synchronized (this) {
        in = s;
      }
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      int b;
      while ((b = s.read()) != -1) {
        buf.write(b);
      }
      String body = new String(buf.toByteArray(), "UTF-8");
      if (mode == 0) {
        finish(0, body.trim().equals("OK") ? 0 : 2);
      } else {
        finish(0, parse(body) ? 0 : 2);
      }
    } catch (Exception e) {
      finish(1, 1);
    } finally {
      close();
    }
  }

  // Fills scoreRows from "rank;name;score" lines, padding with "".
  private synchronized boolean parse(String body) {
    if (dead) {
      return false;
    }
    String[][] rows = new String[10][3];
    int n = 0;
    int pos = 0;
    while (pos < body.length() && n < 10) {
      int end = body.indexOf('\n', pos);
      if (end < 0) {
        end = body.length();
      }
      String line = body.substring(pos, end).trim();
      pos = end + 1;
      if (line.length() == 0) {
        continue;
      }
      // A line needs two different ';', so the name may contain ';' itself: "3;a;b;120" gives rank
      // 3, name "a;b" and score 120.
      int firstSep = line.indexOf(';');
      int lastSep = line.lastIndexOf(';');
      if (firstSep < 0 || firstSep == lastSep) {
        return false;
      }
      rows[n][0] = line.substring(0, firstSep);
      rows[n][1] = line.substring(firstSep + 1, lastSep);
      rows[n][2] = line.substring(lastSep + 1);
      n++;
    }
    for (; n < 10; n++) {
      rows[n][0] = rows[n][1] = rows[n][2] = "";
    }
    // The new table replaces scoreRows in one assignment, so a reader never sees a half-filled
    // table; a malformed line returns false before this point and leaves the old table.
    scoreRows = rows;
    return true;
  }

  private synchronized void finish(int transport, int result) {
    if (dead) {
      return;
    }
    connectionStatus = transport;
    if (mode == 0) {
      sendResult = result;
    } else {
      scoreResult = result;
    }
  }

  private synchronized void close() {
    try {
      if (in != null) {
        in.close();
      }
    } catch (Exception e) {
    }
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (Exception e) {
    }
    in = null;
    conn = null;
  }

  /**
   * Percent-encodes the UTF-8 bytes and keeps only ASCII letters and digits as they are; for
   * example "Jo é" becomes "Jo%20%C3%A9".
   */
  private static String encode(String s) throws Exception {
    byte[] bytes = s.getBytes("UTF-8");
    String hex = "0123456789ABCDEF";
    String out = "";
    for (int i = 0; i < bytes.length; i++) {
      int c = bytes[i] & 0xff;
      if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
        out += (char) c;
      } else {
        out += "%" + hex.charAt(c >> 4) + hex.charAt(c & 15);
      }
    }
    return out;
  }
}
