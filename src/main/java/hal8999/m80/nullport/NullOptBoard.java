/*
 * Stands in for an absent OPT port board: create() builds one and logs a notice, and describe()
 * always reports the port as not connected.
 */
package hal8999.m80.nullport;

import hal8999.core.Board;
import hal8999.m80.io.PortBoard;
import hal8999.util.Log;

/**
 *  実装を省略する OPT ポートボードです。
 */
public final class NullOptBoard implements Board, PortBoard {
  /**
   *  そのようなボードはない。
   */
  public static final NullOptBoard create() {
    return new NullOptBoard((byte) 0);
  }

  NullOptBoard() {
    super();
  }

  /**
   * Only create() reaches this constructor; the byte argument merely tells it apart from the
   * silent package-private one.
   */
  private NullOptBoard(byte dummy) {
    super();

    Log.info("OPT", "== Null Board ==");
  }

  public final String describe() {
    return "OPT : == NC ==";
  }
}
