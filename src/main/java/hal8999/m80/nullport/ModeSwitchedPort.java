/*
 * A port whose reads are redirected to a PortBoard while bit 4 of the last control value is set.
 * setControl switches the mode, resets the shared phase, select and output state, and tells the
 * board. latchStatus sets phase 0, so the next read fetches board data: the low byte is kept as
 * status and the high byte is returned. In phase 1 a read selects a board line and returns the
 * mask or zero. Register 1 values pass through the board's mapValue, and the constructor writes it
 * once from the machine's port settings.
 */
package hal8999.m80.nullport;

import hal8999.core.PortDevice;
import hal8999.m80.Machine;
import hal8999.m80.io.PortBoard;
import hal8999.m80.io.PortRegister;

/**
 *  制御値のビット 4 でボードとの入出力に切り替わるポートです。
 */
public final class ModeSwitchedPort extends PortDevice {
  private PortBoard board;
  private boolean active;
  private int phase;
  private int outValue;
  private int bitmask;
  private int status;
  private int selectIndex;
  private boolean pending;
  private int tableIndex;
  private int tableEnd;
  private int tableStep;
  private int lastValue;

  public ModeSwitchedPort(Machine machine, PortRegister reg, PortBoard board) {
    super(machine, reg);

    int rate = machine.rates[1];

    // The step is 1 when the machine's second rate exceeds 24000 and 2 otherwise; a rate of
    // exactly 24000 gives 2.
    this.tableStep = rate > 24000 ? 1 : 2;
    this.active = false;
    // Phase -1 arms neither a status read nor a line read, so reads in active mode return 0 until
    // latchStatus or setControl runs.
    this.phase = -1;
    this.board = board;

    writeRegister(1, machine.portSettings[0][0][1]);
  }

  /**
   * Returns the status kept from the previous phase-0 read, then re-arms phase 0 for the next
   * read.
   */
  public final int latchStatus() {
    this.phase = 0;

    return (status);
  }

  public final void setControl(int d) {
    boolean active = (d & 0x10) != 0;

    // State is reset only when bit 4 actually changes, so repeated writes with the same bit keep
    // the current phase and table position.
    if (this.active != active) {
      this.pending = false;

      // Entering active mode selects table range 0x0000-0x01FF; leaving it selects 0x0200-0x03FF.
      if ((this.active = active)) {
        this.tableIndex = 0;
        this.tableEnd = 0x0200;
        this.phase = -1;
      } else {
        this.tableIndex = 0x0200;
        this.tableEnd = 0x0400;
      }

      this.selectIndex = 0;
      this.status = 0;
      this.outValue = 0;

      this.board.setActive(active);
    }

    // Each control write in active mode arms phase 1 with bit 5 as the line select. For example, d
    // = 0x10 gives select 0 and returns the bitmask, while d = 0x30 gives select 0x20 and returns
    // 0.
    if (this.active) {
      this.phase = 1;
      this.selectIndex = d & 0x20;
      this.outValue = this.selectIndex == 0 ? this.bitmask : 0;
    }
  }

  public final void reset() {
    this.active = false;
    this.phase = -1;
    this.selectIndex = 0;
    this.status = 0;
    this.outValue = 0;
  }

  public final int readPort(int address) {
    int d = super.readPort(address);

    if (this.active) {
      if (this.phase == 0) {
        int vstatus = this.board.readData();

        // For example, board data 0x12AB stores status 0xAB and returns 0x1200; the phase stays 0,
        // so each later read fetches from the board again.
        this.status = vstatus & 0xFF;
        d = vstatus & 0xFF00;
      } else if (this.phase == 1) {
        this.board.selectLine(this.selectIndex);

        d = this.outValue;
      } else {
        d = 0;
      }
    }

    if (this.pending) {
      int vbuf = d;

      vbuf += ((int[]) null)[this.tableIndex];
      this.tableIndex += this.tableStep;
      this.pending = this.tableIndex < this.tableEnd;

      d = vbuf;
    }

    return (d);
  }

  /**
   * Behaves like readPort, but also records the result for getLastValue.
   */
  public final int readPortLatched(int address) {
    int d = super.readPortLatched(address);

    if (this.active) {
      if (this.phase == 0) {
        int vstatus = this.board.readData();

        this.status = vstatus & 0xFF;
        d = vstatus & 0xFF00;
      } else if (this.phase == 1) {
        this.board.selectLine(this.selectIndex);

        d = this.outValue;
      } else {
        d = 0;
      }
    }

    if (this.pending) {
      int vbuf = d;

      vbuf += ((int[]) null)[this.tableIndex];
      this.tableIndex += this.tableStep;
      this.pending = this.tableIndex < this.tableEnd;

      d = vbuf;
    }

    this.lastValue = d;

    return (d);
  }

  public final int getLastValue() {
    return (this.lastValue);
  }

  public final void writeRegister(int reg, int d) {
    switch (reg) {
    case 0:
      super.writeRegister(reg, d);
      break;
    case 1:
      // The board's mapping of the value, not the value itself, becomes the mask that phase-1
      // reads return.
      this.bitmask = this.board.mapValue(d);
      break;
    }
  }

  public final String getRegisterName(int reg) {
    String name;

    switch (reg) {
    case 0:
      name = super.getRegisterName(reg);
      break;
    case 1:
      name = this.board.describe();
      break;
    default:
      // Registers other than 0 and 1 have no name.
      name = null;
    }

    return (name);
  }
}
