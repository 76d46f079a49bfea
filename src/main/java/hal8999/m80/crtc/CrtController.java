/*
 * Emulates a text CRT controller that builds one 256-pixel scan line at a time from character
 * memory into a screen buffer shared with an attached output Board. The constructor derives
 * per-line cycle deadlines from the CPU clock, maps elapsed cycles to character columns, loads a
 * character ROM from file and builds 2x2 block glyphs. step() is fed CPU cycles: it fetches 32
 * cells per line as the beam advances and patches cells touched by counted CPU accesses. It then
 * expands the line through the active colour table, redrawing only 8-pixel spans whose packed
 * value changed since the cache was last cleared. After 192 lines it ends the frame and waits out
 * the remaining line periods.
 */
package hal8999.m80.crtc;

import hal8999.core.Board;
import hal8999.core.VideoChip;
import hal8999.m80.Machine;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 *  MY BASIC 4000 のテキスト画面 CRTC をエミュレートします。
 */
public final class CrtController extends VideoChip {
  /**
   * Only the first name is ever passed to loadPalette.
   */
  private static String[] PALETTE_NAMES = {
    "CRT",
    "CRT:1",
    "CRT:2",
  };

  private static final int[] PALETTE = {
    0xFF00FF00,
    0xFFFFFF00,
    0xFF0000FF,
    0xFFFF0000,
    0xFFFFFFA5,
    0xFF00FFFF,
    0xFFFF00FF,
    0xFFFFA500,
    0xFF000000,
    0xFF007F00,
    0xFF7F5200,
    0xFF404040,
  };

  /**
   * Entry i equals (i << 12) | 0x0800, so bits 6-4 of a block cell pick foreground index i while
   * the background index is always 8.
   */
  private static final int[] ATTR_COLORS = {
    0x000800,
    0x001800,
    0x002800,
    0x003800,
    0x004800,
    0x005800,
    0x006800,
    0x007800,
  };

  private Board output;
  private int resetAddr;
  private int[] memory;
  private int[] charRom;
  private int[] glyphRom;
  private int[][] modeTables;
  private int[] activeTable;
  private int topLine;
  private int bottomLine;
  private int attrMask;
  private int invertMask;
  private boolean attached;
  private int frameCount;
  private int cycleAccum;
  private int nextTick;
  private int rowIndex;
  private int charRow;
  private int addrPointer;
  private boolean displayOn;
  private int pixelDelay;
  private int blinkPhase;
  private int lastData;
  private int pixelCount;
  private int[] pixelBuf;
  private int scrollStep;
  private int[] screenBuf;
  /**
   * One packed value per 8-pixel span, 32 per line over 192 lines; -1 forces that span to be
   * redrawn.
   */
  private int[] cacheKeys;
  private final int topOffset;
  /**
   * Cycle offset from frame start at which each line is due; entry 262 holds the whole frame
   * length.
   */
  private final int[] rowTiming;
  /**
   * Cycles in the 36 microsecond visible part of one line.
   */
  private final int lineWidth;
  /**
   * Indexed by cycles elapsed since a line became due: pixelMap gives how many cells should be
   * fetched, and columnMap gives the cell a CPU access at that cycle lands on.
   */
  private final int[] pixelMap;
  private final int[] columnMap;

  public CrtController(Machine machine, int[] memory) {
    super();

    this.addrPointer = 0x5C00;
    this.pixelCount = 32;
    this.pixelBuf = new int[pixelCount];

    this.rowTiming = new int[263];

    float clocks = machine.cpuClock << 6; // マイコンクロック x 64
    /*
      1 水平走査 (15.75kHz) あたりのクロック数。
     */
    float lineClocks = clocks / 15750.0F;

    for (int i = 0; i < 262; i++) {
      rowTiming[i] = (int) (lineClocks * i + .5);
    }

    /*
      次のフレームまで -- CPU サイクルで待たされる時間。
     */
    this.topOffset = rowTiming[262] = (int) (lineClocks * 524.0F * .5 + .5);

    /*
      水平帰線消去期間を差し引いた水平走査時間 (36us) を求めます。
     */
    float visibleClocks = clocks * 36.0F / 1E06F;

    // The 32 cell columns are spread over this many cycles.
    this.lineWidth = (int) visibleClocks;

    this.pixelMap = new int[lineWidth + 5120];
    this.columnMap = new int[pixelMap.length];

    for (int i = 0; i < pixelMap.length; i++) {
      /*
        経過クロックから、表示済みの文字カラム位置を求めます。
       */
      int vcol = ((i << 5) / lineWidth) - 1;

      // i * 32 / lineWidth - 1 is the column shown; with lineWidth 640, i = 40 gives 1 and i below
      // 20 gives -1. pixelMap caps at 32, and -1 means no cell is fetched yet.
      pixelMap[i] = vcol <= 32 ? vcol : 32;
      // The -1 slot becomes 32, which never falls below pixelCount, so patching skips it.
      columnMap[i] = vcol != -1 ? vcol : 32;
    }

    /*
      ブランク画素は戻さずに、すぐ次のカラムに移らせます。
     */
    int col = 31;
    // Scanning backwards, each column keeps only its 128 highest cycle slots; earlier slots for
    // that column are redirected to 32 and ignored when patching.
    int count = 0;

    for (int i = columnMap.length - 1; i >= 0; i--) {
      int vcol;

      if ((vcol = columnMap[i]) != -1) {
        if (vcol != col) {
          col = vcol;
          count = 1;
        } else {
          if (++count > 128) {
            /*
              非表示の画素は全部、次のスキャンラインへ送ります。
             */
            columnMap[i] = 32;
          }
        }
      }
    }

    this.memory = memory;
    this.modeTables = new int[2][];
    this.modeTables[0] = new int[3 << 2];
    // 192 lines times 32 spans, matching one key per span.
    this.cacheKeys = new int[0x0100 * 24];

    // With blinkPhase 1, each CPU access during a line fetch is counted in pixelDelay; with 0,
    // accesses are ignored.
    this.blinkPhase = machine.blink ? 1 : 0;

    /*
      アルファニューメリック文字セットを構築します。
    */

    this.charRom = new int[0x0600];

    String path = machine.romPaths[11];
    long offset = machine.romOffsets[11];
    String tag = "FONT";
    boolean loaded = true;
    BufferedInputStream in = null;

    try {
      in = new BufferedInputStream(new FileInputStream(path));

      // Skips offset bytes one by one; past end of file read() returns -1, which the mask stores
      // as 0xFF.
      for (long skip = 0L; skip < offset; skip++) {
        in.read();
      }

      for (int i = 0; i < charRom.length; i++) {
        charRom[i] = in.read() & 0xFF;
      }
    } catch(IOException e) {
      Log.error("CRTC[" + tag + "]", e);

      loaded = false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch(IOException e) {
          Log.warn("CRTC[" + tag + "]", e);
        }
      }
    }

    // The path is logged only when loading succeeded.
    if (loaded) {
      Log.info("CRTC[" + tag + "]", path);
    }

    /*
      後半には反転した文字パターンを置きます。
    */
    for (int i = 0; i < 0x0300; i++) {
      // 0x300 bytes hold 64 characters of 12 rows each, so the upper half stores each character's
      // inverse.
      charRom[i + 0x0300] = charRom[i] ^ 0xFF;
    }

    this.glyphRom = new int[0x10 * 12];

    // Each of 16 glyphs has 12 rows: rows 0-5 take bits 3 and 2 as left and right halves, rows
    // 6-11 take bits 1 and 0; for example, i = 0x9 gives 0xF0 on top and 0x0F below.
    for (int i = 0; i < 0x10; i++) {
      int base = i * 12;

      glyphRom[base + 0] =
      glyphRom[base + 1] =
      glyphRom[base + 2] =
      glyphRom[base + 3] =
      glyphRom[base + 4] =
      glyphRom[base + 5] = ((i & 0x08) != 0 ? 0xF0 : 0x00) | ((i & 0x04) != 0 ? 0x0F : 0x00);
      glyphRom[base + 6] =
      glyphRom[base + 7] =
      glyphRom[base + 8] =
      glyphRom[base + 9] =
      glyphRom[base + 10] =
      glyphRom[base + 11] = ((i & 0x02) != 0 ? 0xF0 : 0x00) | ((i & 0x01) != 0 ? 0x0F : 0x00);
    }

    // Loading colour table 0 sets the active table and scan limits before the first refresh.
    this.selectPalette(0, machine.paletteFiles[0]);

    this.refresh();
  }

  /**
   * Re-sends the top line to the output and clears the cache, so every span is redrawn on the next
   * frame.
   */
  public final void refresh() {
    if (this.attached) {
      this.output.setLine(this.topLine);
    }

    this.clearCache();
  }

  public final void exit() {
    if (this.output == null) {
      return;
    }

    this.output.exit();

    this.output = null;
  }

  /**
   * The first board gets a new 192x256 buffer; a later, different board shares that same buffer.
   * Clearing the cache forces a full repaint onto it.
   */
  public final void attachOutput(Board board) {
    if (!this.attached) {
      this.screenBuf = new int[192 * 256];

      board.attachBuffer(this.screenBuf, this.topLine);

      this.output = board;

      this.attached = true;
    } else if (board != this.output) {
      board.attachBuffer(this.screenBuf, this.topLine, false);

      this.output = board;
    }

    this.clearCache();
  }

  private void clearCache() {
    Arrays.fill(this.cacheKeys, -1);
  }

  /**
   * Bit 4 is displayOn. Bit 5 chooses attribute 0x0900 or 0x7A00 for text cells, giving foreground
   * index 0 or 7 and background 9 or 10. Bit 6 inverts the eight pixel bits.
   */
  public final void setMode(int d) {
    this.displayOn = (d & 0x10) == 0x10;
    this.attrMask = (d & 0x20) == 0x00 ? 0x0900 : 0x7A00;
    this.invertMask = (d & 0x40) == 0x00 ? 0x0000 : 0x00FF;
  }

  public final int getFrameCount() {
    return (this.frameCount);
  }

  /**
   * Address bit 9 is masked off, so 0x5E00 reads 0x5C00. While a line is still being fetched, each
   * access adds blinkPhase to pixelDelay and its data is kept for patching in step().
   */
  public final int read(int address) {
    int data;

    if (this.displayOn) {
      data = 0;
    } else {
      if (this.pixelCount < 32) {
        this.pixelDelay += this.blinkPhase;
      }

      data = this.memory[address & 0xFDFF];

      this.lastData = data;
    }

    return (data);
  }

  /**
   * Like read, but leaves pixelDelay and lastData untouched.
   */
  public final int peek(int address) {
    int data;

    if (this.displayOn) {
      data = 0;
    } else {
      data = this.memory[address & 0xFDFF];
    }

    return (data);
  }

  public final void write(int address, int data) {
    if (this.displayOn) {
      return;
    }

    if (pixelCount < 32) {
      this.pixelDelay += this.blinkPhase;
    }

    this.memory[address & 0xFDFF] = data;

    this.lastData = data;
  }

  /**
   * Always returns clocks unchanged; work happens only once cycleAccum reaches the next line's
   * deadline.
   */
  public final int step(int clocks) {
    this.cycleAccum += clocks;

    if (this.cycleAccum < this.nextTick) {
      return (clocks);
    }

    if (this.rowIndex < 192) {
      // frameCount reads 0x80 during visible lines and 0 after the frame ends.
      if (this.frameCount == 0) {
        this.frameCount = 0x0080;
      }

      if (this.pixelCount == 32) {
        this.pixelCount = 0;
      }

      // Cycles since the line became due index pixelMap, giving how many of the 32 cells should
      // have been fetched by now.
      int elapsed = this.cycleAccum - this.nextTick;
      int cellsDue = pixelMap[elapsed];

      while (this.pixelCount < cellsDue) {
        int vblock = memory[this.addrPointer++];

        // Packed cell layout: bits 15-12 foreground index, 11-8 background index, 7-0 pixels. With
        // displayOn, bit 7 clear draws text row charRow from the low six bits, bit 7 set draws a
        // block glyph, and otherwise cells are 0.
        if (this.displayOn) {
          if ((vblock & 0x80) == 0x00) {
            pixelBuf[this.pixelCount++] = charRom[((vblock & 0x3F) * 12) + this.charRow] ^ this.invertMask | this.attrMask;
          } else {
            /*
              0xF000 : 前景色
              0x0F00 : 背景色
            */
            pixelBuf[this.pixelCount++] = glyphRom[((vblock & 0xF) * 12) + this.charRow] | ATTR_COLORS[(vblock & 0x70) >>> 4];
          }
        } else {
          pixelBuf[this.pixelCount++] = 0;
        }
      }

      // Cycle offset at which this step began; each counted access advances it by scrollStep along
      // columnMap.
      int accessCycle = elapsed - clocks;

      // Every counted access overwrites an already fetched cell at its mapped column with the last
      // data's pattern, or with 0; the loop leaves pixelDelay at 0.
      if (this.pixelDelay > 0) {
        if (this.displayOn) {
          int imask;

          if ((lastData & 0x80) == 0x00) {
            imask = charRom[((lastData & 0x3F) * 12) + this.charRow] ^ this.invertMask | this.attrMask;

            do {
              int vcol;

              if ((vcol = columnMap[accessCycle]) < this.pixelCount) {
                pixelBuf[vcol] = imask;
              }

              accessCycle += scrollStep;
            } while (--this.pixelDelay > 0);
          } else {
            imask = glyphRom[((lastData & 0xF) * 12) + this.charRow] | ATTR_COLORS[(lastData & 0x70) >>> 4];

            do {
              int vcol;

              if ((vcol = columnMap[accessCycle]) < this.pixelCount) {
                pixelBuf[vcol] = imask;
              }

              accessCycle += scrollStep;
            } while (--this.pixelDelay > 0);
          }
        } else {
          do {
            int vcol;

            if ((vcol = columnMap[accessCycle]) < this.pixelCount) {
              pixelBuf[vcol] = 0x0000;
            }

            accessCycle += scrollStep;
          } while (--this.pixelDelay > 0);
        }
      }

      // A line is emitted only after all 32 cells are fetched; pixelCount stays 32 until the next
      // due line resets it.
      if (this.pixelCount < 32) {
        return (clocks);
      }

      if (this.rowIndex == 0) {
        this.output.beginFrame();
      }

      int y = this.rowIndex;
      int slot = y << 8;
      int jc = slot >>> 3;

      for (int x = 0; x < 32; x++) {
        int vcolor = pixelBuf[x];

        // Spans matching their cached value are skipped; others are expanded to 8 pixels, most
        // significant bit first, and drawn.
        if (vcolor != cacheKeys[jc]) {
          int fcolor = activeTable[vcolor >>> 12];
          int bcolor = activeTable[vcolor >>> 8 & 0xF];

          screenBuf[slot + 0] = (vcolor & 0x80) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 1] = (vcolor & 0x40) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 2] = (vcolor & 0x20) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 3] = (vcolor & 0x10) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 4] = (vcolor & 0x08) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 5] = (vcolor & 0x04) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 6] = (vcolor & 0x02) == 0x00 ? bcolor : fcolor;
          screenBuf[slot + 7] = (vcolor & 0x01) == 0x00 ? bcolor : fcolor;

          output.drawSpan(x << 3, y);

          cacheKeys[jc] = vcolor;
        }

        jc++;
        slot += 8;
      }

      this.nextTick = rowTiming[++this.rowIndex];
      this.charRow = rowIndex % 12;
      this.addrPointer = 0x5C00 | (rowIndex / 12) << 5;

      return (clocks);
    }

    this.output.endFrame(this.resetAddr);

    this.frameCount = 0x0000;

    this.nextTick = 0;
    this.rowIndex = 0;
    this.cycleAccum -= this.topOffset;

    this.charRow = 0;
    this.addrPointer = 0x5C00;

    return (clocks);
  }

  /**
   * mode must be 0 or 1; an unset table 1 falls back to table 0. Entries 8 and 11 become the top
   * and bottom scan lines, and the top line is also passed to endFrame.
   */
  public final File selectPalette(int mode, File path) {
    File palette = loadPalette(PALETTE_NAMES[0], mode, path, PALETTE);

    this.activeTable = modeTables[mode] == null ? modeTables[0] : modeTables[mode];

    topLine = activeTable[8];
    bottomLine = activeTable[11];

    this.resetAddr = topLine;

    this.clearCache();

    return (palette);
  }

  protected final void setTableEntry(int m, int slot, int value) {
    this.modeTables[m][slot] = value;
  }

  public final int getScanStart(boolean top) {
    return (top ? topLine : bottomLine);
  }

  /**
   * Returns true when CPU accesses are counted again.
   */
  public final boolean toggleBlink() {
    blinkPhase ^= 1;

    return (blinkPhase == 1);
  }

  /**
   * A negative shift multiplies 320 and a positive one divides it; -1 gives 640, 2 gives 80.
   */
  public final void setScrollShift(int shift) {
    if (shift < 0) {
      scrollStep = 320 << -shift;
    } else {
      scrollStep = 320 >>> shift;
    }
  }

  /**
   * Does nothing until an output is attached; the same holds for loadState.
   */
  public final void saveState(File outf) {
    if (!this.attached) {
      return;
    }

    this.output.saveState(outf);
  }

  public final void loadState(File inf, int length, int xor) {
    if (!this.attached) {
      return;
    }

    this.output.loadState(inf, length, xor);
  }

  public final String getModelName() {
    return ("MY BASIC 4000");
  }
}
