/*
 * A chip reached through an I/O port. It keeps the port's own register 0, which reads return and
 * register writes to 0 store; subclasses add their other registers.
 */
package hal8999.core;

import hal8999.m80.Machine;
import hal8999.m80.io.PortRegister;

public abstract class PortDevice extends Device {
  private final PortRegister register;

  protected PortDevice(Machine machine, PortRegister register) {
    super();

    this.register = register;
  }

  public int readPort(int address) {
    return (this.register.value);
  }

  public int readPortLatched(int address) {
    return (this.register.value);
  }

  public void writeRegister(int reg, int d) {
    if (reg == 0) {
      this.register.value = d;
    }
  }

  public String getRegisterName(int reg) {
    return (reg == 0 ? this.register.name : null);
  }
}
