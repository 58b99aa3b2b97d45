import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Graphics helper: sprite frames, image loading, MIDP-font text and a few fills.
// The art is missing, so images are fully transparent placeholders of the right size.
public class Gfx {
  public static int[] metrics = {12, 10};
  public static int[] fontHeights = {10, 8};
  // Per frame: image id, srcX, srcY, width, height, hotspot x, hotspot y.
  public static short[][] frameMetrics = new short[459][7];
  /**
   * Indexed as images[img][variant], with three variants per image.
   */
  public static Object[][] images = new Object[57][3];
  public static byte[] spriteFlags = new byte[57];
  public static int loadedCount;
  public static int totalCount;
  public static boolean flipRequested;
  public static Gfx renderer = new Gfx();
  public static Graphics graphics;

  private static final int[] textColors = {0xFFFFFF, 0xFFCC00, 0x99CCFF};
  private static boolean[] wanted = new boolean[57];
  private static int[] imageW = new int[57];
  private static int[] imageH = new int[57];

  static {
    // Each frames call lays its frames left to right after those already in that image. The call
    // order therefore sets srcX, and reordering calls moves frames within their image.
    frames(0, 0, 0, 96, 48, 0, 0);
    frames(1, 1, 1, 96, 48, 0, 0);
    frames(3, 3, 3, 96, 48, 0, 0);
    frames(6, 6, 7, 96, 32, 48, 0);
    frames(10, 10, 20, 40, 40, 0, 40);
    frames(14, 15, 6, 6, 7, 3, 3);
    frames(16, 17, 6, 7, 6, 3, 3);
    frames(18, 19, 9, 5, 5, 2, 2);
    frames(22, 24, 9, 64, 64, 32, 32);
    for (int i = 0; i < 3; i++) {
      frames(25 + i, 25 + i, 50 + i, 128, 65, 0, 0);
      frames(39 + i, 39 + i, 46 + i, 128, 32, 0, 0);
      // i = 0..2 gives frames 408-419, 420-431 and 432-443 in images 54-56.
      sizes(408 + 12 * i, 12, 1, 54 + i, 16, 16, 0);
      // Step 3 interleaves the three sets in image 35: 270, 273, ..., 303 for i = 0, up to 305 for
      // i = 2.
      sizes(270 + i, 12, 3, 35, 20, 20, 1);
    }
    for (int i = 0; i < 4; i++) {
      frames(28 + i, 28 + i, 11 + i, 48, 64, 24, 32);
    }
    frames(32, 35, 10, 32, 40, 32, 40);
    frames(42, 42, 20, 12, 12, 6, 6);
    frames(44, 46, 9, 7, 7, 3, 3);
    frames(49, 49, 6, 10, 10, 5, 5);
    // riders: kinds 0-3 in sheets Player.riderSheets {21,24,27,30}, kind 4 in 45
    for (int k = 0; k < 4; k++) {
      // k = 0 gives frames 58-96 (39 frames) in sheet 21; k = 3 gives 175-213 in sheet 30.
      frames(58 + 39 * k, 96 + 39 * k, 21 + 3 * k, 24, 24, 12, 22);
    }
    frames(344, 382, 45, 24, 24, 12, 22);
    sizes(214, 12, 1, 44, 16, 16, 0);
    // These four calls all append to image 37, one after another.
    sizes(226, 12, 1, 37, 32, 12, 1);
    sizes(238, 12, 1, 37, 20, 64, 2);
    sizes(250, 12, 1, 37, 24, 80, 2);
    sizes(447, 12, 1, 37, 8, 40, 1);
    sizes(306, 14, 1, 38, 16, 16, 0);
    sizes(320, 12, 1, 41, 24, 24, 0);
    sizes(332, 12, 1, 43, 24, 24, 0);
    frames(383, 392, 8, 8, 12, 0, 0);
    frames(393, 393, 20, 6, 32, 3, 16);
    frames(394, 394, 20, 32, 6, 16, 3);
    frames(397, 397, 20, 48, 8, 24, 4);
    frames(398, 404, 20, 8, 8, 4, 4);
    frames(405, 405, 20, 24, 24, 12, 22);
    frames(444, 446, 9, 10, 10, 5, 5);
  }

  // Frames f0..f1, each w x h with hotspot (hx, hy), laid out side by side in image img.
  private static void frames(int f0, int f1, int img, int w, int h, int hx, int hy) {
    for (int f = f0; f <= f1; f++) {
      short[] m = frameMetrics[f];
      m[0] = (short) img;
      // srcX is the image's width so far. The image then grows by w and to the tallest frame.
      m[1] = (short) imageW[img];
      m[3] = (short) w;
      m[4] = (short) h;
      m[5] = (short) hx;
      m[6] = (short) hy;
      imageW[img] += w;
      imageH[img] = Math.max(imageH[img], h);
    }
  }

  // count shrinking sizes (0 largest) of a w x h object at frames f0 + k*step;
  // hotspot 0 = centre, 1 = bottom centre, 2 = bottom right (left half of a mirrored pair).
  private static void sizes(int f0, int count, int step, int img, int w, int h, int hotspot) {
    for (int k = 0; k < count; k++) {
      // Size k is scaled by (count - k) / count, at least 2 px. With w 16 and count 12 this gives
      // 16, 14, 13, ..., and size 11 (16 / 12 = 1) becomes 2.
      int sw = Math.max(2, w * (count - k) / count);
      int sh = Math.max(2, h * (count - k) / count);
      frames(f0 + k * step, f0 + k * step, img, sw, sh, hotspot == 2 ? sw : sw / 2, hotspot == 0 ? sh / 2 : sh);
    }
  }

  public void setARGBColor(int argb) {
    // Alpha is dropped because setColor takes RGB only.
    graphics.setColor(argb & 0xFFFFFF);
  }

  public static void drawSprite(int frame, int x, int y, int variant, int transform) {
    short[] m = frameMetrics[frame];
    Image img = (Image) images[m[0]][variant];
    // An image not loaded by flush draws nothing.
    if (img == null) {
      return;
    }
    // transform is a Sprite.TRANS_* value: bit 1 mirrors horizontally, bit 0 vertically (0..3)
    int hx = (transform & 2) != 0 ? m[3] - m[5] : m[5];
    int hy = (transform & 1) != 0 ? m[4] - m[6] : m[6];
    graphics.drawRegion(img, m[1], m[2], m[3], m[4], transform, x - hx, y - hy, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawSpriteClipped(int frame, int x, int y, int variant, int transform, int clipY0, int clipY1) {
    Graphics g = graphics;
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();
    // clipRect intersects with the current clip, so the band never reaches outside it. The old
    // clip is restored afterwards.
    g.clipRect(cx, clipY0, cw, clipY1 - clipY0);
    drawSprite(frame, x, y, variant, transform);
    g.setClip(cx, cy, cw, ch);
  }

  private static Font font(int font) {
    return font == 0 ? Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
        : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  public static int textWidth(int font, String s, int spacing) {
    Font f = font(font);
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      w += f.charWidth(s.charAt(i)) + spacing;
    }
    // Spacing goes only between characters: "ab" is width(a) + spacing + width(b).
    return s.length() > 0 ? w - spacing : 0;
  }

  // anchor = MIDP anchor bits, plus 256 (highlight colour) or 512 (second colour).
  public static void drawText(Graphics g, int font, String s, int x, int y, int spacing, int anchor, int maxChars) {
    Font f = font(font);
    // Characters are drawn one by one from LEFT, so centring and right alignment shift x by the
    // measured width.
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= textWidth(font, s, spacing) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= textWidth(font, s, spacing);
    }
    int vAnchor = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= f.getHeight() / 2;
      // MIDP text takes no VCENTER anchor. The text is moved up half the font height and drawn
      // from TOP.
      vAnchor = Graphics.TOP;
    } else if (vAnchor == 0) {
      vAnchor = Graphics.TOP;
    }
    // maxChars < 0 draws the whole string; a larger value is cut to its length.
    int n = maxChars < 0 || maxChars > s.length() ? s.length() : maxChars;
    int oldColor = g.getColor();
    g.setFont(f);
    for (int i = 0; i < n; i++) {
      char c = s.charAt(i);
      // dark shadow so the text stays readable on snow
      g.setColor(0);
      g.drawChar(c, x + 1, y + 1, vAnchor | Graphics.LEFT);
      // Anchor bits 8-9 pick the colour index: 0 normal, 256 gives 1, 512 gives 2.
      g.setColor(textColors[anchor >> 8 & 3]);
      g.drawChar(c, x, y, vAnchor | Graphics.LEFT);
      x += f.charWidth(c) + spacing;
    }
    g.setColor(oldColor);
  }

  // Wraps s to width at spaces; draws the lines (line n at y + n*lineStep) when g is not null.
  // Returns the line count (an empty string is one line).
  private static int wrap(Graphics g, String s, int x, int y, int width, int font, int spacing, int lineStep, int anchor) {
    int lines = 0;
    int start = 0;
    int len = s.length();
    do {
      int end = len;
      int brk = -1;
      for (int p = start; p <= len; p++) {
        if (p == len || s.charAt(p) == ' ') {
          // A break is taken only after at least one word. A single word wider than width gets a
          // line of its own instead of an empty line.
          if (brk >= 0 && textWidth(font, s.substring(start, p), spacing) > width) {
            end = brk;
            break;
          }
          brk = p;
        }
      }
      if (g != null) {
        drawText(g, font, s.substring(start, end), x, y + lines * lineStep, spacing, anchor, -1);
      }
      lines++;
      // Skips the space at the break.
      start = end + 1;
    } while (start < len);
    return lines;
  }

  /**
   * Measures only (g is null). lineBuf[i] gets the line count of text ids[i], and the sum is
   * returned. lineBuf must be at least as long as ids.
   */
  public static byte wrapText(short[] ids, byte[] lineBuf, int width, int font, int spacing) {
    int total = 0;
    for (int i = 0; i < ids.length; i++) {
      lineBuf[i] = (byte) wrap(null, GameState.strings[ids[i]], 0, 0, width, font, spacing, 0, 0);
      total += lineBuf[i];
    }
    return (byte) total;
  }

  /**
   * Texts follow each other with no blank line between them; lineBuf is not read.
   */
  public static void drawTextBlock(Graphics g, short[] ids, byte[] lineBuf, int x, int y, int width, int font, int spacing, int lineStep, int anchor, boolean unused) {
    int line = 0;
    for (int i = 0; i < ids.length; i++) {
      line += wrap(g, GameState.strings[ids[i]], x, y + line * lineStep, width, font, spacing, lineStep, anchor);
    }
  }

  public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  // Filled star with 2*points vertices; angle: 512 units per turn, 0 = a point straight up.
  public static void drawStar(Graphics g, int cx, int cy, int rOuter, int rInner, int points, int angle, int rgb) {
    g.setColor(rgb);
    int n = points * 2;
    int px = 0;
    int py = 0;
    for (int j = 0; j <= n; j++) {
      // Vertices are 256 / points units apart. With 5 points that is 51.2 units, or 36 degrees. j
      // = n comes back to the first vertex and closes the star.
      double a = (angle + j * 256.0 / points) * Math.PI / 256;
      int r = (j & 1) == 0 ? rOuter : rInner;
      int x = cx + (int) (Math.sin(a) * r);
      int y = cy - (int) (Math.cos(a) * r);
      if (j > 0) {
        g.fillTriangle(cx, cy, px, py, x, y);
      }
      px = x;
      py = y;
    }
  }

  public static int blendColor(int rgbA, int rgbB, int amount) {
    int c = 0;
    for (int sh = 0; sh < 24; sh += 8) {
      int a = rgbA >> sh & 255;
      // Per channel this is a + (b - a) * amount / 256. Amount 0 gives A and 256 gives B; 128
      // between 0x00 and 0xFF gives 0x7F.
      c |= (a + ((rgbB >> sh & 255) - a) * amount / 256) << sh;
    }
    return c;
  }

  public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
    // clip to the clip rectangle: the emulator's drawRGB writes outside the screen otherwise
    int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth());
    int y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
    x = Math.max(x, g.getClipX());
    y = Math.max(y, g.getClipY());
    w = x1 - x;
    h = y1 - y;
    if (w <= 0 || h <= 0) {
      return;
    }
    // A new buffer is made per call, sized to the clipped area.
    int[] buf = new int[w * h];
    for (int i = 0; i < buf.length; i++) {
      buf[i] = argb;
    }
    g.drawRGB(buf, 0, w, x, y, w, h, true);
  }

  // Adds img to the wanted set; a rider sheet with a non-zero flag brings its two extra sheets.
  public static void loadSprite(int img) {
    wanted[img] = true;
    if (spriteFlags[img] != 0) {
      // For a flagged sheet, img + 1 and img + 2 must be sheets too.
      wanted[img + 1] = true;
      wanted[img + 2] = true;
    }
  }

  public static void loadSprites(short[] imgs) {
    for (int i = 0; i < imgs.length; i++) {
      loadSprite(imgs[i]);
    }
  }

  // Variant k = img recoloured with palette palettes[k]. With blank art every variant is the
  // plain image, which flush already puts in all variant slots, so there is nothing to do.
  public static void loadSpriteRecolored(int img, byte[] palettes) {
  }

  public static void clearSprites() {
    for (int i = 0; i < wanted.length; i++) {
      wanted[i] = false;
    }
  }

  // Drops unwanted images and makes the missing wanted ones (transparent, sized for their frames).
  public static void flush() {
    totalCount = 0;
    loadedCount = 0;
    for (int i = 0; i < wanted.length; i++) {
      if (wanted[i]) {
        totalCount++;
      } else {
        // Unwanted images are released on every flush; wanted images already made are kept.
        images[i][0] = images[i][1] = images[i][2] = null;
      }
    }
    for (int i = 0; i < wanted.length; i++) {
      if (wanted[i]) {
        if (images[i][0] == null) {
          // An image with no frames still gets 1 x 1, because createRGBImage needs positive sizes.
          int w = Math.max(1, imageW[i]);
          int h = Math.max(1, imageH[i]);
          // All three variant slots share one Image.
          images[i][0] = images[i][1] = images[i][2] = Image.createRGBImage(new int[w * h], w, h, true);
        }
        loadedCount++;
      }
    }
  }
}
