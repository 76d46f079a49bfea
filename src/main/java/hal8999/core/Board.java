/*
 * The output side of a chip: it receives the buffer the chip draws into and is told when spans,
 * lines and frames are ready. Every method does nothing by default, so a board implements only
 * what it shows.
 */
package hal8999.core;

import java.io.File;

public interface Board {
  default void attachBuffer(int[] buffer) {
  }

  default void attachBuffer(int[] buffer, int line) {
  }

  /**
   * Hands over a buffer that an earlier board already drew into; fresh is false then.
   */
  default void attachBuffer(int[] buffer, int line, boolean fresh) {
    attachBuffer(buffer, line);
  }

  default void setLine(int line) {
  }

  default void beginFrame() {
  }

  default void drawSpan(int x, int y) {
  }

  default void endFrame(int line) {
  }

  default void clear() {
  }

  default void refresh() {
  }

  default void saveState(File outf) {
  }

  default void loadState(File inf, int length, int xor) {
  }

  default void exit() {
  }
}
