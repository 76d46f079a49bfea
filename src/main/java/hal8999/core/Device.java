/*
 * The common base of the machine's chips.
 */
package hal8999.core;

public abstract class Device {
}
