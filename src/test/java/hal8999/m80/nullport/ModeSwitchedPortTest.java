/*
 * Tests the mode-switched port: reads going to the board while control bit 4 is set, the status
 * kept from a data read, the line select of bit 5, register 1 through the board's mapping, and
 * register 0 once bit 4 is left.
 */
package hal8999.m80.nullport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.m80.Machine;
import hal8999.m80.io.PortBoard;
import hal8999.m80.io.PortRegister;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ModeSwitchedPortTest {
  /**
   * Answers 0x12AB to every data read, maps d to d << 1 and records what the port tells it.
   */
  private static final class TestBoard implements PortBoard {
    final List<String> calls = new ArrayList<>();

    @Override
    public void setActive(boolean active) {
      this.calls.add("active " + active);
    }

    @Override
    public int readData() {
      this.calls.add("read");

      return (0x12AB);
    }

    @Override
    public void selectLine(int line) {
      this.calls.add("line " + line);
    }

    @Override
    public int mapValue(int d) {
      return (d << 1);
    }

    @Override
    public String describe() {
      return ("TEST");
    }
  }

  @Test
  void bit4SendsReadsToTheBoard() {
    Machine machine = new Machine();
    TestBoard board = new TestBoard();

    machine.portSettings[0][0][1] = 3;

    ModeSwitchedPort port = new ModeSwitchedPort(machine, new PortRegister("PORT"), board);

    port.writeRegister(0, 0x55);

    assertEquals(0x55, port.readPort(0));

    port.setControl(0x10);

    assertEquals(6, port.readPort(0));

    port.latchStatus();

    assertEquals(0x1200, port.readPort(0));
    assertEquals(0xAB, port.latchStatus());
    assertEquals(0x1200, port.readPortLatched(0));
    assertEquals(0x1200, port.getLastValue());

    port.setControl(0x30);

    assertEquals(0, port.readPortLatched(0));

    port.setControl(0x00);

    assertEquals(0x55, port.readPort(0));
    assertEquals(List.of("active true", "line 0", "read", "read", "line 32", "active false"),
        board.calls);
  }
}
