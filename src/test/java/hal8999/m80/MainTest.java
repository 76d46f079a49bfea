/*
 * Tests the start's joins: the shipped settings, character ROM and palette drawing a RAM image's
 * text into the screen board, the screen saved and loaded back through the CRT controller, and a
 * missing setting reported by its key.
 */
package hal8999.m80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
  @TempDir
  Path dir;

  @Test
  void drawsImageTextWithShippedDataAndKeepsScreenState() throws IOException {
    byte[] image = new byte[0x5E00];

    image[0x5C00] = 0x01;

    Path path = this.dir.resolve("text.ram");

    Files.write(path, image);

    Main main = new Main(new File("data/machine.properties"), path.toFile());

    main.feed(8400);

    byte[] font = Files.readAllBytes(Path.of("data/font.rom"));
    int[] buffer = main.screen.buffer;

    for (int y = 0; y < 12; y++) {
      for (int x = 0; x < 8; x++) {
        int lit = font[12 + y] & (0x80 >> x);

        assertEquals(lit != 0 ? 0xFF00FF00 : 0xFF007F00, buffer[y * 256 + x]);
      }
    }

    File state = this.dir.resolve("screen.bin").toFile();
    int first = buffer[0];

    main.crt.saveState(state);
    main.crt.loadState(state, 256, 0xFF);

    assertEquals(first ^ 0xFF, buffer[0]);
    assertEquals(0xFF007F00, buffer[256]);
  }

  @Test
  void missingSettingIsNamed() throws IOException {
    Path path = this.dir.resolve("machine.properties");

    Files.writeString(path, "cpuClock = 2000000\n");

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> Machine.load(path.toFile()));

    assertTrue(e.getMessage().contains("blink"));
  }
}
