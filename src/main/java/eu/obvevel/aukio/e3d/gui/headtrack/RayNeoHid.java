package eu.obvevel.aukio.e3d.gui.headtrack;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Low-level access to the RayNeo glasses HID control endpoint.
 * <p>
 * The glasses enumerate as vendor-id {@code 1bbb} / product {@code af50}.
 * Its control endpoint carries fixed 64-byte reports. Command frames
 * written to the device start with the 0x66 magic byte; responses arrive
 * with a 0x99 magic byte as the first byte.
 * <p>
 * This class only knows about the one frame type ({@value #TYPE_IMU})
 * needed for head tracking.
 * <p>
 * Implementation uses POSIX I/O on the hidraw device directly through JNA.
 */
public final class RayNeoHid implements AutoCloseable {

    public static final int FRAME_SIZE = 64;

    /** {@code open(2)} flag for read/write access (from {@code bits/fcntl.h}). */
    private static final int O_RDWR = 2;

    private static final byte MAGIC_OUT = 0x66;
    private static final byte MAGIC_IN = (byte) 0x99;

    /** Frame type of the IMU sub-packet (accel + gyro). */
    public static final int TYPE_IMU = 0x65;

    private static final int CMD_DEVICE_INFO = 0x00;
    private static final int CMD_IMU_ON = 0x01;
    private static final int CMD_IMU_OFF = 0x02;
    private static final int CMD_PSENSOR_ENABLE = 0x38;

    /** JNA binding to the libc POSIX I/O syscalls we need. */
    private interface CLib extends Library {
        /**
         * Loaded once, on first use of the interface.
         */
        CLib INSTANCE = Native.load("c", CLib.class);

        int open(String path, int flags);
        int close(int fd);
        int read(int fd, Memory buf, int count);
        int write(int fd, Memory buf, int count);
    }

    private final int fd;
    /**
     * Used only for outgoing commands; frames are read into the caller's buffer.
     */
    private final Memory frameBuffer = new Memory(FRAME_SIZE);

    private RayNeoHid(final int fd) {
        this.fd = fd;
    }

    /**
     * Opens the first RayNeo device found on the system.
     *
     * @return the device, or {@code null} if none is connected
     * @throws IOException if a device exists but cannot be opened, usually
     *                     a permissions problem
     */
    public static RayNeoHid open() throws IOException {
        final Path hidrawDir = Path.of("/sys/class/hidraw");
        // Without the hidraw sysfs class the device is treated as absent, not as an error.
        if (!Files.isDirectory(hidrawDir))
            return null;

        try (final DirectoryStream<Path> nodes = Files.newDirectoryStream(hidrawDir)) {
            for (final Path node : nodes) {
                final Path uevent = node.resolve("device/uevent");
                if (!Files.isRegularFile(uevent))
                    continue;

                final String content = Files.readString(uevent);
                // Case-sensitive substring match on the zero-padded upper-case ids; both must
                // appear.
                if (!content.contains("00001BBB") || !content.contains("0000AF50"))
                    continue;

                // hidraw sysfs entries share their names with the device nodes in /dev.
                final Path dev = Path.of("/dev", node.getFileName().toString());
                final int fd = CLib.INSTANCE.open(dev.toString(), O_RDWR);
                // A matching device that cannot be opened throws instead of returning null, so the
                // caller can report it; scanning stops at the first match.
                if (fd < 0)
                    throw new IOException("cannot open " + dev
                            + " (permissions? install udev rule 99-rayneo-glasses.rules)");
                return new RayNeoHid(fd);
            }
        }
        return null;
    }

    /**
     * Enables the proximity sensor and then the IMU stream, both with a
     * config byte of 0.
     */
    public void startImu() {
        sendCommand(CMD_PSENSOR_ENABLE, 0);
        sendCommand(CMD_IMU_ON, 0);
    }

    public void stopImu() {
        sendCommand(CMD_IMU_OFF, 0);
    }

    private void sendCommand(final int cmd, final int config) {
        // Synchronized: commands may be sent from several threads (e.g. the
        // tracker's watchdog and shutdown) sharing one send buffer.
        synchronized (frameBuffer) {
            // Clearing zeroes all 64 bytes, so everything after the config byte is zero padding.
            frameBuffer.clear();
            frameBuffer.setByte(0, MAGIC_OUT);
            frameBuffer.setByte(1, (byte) cmd);
            frameBuffer.setByte(2, (byte) config);
            CLib.INSTANCE.write(fd, frameBuffer, FRAME_SIZE);
        }
    }

    /**
     * Reads the next frame into {@code out}.
     *
     * @param out caller-owned buffer that gets filled; reusing it across
     *            calls avoids per-frame native allocations
     * @return the frame type (the byte at offset 1, unsigned), or {@code -1}
     *         if the read failed or the frame does not carry the response
     *         magic byte
     */
    public int readFrame(final Memory out) {
        final int n = CLib.INSTANCE.read(fd, out, FRAME_SIZE);
        // Short reads and frames without 0x99 both yield -1, which the tracker treats as fatal.
        if (n != FRAME_SIZE || out.getByte(0) != MAGIC_IN)
            return -1;
        // Masking gives 0..255, so a valid type is never negative and cannot be mistaken for -1.
        return out.getByte(1) & 0xff;
    }

    @Override
    public void close() {
        try {
            // IMU off is sent while the descriptor is still open; closing follows regardless.
            stopImu();
        } catch (final Exception ignored) {
            // device already gone - nothing to stop
        }
        CLib.INSTANCE.close(fd);
    }
}
