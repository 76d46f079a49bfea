/*
 * The program's start. It reads the settings into a Machine, loads a RAM image into its memory,
 * creates the CRT controller, the LED display and a port on each port board, applies the CRT mode
 * and feeds both chips CPU cycles in real time, while a window shows the screen and the digits.
 * Closing the window ends the chips and the program.
 */
package hal8999.m80;

import hal8999.m80.crtc.CrtController;
import hal8999.m80.crtc.SegmentDisplay;
import hal8999.m80.io.PortRegister;
import hal8999.m80.nullport.ModeSwitchedPort;
import hal8999.m80.nullport.NullOptBoard;
import hal8999.m80.nullport.NullPpiBoard;
import hal8999.m80.nullport.NullPrinterBoard;
import hal8999.util.Log;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class Main {
  private static final String SETTINGS = "data/machine.properties";

  /**
   * Cycles fed to the chips at a time: one CPU instruction of 4 clocks, far below the 5120 that
   * the CRT controller allows past a line's deadline.
   */
  private static final int SLICE = 4 << 6;

  final Machine machine;
  final CrtController crt;
  final SegmentDisplay display;
  final ModeSwitchedPort[] ports;
  final ScreenBoard screen = new ScreenBoard();
  final LedBoard leds = new LedBoard();
  private volatile boolean running = true;

  Main(File settings, File image) throws IOException {
    this.machine = Machine.load(settings);

    if (image != null) {
      byte[] bytes = Files.readAllBytes(image.toPath());

      for (int i = 0; i < bytes.length && i < this.machine.memory.length; i++) {
        this.machine.memory[i] = bytes[i] & 0xFF;
      }
    }

    this.crt = new CrtController(this.machine, this.machine.memory);
    this.display = new SegmentDisplay(this.machine);
    this.ports = new ModeSwitchedPort[] {
      new ModeSwitchedPort(this.machine, new PortRegister("OPT"), NullOptBoard.create()),
      new ModeSwitchedPort(this.machine, new PortRegister("PPI"), new NullPpiBoard((byte) 0)),
      new ModeSwitchedPort(this.machine, new PortRegister("PRN"), new NullPrinterBoard((byte) 0)),
    };

    for (ModeSwitchedPort port : this.ports) {
      Log.info("PORT", port.getRegisterName(0) + " -> " + port.getRegisterName(1));
    }

    this.crt.setMode(this.machine.crtMode);
    this.crt.attachOutput(this.screen);
    this.display.attachOutput(this.leds, false);
  }

  void feed(long slices) {
    for (long i = 0; i < slices; i++) {
      this.crt.step(SLICE);
      this.display.step(SLICE);
    }
  }

  private void show() {
    JFrame frame = new JFrame(this.crt.getModelName());

    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        running = false;
      }
    });
    frame.add(this.screen, BorderLayout.CENTER);
    frame.add(this.leds, BorderLayout.SOUTH);
    frame.pack();
    frame.setVisible(true);
  }

  /**
   * Feeds cpuClock x 64 cycles a second until the window is closed, then ends the chips.
   */
  private void run() throws InterruptedException {
    long perSecond = (long) this.machine.cpuClock << 6;
    long start = System.currentTimeMillis();
    long done = 0;

    while (this.running) {
      long due = (System.currentTimeMillis() - start) * perSecond / 1000L / SLICE;

      feed(due - done);
      done = due;

      Thread.sleep(1);
    }

    this.crt.exit();
    this.display.exit();
  }

  public static void main(String[] args) throws InterruptedException {
    Main main;

    try {
      main = new Main(new File(SETTINGS), args.length > 0 ? new File(args[0]) : null);
    } catch (IOException | IllegalArgumentException e) {
      Log.error("M80", e);
      System.exit(1);
      return;
    }

    SwingUtilities.invokeLater(main::show);
    main.run();
    System.exit(0);
  }
}
