/*
 * Tests the CRT controller: text and block cells drawn from memory in their colours, unchanged
 * spans left alone, CPU access by mode bit 4, and the colour table from the palette file.
 */
package hal8999.m80.crtc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.core.Board;
import hal8999.m80.Machine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test sets up a Machine whose character ROM is a generated file and whose palette file does
 * not exist, so the default colours apply. start builds a controller in a given mode and attaches
 * the recording Screen. frame steps 256 cycles at a time until one more frame end is counted. row
 * and pixels compare 8 buffer pixels against a byte's bits.
 */
class CrtControllerTest {
  @TempDir
  Path dir;

  private Machine machine;
  /**
   * Shared by every controller a test starts, so its counts keep adding up across frames.
   */
  private final Screen screen = new Screen();

  /**
   * Keeps the buffer and counts the spans and frames drawn.
   */
  private static final class Screen implements Board {
    int[] buffer;
    int spans;
    int frames;

    @Override
    public void attachBuffer(int[] buffer, int line) {
      this.buffer = buffer;
    }

    @Override
    public void drawSpan(int x, int y) {
      this.spans++;
    }

    @Override
    public void endFrame(int line) {
      this.frames++;
    }
  }

  @BeforeEach
  void setUp() throws IOException {
    // Byte i holds i mod 256, so the bits the tests expect for a glyph row equal that row's ROM
    // offset; character 5, row 0 is offset 60.
    byte[] rom = new byte[0x600];

    for (int i = 0; i < rom.length; i++) {
      rom[i] = (byte) i;
    }

    Path path = this.dir.resolve("font.rom");

    Files.write(path, rom);

    this.machine = new Machine();
    this.machine.cpuClock = 2000000;
    this.machine.romPaths[11] = path.toString();
    this.machine.paletteFiles[0] = this.dir.resolve("missing.txt").toFile();
  }

  private CrtController start(int mode) {
    CrtController crt = new CrtController(this.machine, this.machine.memory);

    crt.setMode(mode);
    crt.attachOutput(this.screen);

    return (crt);
  }

  private void frame(CrtController crt) {
    int frames = this.screen.frames;

    // The cap of 100000 steps (25.6 million cycles) stops a frame that never ends from looping
    // forever; the assertion below then fails.
    for (int i = 0; i < 100000 && this.screen.frames == frames; i++) {
      crt.step(256);
    }

    assertEquals(frames + 1, this.screen.frames);
  }

  private int[] row(int y, int from) {
    int[] pixels = new int[8];

    System.arraycopy(this.screen.buffer, y * 256 + from, pixels, 0, 8);

    return (pixels);
  }

  /**
   * Bit 7 becomes the leftmost pixel.
   */
  private static int[] pixels(int bits, int fg, int bg) {
    int[] pixels = new int[8];

    for (int x = 0; x < 8; x++) {
      pixels[x] = (bits & (0x80 >> x)) != 0 ? fg : bg;
    }

    return (pixels);
  }

  @Test
  void drawsTextAndBlockCellsOnceWithBit4Set() {
    this.machine.memory[0x5C00] = 0x05;
    this.machine.memory[0x5C01] = 0x80 | 0x30 | 0x09;
    this.machine.memory[0x5C20] = 0x02;

    CrtController crt = start(0x10);

    frame(crt);

    int[] buffer = this.screen.buffer;

    assertEquals(0, crt.getFrameCount());
    assertArrayEquals(pixels(5 * 12, 0xFF00FF00, 0xFF007F00), row(0, 0));
    assertArrayEquals(pixels(5 * 12 + 7, 0xFF00FF00, 0xFF007F00), row(7, 0));
    assertArrayEquals(pixels(2 * 12 + 1, 0xFF00FF00, 0xFF007F00), row(13, 0));
    assertArrayEquals(pixels(0xF0, 0xFFFF0000, 0xFF000000), row(0, 8));
    assertArrayEquals(pixels(0x0F, 0xFFFF0000, 0xFF000000), row(6, 8));
    // 192 lines of 32 spans each: every span drawn exactly once.
    assertEquals(192 * 32, this.screen.spans);

    frame(crt);

    // Memory is unchanged, so the second frame draws no spans. Pixel 2 keeps its lit colour, since
    // bit 0x20 of 60 is set.
    assertEquals(192 * 32, this.screen.spans);
    assertEquals(0xFF00FF00, buffer[2]);
  }

  @Test
  void cpuReachesMemoryOnlyWithBit4Clear() {
    CrtController crt = start(0x00);

    crt.write(0x5E00, 0x41);

    assertEquals(0x41, this.machine.memory[0x5C00]);
    assertEquals(0x41, crt.read(0x5C00));

    crt.setMode(0x10);
    crt.write(0x5C00, 0x22);

    assertEquals(0x41, this.machine.memory[0x5C00]);
    // With bit 4 set, writes never reach memory, and both read and peek give 0.
    assertEquals(0, crt.read(0x5C00));
    assertEquals(0, crt.peek(0x5C00));
  }

  @Test
  void paletteFileReplacesDefaults() throws IOException {
    CrtController crt = start(0x10);

    assertEquals(0xFF000000, crt.getScanStart(true));
    assertEquals(0xFF404040, crt.getScanStart(false));

    File palette = this.dir.resolve("palette.txt").toFile();

    // The OTHER line is skipped. The CRT line sets slots 0-7 to 0 and slot 8 to 0xFF123456, and
    // the remaining slots take their defaults.
    Files.writeString(palette.toPath(), "OTHER 1\nCRT 0 0 0 0 0 0 0 0 FF123456\n");

    assertEquals(palette, crt.selectPalette(0, palette));
    assertEquals(0xFF123456, crt.getScanStart(true));
    assertEquals(0xFF404040, crt.getScanStart(false));
    // The file has no CRT:1 line, so table 1 is left unset, yet the file is still returned as
    // read.
    assertEquals(palette, crt.selectPalette(1, palette));
    assertEquals(0xFF123456, crt.getScanStart(true));

    this.machine.memory[0x5C00] = 0x80 | 0x0F;

    frame(crt);

    // All default colours are opaque, so a 0 here can only come from the file's zeroed slots.
    assertEquals(0, this.screen.buffer[0]);

    // "zz" does not parse as hex, so the call returns null and table 0 falls back to its defaults.
    Files.writeString(palette.toPath(), "CRT zz\n");

    assertEquals(null, crt.selectPalette(0, palette));
    assertEquals(0xFF000000, crt.getScanStart(true));
  }
}
