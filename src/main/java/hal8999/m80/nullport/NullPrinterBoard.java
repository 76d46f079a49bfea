/*
 * Stands in for an absent printer port board; only the byte-argument constructor logs a notice,
 * and describe() reports the port as not connected.
 */
package hal8999.m80.nullport;

import hal8999.core.Board;
import hal8999.m80.io.PortBoard;
import hal8999.util.Log;

/**
 *  実装を省略するプリンタポートボードです。
 */
public final class NullPrinterBoard implements Board, PortBoard {
  /**
   *  そのようなボードはない。
   */
  NullPrinterBoard() {
    super();
  }

  public NullPrinterBoard(byte dummy) {
    super();

    Log.info("PRN", "== PRINTER ==");
  }

  public final String describe() {
    return "PRN : == NC ==";
  }
}
