/*
 * Tests the LED display: latched segment codes reaching the board at a frame's end, the digit
 * mask, and the directly driven six-digit kind.
 */
package hal8999.m80.crtc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import hal8999.core.Board;
import hal8999.m80.Machine;

import org.junit.jupiter.api.Test;

class SegmentDisplayTest {
  /**
   * Copies the digits handed over at each frame's end, as the display clears them after.
   */
  private static final class Digits implements Board {
    int[] buffer;
    int[] shown;

    @Override
    public void attachBuffer(int[] buffer) {
      this.buffer = buffer;
    }

    @Override
    public void endFrame(int round) {
      this.shown = this.buffer.clone();
    }
  }

  private final Digits digits = new Digits();

  private SegmentDisplay start(boolean fiveDigits) {
    Machine machine = new Machine();

    machine.fiveDigitDisplay = fiveDigits;

    SegmentDisplay display = new SegmentDisplay(machine);

    display.attachOutput(this.digits, false);

    return (display);
  }

  private void frame(SegmentDisplay display, int period) {
    for (int i = 0; i < 32; i++) {
      display.step(period);
    }
  }

  @Test
  void latchedCodeShowsAndDigitMaskMasksIt() {
    SegmentDisplay display = start(true);

    display.setSegmentCode(3);
    display.writeLatch(0x00);
    display.writeLatch(0x80);
    frame(display, 0x14000);

    assertArrayEquals(new int[] {0x4F, 0x67, 0x5B, 0x06, 0x71}, this.digits.shown);

    display.setDigitMask(0x0F);
    frame(display, 0x14000);

    assertArrayEquals(new int[] {0x0F, 0x07, 0x0B, 0x06, 0x01}, this.digits.shown);
  }

  @Test
  void setSegmentDrivesSixDigits() {
    SegmentDisplay display = start(false);

    display.setTickPeriod(0x14);
    display.setSegment(0, 0x00);
    display.setSegment(5, 0xF9);
    display.setSegment(6, 0x00);
    frame(display, 0x14000);

    assertArrayEquals(new int[] {0x06, 0, 0, 0, 0, 0xFF}, this.digits.shown);
  }
}
