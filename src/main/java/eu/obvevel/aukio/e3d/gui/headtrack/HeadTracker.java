package eu.obvevel.aukio.e3d.gui.headtrack;

import com.sun.jna.Memory;

/**
 * Fuses the RayNeo IMU stream into a stable, recenterable look direction.
 * <p>
 * Fusion scheme (a complementary filter for pitch/roll, plus gyro-only
 * yaw):
 * <ul>
 *   <li><b>Yaw</b> is integrated from the gyro y axis — there is no
 *       magnetometer to correct drift, so yaw slowly wanders.</li>
 *   <li><b>Pitch/roll</b> are integrated from the gyro (fast response) and
 *       slowly blended toward the gravity vector in the accelerometer (no
 *       drift).</li>
 *   <li><b>Gyro bias</b> is measured at startup while the device is
 *       stationary, and continuously re-learned during detected stillness.</li>
 *   <li>A <b>deadband</b> zeroes small residual rates on all gyro axes.</li>
 *   <li>An exponential <b>smoothing</b> of the returned pose tames any
 *       residual wander.</li>
 * </ul>
 */
public final class HeadTracker {

    /** Sensor axis indices in the frame's xg/yg/zg block. */
    private static final int AXIS_PITCH = 0, AXIS_YAW = 1, AXIS_ROLL = 2;

    /** Degrees-to-radians factor for the gyro rates (deg/s). */
    private static final double DPS_TO_RAD = Math.PI / 180.0;

    /** Samples of still data averaged to derive the gyro bias. */
    private static final int CALIBRATION_SAMPLES = 500;
    /** Upper bound on calibration attempts if the user keeps fidgeting. */
    private static final int CALIBRATION_TIMEOUT_SAMPLES = 5000;

    /** A gyro magnitude below this (dps) counts as "holding still". */
    private static final double STATIONARY_THRESHOLD_DPS = 0.5;

    /** Gyro-rate deadband (dps). */
    private static final double DEADBAND_DPS = 0.07;

    /** Per-sample blend of pitch/roll toward the accelerometer's gravity reading. */
    private static final double ACCEL_BLEND = 0.02;

    /** Slow blend of the gyro bias toward a stationary reading. */
    private static final double BIAS_BLEND = 0.004;

    /** Exponential smoothing applied to the exposed look angles. */
    private static final double OUTPUT_SMOOTHING = 0.35;

    private final RayNeoHid device;
    private final Thread readerThread;
    private final Memory frame = new Memory(RayNeoHid.FRAME_SIZE);

    /** DEBUG: IMU samples received; last tick; last dt (ms); max |gyro| seen (dps). */
    private volatile int framesReceived;
    private volatile int lastTickValue;
    private volatile double lastDtMillis;
    private volatile double maxAbsGyroDps;
    /**
     * Holds a running sum during calibration and the per-axis mean afterwards; after calibration
     * it keeps drifting through the stationary re-learning.
     */
    private final double[] gyroBias = new double[3];

    /** Raw fused angles (radians) and recentering state. */
    private double fusedYaw, fusedPitch, fusedRoll;
    private double centerYaw, centerPitch;
    private double smoothYaw, smoothPitch;

    private int lastTick;
    private long lastSampleNanos;   // wall clock of the previous IMU frame
    private boolean hasTick;
    private int calibrationSamples;
    private int calibrationAttempts;

    /** Set false to request a clean shutdown. */
    private volatile boolean running = true;
    private volatile boolean calibrated;

    public HeadTracker(final RayNeoHid device) {
        this.device = device;
        // Daemon so a blocked read never keeps the JVM alive.
        this.readerThread = new Thread(this::readLoop, "rayneo-head-tracker");
        this.readerThread.setDaemon(true);
    }

    /** Enables the IMU and starts consuming samples. */
    public void start() {
        device.startImu();
        readerThread.start();

        // Watchdog: if no IMU frames arrive for a couple of seconds,
        // re-send the enable commands. Cheap recovery for transient
        // dropouts.
        final Thread watchdog = new Thread(this::watchdogLoop, "rayneo-imu-watchdog");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private void watchdogLoop() {
        // Two failure modes are caught here:
        //   1. Frame stream stopped entirely (framesReceived doesn't
        //      advance).
        //   2. Frames keep arriving but the embedded IMU tick is
        //      frozen (stale sensor data).
        // In either case, re-send the IMU enable commands.
        int lastFrames = 0;
        int lastTickSeen = 0;
        while (running) {
            try {
                Thread.sleep(2000);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            final int frames = framesReceived;
            final int tick = lastTickValue;
            // The stall check needs more than 10 frames, so a stream that never started is not
            // re-enabled here; the frozen-tick check waits for more than 1000 frames.
            if (frames > 10 && frames == lastFrames) {
                System.err.println("head tracker: frame stream stalled, re-enabling IMU");
                device.startImu();
            } else if (frames > 1000 && tick == lastTickSeen) {
                System.err.println("head tracker: tick frozen (stale sensor data), re-enabling IMU");
                device.startImu();
            }
            lastFrames = frames;
            lastTickSeen = tick;
        }
    }

    /**
     * DEBUG: one-line summary of what the IMU is producing — frames==0
     * means the stream never started, frames>0 with tick frozen means
     * stale data, maxGyro>0 confirms motion actually reaches the gyro.
     */
    public String getDebugString() {
        return String.format(
                "frames=%d tick=%d dt=%.2fms maxGyro=%.1fdps calibrated=%b yaw=%.2fdeg pitch=%.2fdeg",
                framesReceived, lastTickValue, lastDtMillis, maxAbsGyroDps,
                calibrated, Math.toDegrees(getLookYaw()), Math.toDegrees(getLookPitch()));
    }

    /** Treats the current orientation as the new center (yaw + pitch). */
    public synchronized void recenter() {
        // Smoothed output is zeroed rather than eased, so the look offset starts exactly at 0.
        // Roll has no center.
        centerYaw = fusedYaw;
        centerPitch = fusedPitch;
        smoothYaw = 0;
        smoothPitch = 0;
    }

    /** Smoothed look yaw in radians, relative to the centered orientation. */
    public synchronized double getLookYaw() {
        return smoothYaw;
    }

    /** Smoothed look pitch in radians, relative to the centered orientation. */
    public synchronized double getLookPitch() {
        return smoothPitch;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    /** True while the IMU read loop is alive (the glasses are attached). */
    public boolean isRunning() {
        // Turns false once readLoop exits after a read failure or stop(); the manager treats that
        // as an unplug.
        return running && readerThread.isAlive();
    }

    /** Stops the reader thread and closes the device. */
    public void stop() {
        // Cleared before closing, so a read failure caused by the close is not reported as an
        // unplug.
        running = false;
        device.close();
        try {
            readerThread.join(500);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void readLoop() {
        while (running) {
            final int type = device.readFrame(frame);
            // Any negative result, including a short read or a frame with the wrong magic byte,
            // ends the loop and the tracker for good.
            if (type < 0) {
                if (running)
                    System.err.println("head tracker: device read failed (unplugged?), stopping");
                running = false;
                return;
            }
            if (type == RayNeoHid.TYPE_IMU)
                onSample();
        }
        running = false;
    }

    private void onSample() {
        // Little-endian-free float reads at fixed offsets: accel at 4, 8, 12, gyro at 16, 20, 24
        // (dps), tick as int at 40.
        final float gx = frame.getFloat(16), gy = frame.getFloat(20), gz = frame.getFloat(24);
        final float ax = frame.getFloat(4), ay = frame.getFloat(8), az = frame.getFloat(12);
        final int tick = frame.getInt(40);

        // DEBUG: count the stream (see getDebugString).
        framesReceived++;
        lastTickValue = tick;
        final double absGyro = Math.sqrt(gx * gx + gy * gy + gz * gz);
        if (absGyro > maxAbsGyroDps)
            maxAbsGyroDps = absGyro;

        // Before calibration samples only feed the bias sum; nothing is integrated.
        if (!calibrated) {
            calibrate(gx, gy, gz, ax, ay, az, tick, absGyro);
            return;
        }

        final double dt;
        // With the 0.1 s clamp a 0.5 s gap integrates as 0.1 s, so a stall cannot produce a large
        // jump.
        if (!hasTick) {
            dt = 0.002;
        } else {
            // Wall-clock dt between frames, clamped to [0, 0.1] s.
            dt = Math.min(Math.max((System.nanoTime() - lastSampleNanos) / 1e9, 0), 0.1);
        }
        lastDtMillis = dt * 1000.0;
        lastSampleNanos = System.nanoTime();
        lastTick = tick;
        hasTick = true;

        // Re-learn the gyro bias while the device is stationary.
        if (absGyro < STATIONARY_THRESHOLD_DPS)
            for (int i = 0; i < 3; i++) {
                final double g = i == AXIS_PITCH ? gx : i == AXIS_YAW ? gy : gz;
                gyroBias[i] += (g - gyroBias[i]) * BIAS_BLEND;
            }

        // Shares the lock with recenter() and the getters, so a recenter never lands between
        // integrating and smoothing.
        synchronized (this) {
            // Integrate bias-free, deadbanded rates.
            fusedPitch += deadband(gx - gyroBias[AXIS_PITCH]) * DPS_TO_RAD * dt;
            fusedYaw += deadband(gy - gyroBias[AXIS_YAW]) * DPS_TO_RAD * dt;
            fusedRoll += deadband(gz - gyroBias[AXIS_ROLL]) * DPS_TO_RAD * dt;

            // Blend pitch/roll toward the gravity direction from the accelerometer.
            final double accelPitch = Math.atan2(az, ay);
            final double accelRoll = Math.atan2(-ax, ay);
            // 2% of the gap to gravity per sample: after 50 samples about 64% (1 - 0.98^50) of a
            // constant error is corrected.
            fusedPitch += (accelPitch - fusedPitch) * ACCEL_BLEND;
            fusedRoll += (accelRoll - fusedRoll) * ACCEL_BLEND;

            final double yaw = fusedYaw - centerYaw;
            final double pitch = fusedPitch - centerPitch;
            // A 1 rad step reaches 0.35 after one sample and 0.58 after two (1 - 0.65^2).
            smoothYaw += (yaw - smoothYaw) * OUTPUT_SMOOTHING;
            smoothPitch += (pitch - smoothPitch) * OUTPUT_SMOOTHING;
        }
    }

    private void calibrate(final float gx, final float gy, final float gz,
                           final float ax, final float ay, final float az,
                           final int tick, final double absGyro) {
        // Counts every sample; past 5000 all samples are accepted, so calibration ends within 5500
        // samples at most.
        calibrationAttempts++;
        // Accumulate gyro samples whose magnitude is small enough to plausibly
        // represent a stationary bias reading; after the timeout, take any sample.
        if (absGyro < STATIONARY_THRESHOLD_DPS
                || calibrationAttempts > CALIBRATION_TIMEOUT_SAMPLES) {
            gyroBias[AXIS_PITCH] += gx;
            gyroBias[AXIS_YAW] += gy;
            gyroBias[AXIS_ROLL] += gz;
            calibrationSamples++;
        }
        if (calibrationSamples >= CALIBRATION_SAMPLES) {
            // Sum becomes mean here; the accepted count is at least 500, so no division by zero.
            for (int i = 0; i < 3; i++)
                gyroBias[i] /= calibrationSamples;
            // Seed pitch/roll from gravity so there is no initial jump.
            fusedPitch = Math.atan2(az, ay);
            fusedRoll = Math.atan2(-ax, ay);
            calibrated = true;
            // Timestamp taken here so the first integrated sample measures dt from the end of
            // calibration.
            lastTick = tick;
            lastSampleNanos = System.nanoTime();
            hasTick = true;
        }
    }

    /** Zeroes rates below {@link #DEADBAND_DPS} to suppress drift at rest. */
    private static double deadband(final double rateDps) {
        // Strict comparison: a rate of exactly 0.07 dps passes through. Applied after bias
        // subtraction.
        return Math.abs(rateDps) < DEADBAND_DPS ? 0 : rateDps;
    }
}
