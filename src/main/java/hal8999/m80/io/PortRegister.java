/*
 * The named register 0 of a port: the value last written to it.
 */
package hal8999.m80.io;

public final class PortRegister {
  public final String name;
  public int value;

  public PortRegister(String name) {
    this.name = name;
  }
}
