/*
 * The machine's settings and its 64 KiB of memory. load() reads the settings from a properties
 * file; a setting that is missing or does not parse stops it with an exception naming the key.
 */
package hal8999.m80;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public final class Machine {
  /**
   * CPU clock in Hz; devices count cycles as this times 64.
   */
  public int cpuClock;
  public boolean blink;
  /**
   * Slot 11 is the character ROM file and its offset.
   */
  public String[] romPaths = new String[12];
  public long[] romOffsets = new long[12];
  public File[] paletteFiles = new File[1];
  public boolean fiveDigitDisplay;
  public boolean multiplexedDisplay;
  public int[] rates = new int[2];
  /**
   * [0][0][1] is the first value of port register 1.
   */
  public int[][][] portSettings = new int[1][1][2];
  /**
   * The CRT mode byte the start applies.
   */
  public int crtMode;
  public final int[] memory = new int[0x10000];

  public static Machine load(File file) throws IOException {
    Properties settings = new Properties();

    try (Reader in = new FileReader(file)) {
      settings.load(in);
    }

    Machine machine = new Machine();

    machine.cpuClock = (int) number(settings, "cpuClock");
    machine.blink = flag(settings, "blink");
    machine.romPaths[11] = value(settings, "romPath.11");
    machine.romOffsets[11] = number(settings, "romOffset.11");
    machine.paletteFiles[0] = new File(value(settings, "paletteFile.0"));
    machine.fiveDigitDisplay = flag(settings, "fiveDigitDisplay");
    machine.multiplexedDisplay = flag(settings, "multiplexedDisplay");
    machine.rates[1] = (int) number(settings, "rate.1");
    machine.portSettings[0][0][1] = (int) number(settings, "portSetting.0.0.1");
    machine.crtMode = (int) number(settings, "crtMode");

    return (machine);
  }

  private static String value(Properties settings, String key) {
    String value = settings.getProperty(key);

    if (value == null) {
      throw new IllegalArgumentException("setting " + key + " is missing");
    }

    return (value.trim());
  }

  private static long number(Properties settings, String key) {
    String value = value(settings, key);

    try {
      return (Long.decode(value));
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("setting " + key + " is not a number: " + value);
    }
  }

  private static boolean flag(Properties settings, String key) {
    String value = value(settings, key);

    if (!value.equals("true") && !value.equals("false")) {
      throw new IllegalArgumentException("setting " + key + " is not true or false: " + value);
    }

    return (value.equals("true"));
  }
}
