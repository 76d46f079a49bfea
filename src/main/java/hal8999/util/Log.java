/*
 * Prints notices, warnings and errors, each with the tag of its source, on standard error.
 */
package hal8999.util;

public final class Log {
  private Log() {
  }

  public static void info(String tag, String text) {
    print("INFO", tag, text);
  }

  public static void warn(String tag, Throwable t) {
    print("WARN", tag, String.valueOf(t));
  }

  public static void error(String tag, Throwable t) {
    print("ERROR", tag, String.valueOf(t));
  }

  private static void print(String level, String tag, String text) {
    System.err.println(level + " " + tag + ": " + text);
  }
}
