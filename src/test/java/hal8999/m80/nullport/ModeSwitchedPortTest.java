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
import org.junit.jupiter.api.BeforeEach;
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

  private final TestBoard board = new TestBoard();
  private ModeSwitchedPort port;

  @BeforeEach
  void setUp() {
    Machine machine = new Machine();

    machine.portSettings[0][0][1] = 3;

    this.port = new ModeSwitchedPort(machine, new PortRegister("PORT"), this.board);
  }

  @Test
  void bit4SendsReadsToTheBoard() {
    this.port.writeRegister(0, 0x55);

    assertEquals(0x55, this.port.readPort(0));

    this.port.setControl(0x10);

    assertEquals(6, this.port.readPort(0));

    this.port.latchStatus();

    assertEquals(0x1200, this.port.readPort(0));
    assertEquals(0xAB, this.port.latchStatus());
    assertEquals(0x1200, this.port.readPortLatched(0));
    assertEquals(0x1200, this.port.getLastValue());

    this.port.setControl(0x30);

    assertEquals(0, this.port.readPortLatched(0));

    this.port.setControl(0x00);

    assertEquals(0x55, this.port.readPort(0));
    assertEquals(List.of("active true", "line 0", "read", "read", "line 32", "active false"),
        this.board.calls);
  }
}
