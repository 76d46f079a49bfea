/*
 * Stands in for an absent PPI port board; only the byte-argument constructor logs a notice, and
 * describe() reports the port as not connected.
 */
package hal8999.m80.nullport;

import hal8999.core.Board;
import hal8999.m80.io.PortBoard;
import hal8999.util.Log;

/**
 *  実装を省略する PPI ポートボードです。
 */
public final class NullPpiBoard implements Board, PortBoard {
  /**
   *  そのようなボードはない。
   */
  NullPpiBoard() {
    super();
  }

  public NullPpiBoard(byte dummy) {
    super();

    Log.info("PPI", "== Null Board ==");
  }

  public final String describe() {
    return "PPI : == NC ==";
  }
}
