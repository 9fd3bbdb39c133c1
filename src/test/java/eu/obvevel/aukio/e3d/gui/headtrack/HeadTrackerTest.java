package eu.obvevel.aukio.e3d.gui.headtrack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

/**
 * Gyro calibration and yaw integration of {@link HeadTracker}, fed with IMU frames through one
 * end of a local packet socket pair that stands in for the glasses' hidraw node.
 */
class HeadTrackerTest {

    /** libc calls for the socket pair. */
    private interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int socketpair(int domain, int type, int protocol, int[] fds);

        int write(int fd, byte[] buffer, int count);

        int close(int fd);
    }

    private static final int AF_UNIX = 1, SOCK_SEQPACKET = 5;
    private static final float BIAS_DPS = 0.2f;

    private int glasses;

    @Test
    void calibratesOnStillFramesThenIntegratesYawWithoutBias() throws Exception {
        final int[] fds = new int[2];
        assertEquals(0, LibC.INSTANCE.socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds));
        glasses = fds[1];
        final Constructor<RayNeoHid> constructor = RayNeoHid.class.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        final HeadTracker tracker = new HeadTracker(constructor.newInstance(fds[0]));
        tracker.start();
        try {
            // 499 still frames and one moving frame: the moving one is no bias sample.
            for (int i = 0; i < 499; i++)
                send(0);
            send(20);
            awaitFrames(tracker, 500);
            assertFalse(tracker.isCalibrated());
            send(0);
            awaitFrames(tracker, 501);
            assertTrue(tracker.isCalibrated());

            // Still frames after calibration: the bias is removed, so the look does not drift.
            for (int i = 0; i < 100; i++)
                sendPaced(0);
            awaitFrames(tracker, 601);
            assertEquals(0.0, tracker.getLookYaw());

            // Half a second of 20 deg/s. Yaw is integrated over the tracker's own clock, so a
            // reader that falls behind may lose time to the 0.1 s clamp but never gain any.
            final long start = System.nanoTime();
            int frames = 601;
            while (System.nanoTime() - start < 500_000_000L) {
                sendPaced(20);
                frames++;
            }
            final double sendSeconds = (System.nanoTime() - start) / 1e9;
            awaitFrames(tracker, frames);
            final double maxSeconds = (System.nanoTime() - start) / 1e9;
            final double yawDegrees = Math.toDegrees(tracker.getLookYaw());
            assertTrue(yawDegrees > 0.5 * 20 * sendSeconds && yawDegrees < 20 * maxSeconds,
                    "yaw " + yawDegrees + " deg after " + sendSeconds + " s");

            tracker.recenter();
            assertEquals(0.0, tracker.getLookYaw());
        } finally {
            tracker.stop();
            LibC.INSTANCE.close(glasses);
        }
    }

    /** Sends one IMU frame: level head, the given yaw rate plus the gyro bias on every axis. */
    private void send(final float yawDps) {
        final ByteBuffer frame = ByteBuffer.allocate(RayNeoHid.FRAME_SIZE).order(ByteOrder.nativeOrder());
        frame.put(0, (byte) 0x99).put(1, (byte) RayNeoHid.TYPE_IMU);
        frame.putFloat(8, 9.81f);
        frame.putFloat(16, BIAS_DPS).putFloat(20, yawDps + BIAS_DPS).putFloat(24, BIAS_DPS);
        assertEquals(RayNeoHid.FRAME_SIZE, LibC.INSTANCE.write(glasses, frame.array(), RayNeoHid.FRAME_SIZE));
    }

    private void sendPaced(final float yawDps) throws InterruptedException {
        send(yawDps);
        Thread.sleep(2);
    }

    private static void awaitFrames(final HeadTracker tracker, final int frames) throws InterruptedException {
        final String expected = "frames=" + frames + " ";
        for (int i = 0; i < 500 && !tracker.getDebugString().startsWith(expected); i++)
            Thread.sleep(10);
        assertTrue(tracker.getDebugString().startsWith(expected), tracker.getDebugString());
    }
}
