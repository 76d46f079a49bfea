/*
 * The window's screen: paints the CRT controller's 256x192 ARGB buffer, scaled up, inside a
 * border of the colour the controller hands over as its line value. saveState and loadState
 * write and read the buffer as a file of ints.
 */
package hal8999.m80;

import hal8999.core.Board;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.swing.JComponent;

/**
 * Draws straight from the controller's own int array, which attachBuffer keeps as a reference and
 * which is never copied, so pixels the controller writes later show on the next paint. drawSpan
 * asks Swing to repaint just the changed strip of the screen. setLine and endFrame repaint
 * everything only when the border colour changes. paintComponent copies the whole array into the
 * image on every paint.
 */
final class ScreenBoard extends JComponent implements Board {
  private static final int SCALE = 2;
  private static final int BORDER = 16;

  private final BufferedImage image = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
  int[] buffer;
  private volatile int border;

  ScreenBoard() {
    // Each side gets a 16-pixel border, and everything is doubled: (256 + 32) x 2 = 576 wide by
    // (192 + 32) x 2 = 448 high.
    setPreferredSize(new Dimension((256 + 2 * BORDER) * SCALE, (192 + 2 * BORDER) * SCALE));
  }

  @Override
  public void attachBuffer(int[] buffer, int line) {
    this.buffer = buffer;
    this.border = line;

    repaint();
  }

  @Override
  public void setLine(int line) {
    if (line != this.border) {
      this.border = line;

      repaint();
    }
  }

  @Override
  public void drawSpan(int x, int y) {
    // A span is 8 pixels of one line, so the span at x = 8, y = 1 repaints a 16x2 area from (48,
    // 34).
    repaint((BORDER + x) * SCALE, (BORDER + y) * SCALE, 8 * SCALE, SCALE);
  }

  @Override
  public void endFrame(int line) {
    // The controller hands over the border colour at the frame's end; setLine repaints only if
    // that colour differs.
    setLine(line);
  }

  @Override
  public void saveState(File outf) {
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outf)))) {
      // Writes one big-endian int per entry, as many as the buffer holds.
      for (int value : this.buffer) {
        out.writeInt(value);
      }
    } catch (IOException e) {
      Log.error("SCREEN", e);
    }
  }

  @Override
  public void loadState(File inf, int length, int xor) {
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inf)))) {
      // Each int read is XORed with xor before it is stored. If the file runs out early, readInt
      // throws an EOFException, which is logged, and the entries already read stay replaced.
      for (int i = 0; i < length; i++) {
        this.buffer[i] = in.readInt() ^ xor;
      }
    } catch (IOException e) {
      Log.error("SCREEN", e);
    }

    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    // Color(int) ignores the top byte, so the border colour's alpha is dropped.
    g.setColor(new Color(this.border));
    g.fillRect(0, 0, getWidth(), getHeight());

    // The buffer is null until attachBuffer is called; until then only the border is painted.
    if (this.buffer != null) {
      // The row stride is 256, so the buffer must hold at least 256 x 192 entries. The RGB image
      // drops each pixel's alpha.
      this.image.setRGB(0, 0, 256, 192, this.buffer, 0, 256);
      g.drawImage(this.image, BORDER * SCALE, BORDER * SCALE, 256 * SCALE, 192 * SCALE, null);
    }
  }
}
