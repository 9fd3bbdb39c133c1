package eu.obvevel.aukio.e3d.gui.spacemouse;

import com.sun.jna.Memory;
import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The SpaceMouse moves the camera: pushing the cap flies along the look direction, twisting it
 * turns the camera, and the left button brakes.
 */
class SpaceMouseControllerTest {

    private final ViewPanel viewPanel = new ViewPanel();

    private SpaceNavigatorHid device;

    @AfterEach
    void stopPanel() {
        viewPanel.stop();
    }

    /**
     * Hands one USB report to the device's decoding, as its reader thread does after a read:
     * the report id, then three 16-bit values; the button report (id 3) is two bytes long.
     */
    private void report(final int id, final int a, final int b, final int c)
            throws ReflectiveOperationException {
        final Field buffer = SpaceNavigatorHid.class.getDeclaredField("readBuffer");
        buffer.setAccessible(true);
        final Memory memory = (Memory) buffer.get(device);
        memory.setByte(0, (byte) id);
        memory.write(1, new short[]{(short) a, (short) b, (short) c}, 0, 3);
        final Method parse = SpaceNavigatorHid.class.getDeclaredMethod("parseReport", int.class);
        parse.setAccessible(true);
        parse.invoke(device, id == 3 ? 2 : 7);
    }

    @Test
    void pushMovesTwistTurnsAndLeftButtonBrakes() throws ReflectiveOperationException {
        // A device as open() would find it, reading: no hidraw node is needed.
        final Constructor<SpaceNavigatorHid> open = SpaceNavigatorHid.class
                .getDeclaredConstructor(File.class, SpaceNavigatorHid.Model.class);
        open.setAccessible(true);
        device = open.newInstance(new File("hidraw"), SpaceNavigatorHid.Model.SPACENAVIGATOR_USB);
        final Field running = SpaceNavigatorHid.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(device, true);
        final SpaceMouseController controller = new SpaceMouseController(device, viewPanel);
        final Camera camera = viewPanel.getCamera();

        // Cap pushed fully forward for a 16 ms frame: 240 units along the look direction, +Z.
        report(1, 0, -350, 0);
        controller.onFrame(viewPanel, 16);
        assertEquals(240, camera.getTransform().getTranslation().z, 1e-9);
        assertEquals(0, camera.getTransform().getTranslation().x, 1e-9);

        // Cap released and twisted fully: 15 degrees of yaw per 60 fps frame, 45 in 50 ms; the
        // camera stays in place.
        report(1, 0, 0, 0);
        report(2, 0, 0, -350);
        controller.onFrame(viewPanel, 50);
        assertEquals(Math.toRadians(45), camera.getTransform().getRotation().toAngles()[0], 1e-4);
        assertEquals(240, camera.getTransform().getTranslation().z, 1e-9);

        // Left button: the camera's own motion stops.
        report(2, 0, 0, 0);
        camera.getMovementVector().z = 0.5;
        report(3, 1, 0, 0);
        controller.onFrame(viewPanel, 16);
        assertEquals(0, camera.getMovementVector().z);
    }
}
