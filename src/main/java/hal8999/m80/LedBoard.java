/*
 * The window's row of 7-segment digits. Each entry of the display's digit buffer lights segments
 * a-g with bits 0-6 and the point with bit 7. The buffer is copied at the end of each frame,
 * since the display clears it right after.
 */
package hal8999.m80;

import hal8999.core.Board;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import javax.swing.JComponent;

final class LedBoard extends JComponent implements Board {
  /**
   * x, y, width and height of segments a-g and the point within a 40x70 digit.
   */
  private static final int[][] SEGMENTS = {
    {10, 5, 20, 5},
    {30, 10, 5, 22},
    {30, 37, 5, 22},
    {10, 59, 20, 5},
    {5, 37, 5, 22},
    {5, 10, 5, 22},
    {10, 32, 20, 5},
    {36, 59, 4, 5},
  };
  private static final Color LIT = new Color(0xFF2020);
  private static final Color UNLIT = new Color(0x300000);

  private int[] digitBuf;
  private volatile int[] shown = new int[0];

  @Override
  public void attachBuffer(int[] buffer) {
    this.digitBuf = buffer;
    this.shown = buffer.clone();

    setPreferredSize(new Dimension(buffer.length * 40 + 10, 80));
  }

  @Override
  public void endFrame(int round) {
    refresh();
  }

  @Override
  public void refresh() {
    this.shown = this.digitBuf.clone();

    repaint();
  }

  @Override
  public void clear() {
    this.shown = new int[this.shown.length];

    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    int[] digits = this.shown;

    g.setColor(Color.BLACK);
    g.fillRect(0, 0, getWidth(), getHeight());

    for (int i = 0; i < digits.length; i++) {
      for (int s = 0; s < SEGMENTS.length; s++) {
        int[] r = SEGMENTS[s];

        g.setColor((digits[i] & (1 << s)) != 0 ? LIT : UNLIT);
        g.fillRect(5 + i * 40 + r[0], 5 + r[1], r[2], r[3]);
      }
    }
  }
}
