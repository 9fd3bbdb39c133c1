package eu.obvevel.aukio.e3d.gui.spacemouse;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.nio.file.Files;

/**
 * Reads 6DOF SpaceMouse input via the Linux hidraw kernel interface.
 *
 * <p>The USB and Bluetooth models use different HID report schemes (Bluetooth
 * delivers a single concatenated report, not the USB-style separate
 * translation/rotation reports), so {@link #parseReport(int)} dispatches per
 * known {@link Model} instead of assuming one generic layout. Other SpaceMouse
 * generations will need their own {@link Model} entry + report decoding.
 *
 * <p>The device node is opened directly through libc; no input device or evdev
 * layer is involved.
 *
 * <p>{@link #open()} probes {@code /sys/class/hidraw/}: each node's
 * {@code device/uevent} is matched against the HID bus/vendor/product IDs that
 * identify a SpaceMouse (see {@link Model}). If no matching node exists,
 * returns null -- no device connected.
 *
 * <p>Readable channels (all models):
 * <ul>
 *   <li>{@link #getTx()}, {@link #getTy()}, {@link #getTz()} -- translation, +/- ~{@link #FULL_DEFLECTION}</li>
 *   <li>{@link #getRx()}, {@link #getRy()}, {@link #getRz()} -- rotation, +/- ~{@link #FULL_DEFLECTION}</li>
 *   <li>{@link #getButtons()} -- bit0 = left, bit1 = right</li>
 *   <li>{@link #getBatteryPercent()} / {@link #isCharging()} -- wireless models only, else -1/false</li>
 * </ul>
 */
public final class SpaceNavigatorHid {

    /** Approximate full deflection of an axis report. */
    public static final double FULL_DEFLECTION = 350.0;

    private final File deviceNode;
    private final Model model;

    /**
     * Known SpaceMouse models, keyed by the HID bus:vendor:product id string
     * that identifies them in {@code uevent}.
     *
     * <p>New models: add entry here, extend {@link SpaceNavigatorHid#parseReport(int)}.
     */
    public enum Model {
        /** USB; separate translation, rotation and button reports. */
        SPACENAVIGATOR_USB("0003:0000046D:0000C626", "SpaceNavigator (USB)"),
        /** Wireless Bluetooth; concatenated-report layout. */
        SPACEMOUSE_WIRELESS_BT("0005:0000256F:0000C63A", "SpaceMouse Wireless (Bluetooth)");

        private final String hidId;
        private final String displayName;

        Model(final String hidId, final String displayName) {
            this.hidId = hidId;
            this.displayName = displayName;
        }

        /** Returns the model whose id appears in the given {@code uevent} content, or null. */
        static Model match(String ueventContent) {
            for (Model model : values()) {
                if (ueventContent.contains(model.hidId))
                    return model;
            }
            return null;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    private interface CLib extends Library {
        CLib INSTANCE = Native.load("c", CLib.class);

        int open(String path, int flags);

        int close(int fd);

        int read(int fd, Memory buffer, int count);

        int poll(Memory fds, int nfds, int timeout);
    }

    /**
     * Holds one report of up to 64 bytes. Once start() runs, only the reader thread uses it.
     */
    private final Memory readBuffer = new Memory(64);

    private int fd = -1;
    private Thread reader;
    private volatile boolean running;

    /**
     * Written by the reader thread and read by the frame thread. Each field is volatile on its
     * own, so a reader may see axes taken from different reports.
     */
    private volatile int tx, ty, tz, rx, ry, rz;
    private volatile int buttons;
    private volatile int batteryPercent = -1;
    private volatile boolean charging;

    /** Set by the reader thread when the device can no longer be read (unplugged). */
    private volatile boolean broken;

    private SpaceNavigatorHid(File deviceNode, Model model) {
        this.deviceNode = deviceNode;
        this.model = model;
    }

    /**
     * Probes {@code /sys/class/hidraw/} for a SpaceMouse.
     *
     * <p>Detection matches each node's {@code device/uevent} content against the
     * {@link Model#hidId} of every known model. Returns a configured,
     * NOT started instance on success, or null if no SpaceMouse is connected.
     */
    public static SpaceNavigatorHid open() {
        final File hidrawDir = new File("/sys/class/hidraw");
        final File[] entries = hidrawDir.listFiles();
        // listFiles returns null when the directory is absent, and that is treated as "no device".
        if (entries == null)
            return null;

        for (File entry : entries) {
            final File uevent = new File(entry, "device/uevent");
            if (!uevent.isFile())
                continue;

            try {
                // The first matching node is used. Any exception in this block ends the whole scan
                // with a RuntimeException instead of moving on to the next node.
                final String content = new String(Files.readAllBytes(uevent.toPath()));
                final Model model = Model.match(content);
                if (model == null)
                    continue;

                // A hidraw node has the same name under /dev as under sysfs.
                final File node = new File("/dev", entry.getName());
                final SpaceNavigatorHid hid = new SpaceNavigatorHid(node, model);
                hid.openNode();
                return hid;
            } catch (Exception e) {
                throw new RuntimeException("SpaceMouse found at " + entry.getName()
                        + " but cannot be opened: " + e.getMessage());
            }
        }

        return null;
    }

    private void openNode() {
        fd = CLib.INSTANCE.open(deviceNode.getAbsolutePath(), 2); // O_RDWR
        if (fd < 0)
            throw new RuntimeException("open(" + deviceNode + ") failed: " + Native.getLastError());
    }

    /** Starts the background reader thread. */
    public void start() {
        running = true;
        reader = new Thread(this::readLoop, "spacenavigator-hid");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        // Laid out as a struct pollfd: int fd at offset 0, short events at 4, short revents at 6.
        final Memory pollfd = new Memory(8);

        while (running) {
            // Clears the revents left over from the previous call.
            pollfd.clear();
            pollfd.setInt(0, fd);
            pollfd.setShort(4, (short) 1); // POLLIN

            // The 250 ms timeout sets how soon the loop sees running go false. stop() waits up to
            // 1000 ms for that.
            final int ready = CLib.INSTANCE.poll(pollfd, 1, 250);

            if (ready == 0)
                continue; // timeout, recheck running flag
            if (ready < 0) {
                // Errno 4 is EINTR: the call was interrupted by a signal, so poll is retried.
                if (Native.getLastError() == 4) // EINTR
                    continue;
                broken = true;
                return;
            }

            final short revents = pollfd.getShort(6);
            // Bit 1 is POLLIN. If only error or hangup bits are set, no read is attempted.
            if ((revents & 1) == 0) {
                // POLLERR / POLLHUP / POLLNVAL -- device gone.
                broken = true;
                return;
            }

            final int n = CLib.INSTANCE.read(fd, readBuffer, 64);
            if (n < 0) {
                broken = true;
                return;
            }

            parseReport(n);
        }
    }

    /** Dispatches a single HID read into the matching field group for {@link #model}. */
    private void parseReport(final int n) {
        // Byte 0 of every report is its report id.
        final int reportId = readBuffer.getByte(0) & 0xFF;

        if (model == Model.SPACEMOUSE_WIRELESS_BT) {
            // Translation+rotation packed into one 13-byte report; buttons live in
            // their own report; battery+charging in another.
            if (reportId == 0x01 && n >= 13) {
                // Layout is the id byte followed by six 16-bit values at offsets 1..12, hence at
                // least 13 bytes. getShort reads in host byte order.
                tx = readBuffer.getShort(1);
                ty = readBuffer.getShort(3);
                tz = readBuffer.getShort(5);
                rx = readBuffer.getShort(7);
                ry = readBuffer.getShort(9);
                rz = readBuffer.getShort(11);
            } else if (reportId == 0x03 && n >= 2) {
                buttons = readBuffer.getByte(1) & 0xFF;
            } else if (reportId == 0x17 && n >= 3) {
                batteryPercent = readBuffer.getByte(1) & 0xFF;
                charging = (readBuffer.getByte(2) & 1) != 0;
            }
            return;
        }

        // SPACENAVIGATOR_USB (and fallback): 7-byte axis reports; the button report is shorter.
        if (n < 7 && !(reportId == 0x03 && n >= 2))
            return;

        if (reportId == 0x01) {
            tx = readBuffer.getShort(1);
            ty = readBuffer.getShort(3);
            tz = readBuffer.getShort(5);
        } else if (reportId == 0x02) {
            rx = readBuffer.getShort(1);
            ry = readBuffer.getShort(3);
            rz = readBuffer.getShort(5);
        } else if (reportId == 0x03) {
            buttons = readBuffer.getByte(1) & 0xFF;
        }
    }

    /** Whether the device is currently open and being read. False once unplugged. */
    public boolean isRunning() {
        // False before start(), after stop(), and once the reader has hit an error.
        return running && !broken;
    }

    public Model getModel() {
        return model;
    }

    public int getTx() {
        return tx;
    }

    public int getTy() {
        return ty;
    }

    public int getTz() {
        return tz;
    }

    public int getRx() {
        return rx;
    }

    public int getRy() {
        return ry;
    }

    public int getRz() {
        return rz;
    }

    /** Bit0 = left, bit1 = right; 0 until a button report arrives. */
    public int getButtons() {
        return buttons;
    }

    /** Battery percentage, or -1 for models without a battery report (wired models). */
    public int getBatteryPercent() {
        return batteryPercent;
    }

    /** True while charging; only meaningful when batteryPercent >= 0. */
    public boolean isCharging() {
        return charging;
    }

    /** Stops the reader and closes the device node. */
    public void stop() {
        // Closes the fd only after joining the reader, so the reader does not poll or read a
        // descriptor that has already been closed.
        running = false;
        if (reader != null) {
            try {
                reader.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reader = null;
        }
        if (fd >= 0) {
            CLib.INSTANCE.close(fd);
            fd = -1;
        }
    }
}
