/*
 * The base of a chip that draws through colour tables. loadPalette reads a palette file, a text
 * file with one line per table: its name followed by the colours of slots 0, 1, ... as ARGB hex
 * values. Table 0 of a name is the line headed by the name itself, table m the line headed by
 * name:m.
 */
package hal8999.core;

import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public abstract class VideoChip extends Device {
  protected abstract void setTableEntry(int m, int slot, int value);

  /**
   * Fills table mode from the file's line for it, each slot the line lacks taking its default.
   * Table 0 takes the defaults where the file is missing, unreadable or has no line for it; any
   * other table is then left unset. Returns the file read, or null when none was.
   */
  protected final File loadPalette(String name, int mode, File path, int[] defaults) {
    String section = mode == 0 ? name : name + ":" + mode;
    int[] colors = null;
    File read = null;

    try (BufferedReader in = new BufferedReader(new FileReader(path))) {
      String line;

      while ((line = in.readLine()) != null) {
        String[] words = line.trim().split("\\s+");

        if (words[0].equals(section)) {
          colors = new int[words.length - 1];

          for (int i = 0; i < colors.length; i++) {
            colors[i] = Integer.parseUnsignedInt(words[i + 1], 16);
          }
        }
      }

      read = path;

      Log.info("PALETTE", path.getPath());
    } catch (IOException | NumberFormatException e) {
      Log.error("PALETTE", e);

      colors = null;
    }

    if (colors == null && mode != 0) {
      return (read);
    }

    for (int slot = 0; slot < defaults.length; slot++) {
      setTableEntry(mode, slot, colors != null && slot < colors.length ? colors[slot] : defaults[slot]);
    }

    return (read);
  }
}
