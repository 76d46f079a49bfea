/*
 * A board plugged into a port. The defaults answer as a board with nothing connected: no data,
 * no status and no lines.
 */
package hal8999.m80.io;

public interface PortBoard {
  default void setActive(boolean active) {
  }

  /**
   * Returns the data in the high byte and the status in the low byte.
   */
  default int readData() {
    return (0);
  }

  default void selectLine(int line) {
  }

  /**
   * Returns the mask that a line read gives for a value written to register 1.
   */
  default int mapValue(int d) {
    return (0);
  }

  String describe();
}
