/*
 * Emulates a row of five or six 7-segment digits. A segment pattern is set first (setSegmentCode,
 * setInvertedSegmentCode) and then latched into digits by writeLatch or setColumns, filling
 * segments and the shownSegments values to display. step(), fed CPU cycles, ORs one digit per
 * tickPeriod into digitBuf, masked by digitMask. That buffer is shared with the attached Board.
 * After maxCount + 1 ticks it ends a frame, clears digitBuf and, when multiplexed, drops all
 * segments.
 */
package hal8999.m80.crtc;

import hal8999.core.Board;
import hal8999.core.Device;
import hal8999.m80.Machine;

import java.util.Arrays;

/**
 *  7 セグメント LED 表示器をエミュレートします。
 */
public final class SegmentDisplay extends Device implements Board {
  /**
   * Indexed by the low four bits passed to setSegmentCode.
   */
  private static final int[] SEGMENT_CODES = {
    0x3F, 0x06, 0x5B, 0x4F,
    0x66, 0x6D, 0x7D, 0x07,
    0x7F, 0x67, 0x77, 0x7C,
    0x39, 0x5E, 0x79, 0x71,
  };

  private Board output;
  private int segmentMask;
  private int lastLatch;
  private int[] segments;
  private boolean multiplexed;
  private int[] shownSegments;
  private int pos;
  private int tickAccum;
  private int tickPeriod;
  private boolean attached;
  private int maxCount;
  private int count;
  private int roundIndex;
  private int[] digitMask;
  private int[] digitBuf;
  private int digitCount;

  public SegmentDisplay(Machine machine) {
    super();

    this.digitCount = machine.fiveDigitDisplay ? 5 : 6;
    this.shownSegments = new int[digitCount];
    this.digitMask = new int[digitCount];
    this.digitBuf = new int[digitCount];

    // Five-digit mode preloads fixed patterns into digits 0-4; both modes scan one digit every
    // 0x14000 cycles.
    if (machine.fiveDigitDisplay) {
      this.segments = new int[digitCount];

      shownSegments[0] = SEGMENT_CODES[0x8];
      shownSegments[1] = SEGMENT_CODES[0x9];
      shownSegments[2] = SEGMENT_CODES[0x2];
      shownSegments[3] = SEGMENT_CODES[0x1];
      shownSegments[4] = SEGMENT_CODES[0xF];
      this.tickPeriod = 0x14000;
    } else if (machine.multiplexedDisplay) {
      this.segments = new int[digitCount];
      this.multiplexed = true;
      this.tickPeriod = 0x14000;
    }

    // 0xFF lets all eight segment bits through until setDigitMask changes it.
    Arrays.fill(digitMask, 0xFF);

    this.tickAccum = 0;
  }

  public final void reset() {
    Arrays.fill(this.digitBuf, 0);

    this.output.endFrame(0);
  }

  public final void exit() {
    if (output == null) {
      return;
    }

    output.exit();

    output = null;
  }

  /**
   * Attaching the first or a different board shares digitBuf and sets maxCount to 31, so a frame
   * spans 32 ticks; a new board, or the same one with clear set, is cleared.
   */
  public final void attachOutput(Board board, boolean clear) {
    if (!attached) {
      board.attachBuffer(digitBuf);

      maxCount = (1 << 5) - 1;

      this.output = board;

      this.attached = true;
    } else if (board != this.output) {
      board.attachBuffer(digitBuf);

      maxCount = (1 << 5) - 1;

      board.clear();

      this.output = board;
    } else if (clear) {
      board.clear();
    }
  }

  public final void setSegmentCode(int mask) {
    segmentMask = SEGMENT_CODES[mask & 0xF];
  }

  /*
    ビット 7..3 が 0 の桁にはセグメントを取り込み、
    1 に変わった桁には取り込んだセグメントを表示します。
  */
  public final void writeLatch(int d) {
    // Bits 7-3 control digits 0-4, and edges are found against lastLatch. A clear bit loads
    // segmentMask; a bit that just rose shows the loaded pattern. For example, lastLatch 0x00 and d
    // 0x80 shows digit 0 and loads digits 1-4.
    int changed = lastLatch ^ d;

    if ((d & 0x80) == 0x00) {
      segments[0] = segmentMask;
    } else if ((changed & 0x80) != 0x00) {
      shownSegments[0] = segments[0];
    }

    if ((d & 0x40) == 0x00) {
      segments[1] = segmentMask;
    } else if ((changed & 0x40) != 0x00) {
      shownSegments[1] = segments[1];
    }

    if ((d & 0x20) == 0x00) {
      segments[2] = segmentMask;
    } else if ((changed & 0x20) != 0x00) {
      shownSegments[2] = segments[2];
    }

    if ((d & 0x10) == 0x00) {
      segments[3] = segmentMask;
    } else if ((changed & 0x10) != 0x00) {
      shownSegments[3] = segments[3];
    }

    if ((d & 0x08) == 0x00) {
      segments[4] = segmentMask;
    } else if ((changed & 0x08) != 0x00) {
      shownSegments[4] = segments[4];
    }

    this.lastLatch = d;
  }

  /**
   * Complements all 32 bits of the raw value, not only the segment bits.
   */
  public final void setInvertedSegmentCode(int maskn) {
    segmentMask = ~maskn;
  }

  /**
   * Also stores d as lastLatch, so the next writeLatch compares its edges against these columns.
   */
  public final void setColumns(int d) {
    this.lastLatch = d;

    // Bit 0 maps to digit 5 and bit 5 to digit 0. A set bit ORs segmentMask into a digit, but only
    // while that digit's digitBuf entry is still 0 this frame.
    for (int i = 0; i < 6; i++) {
      int index = 5 - i;

      if (digitBuf[index] == 0) {
        shownSegments[index] = segments[index] |= ((d & 0x01) == 0x01 ? segmentMask : 0);
      }

      d >>>= 1;
    }
  }

  public final int step(int clocks) {
    // tickAccum counts down; adding tickPeriod on expiry carries leftover cycles into the next
    // period.
    if ((this.tickAccum -= clocks) > 0) {
      return (clocks);
    }

    this.tickAccum += this.tickPeriod;

    // OR keeps every segment lit at any scan within the frame.
    digitBuf[pos] |= (shownSegments[pos] & digitMask[pos]);

    this.pos = (this.pos + 1) % digitCount;

    if (count == maxCount) {
      output.endFrame(roundIndex);

      if (multiplexed) {
        Arrays.fill(segments, 0);
        Arrays.fill(shownSegments, 0);
      }

      Arrays.fill(digitBuf, 0);

      this.count = 0;

      // The frame index passed to endFrame cycles through 0 up to digitCount - 1.
      this.roundIndex = (roundIndex + 1) % digitCount;
    } else {
      this.count++;
    }

    return (clocks);
  }

  /**
   * Replaces the accumulated digitBuf with the current masked segments, then refreshes the output.
   */
  public final void redraw() {
    for (int i = 0; i < digitCount; i++) {
      digitBuf[i] = (shownSegments[i] & digitMask[i]);
    }

    output.refresh();
  }

  /**
   * The low five bits count units of 4096 cycles; 0x14 gives 0x14000.
   */
  public final void setTickPeriod(int d) {
    this.tickPeriod = (d & 0x1F) << 12;
  }

  public final void setDigitMask(int d) {
    Arrays.fill(digitMask, d);
  }

  public final void setSegment(int digit, int pattern) {
    if (digit > 5) {
      return;
    }

    // digit 0 addresses entry 5; the low eight bits are inverted, and values above 5 are
    // ignored.
    shownSegments[5 - digit] = (pattern ^ 0xFF);
  }
}
