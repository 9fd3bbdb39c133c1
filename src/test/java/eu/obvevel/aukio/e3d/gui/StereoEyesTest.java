package eu.obvevel.aukio.e3d.gui;

import eu.obvevel.aukio.e3d.examples.stereo_demo.StereoDemo;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.StereoEye;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * In stereo mode the panel draws the scene once per eye, from half the eye distance to either
 * side of the camera along the camera's own right axis.
 */
class StereoEyesTest {

    private final ViewPanel viewPanel = new ViewPanel();

    @AfterEach
    void stopPanel() {
        viewPanel.stop();
    }

    /** Where the panel's pass for the eye, in its half of the view, sees the scene from. */
    private Point3D viewer(final StereoEye eye) throws ReflectiveOperationException {
        // The pass the render thread runs per eye; headless no frame reaches it.
        final Method transformPass = ViewPanel.class.getDeclaredMethod("transformPass",
                StereoEye.class, int.class, int.class);
        transformPass.setAccessible(true);
        final RenderingContext pass = (RenderingContext) transformPass.invoke(viewPanel, eye, 320,
                eye == StereoEye.RIGHT ? 320 : 0);
        viewPanel.getRootShapeCollection().drainTransformShapes(pass);
        return new Point3D(pass.viewerPosition.x, pass.viewerPosition.y, pass.viewerPosition.z);
    }

    @Test
    void eyesSitToEitherSideAlongTheTurnedCamerasRightAxis() throws ReflectiveOperationException {
        StereoDemo.buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(),
                viewPanel.getCamera());
        viewPanel.setStereoModeEnabled(true);
        viewPanel.setSize(640, 480);
        // Lays out the frame for two viewports.
        viewPanel.ensureThatViewIsUpToDate();
        // Turned a quarter to look along -X, the camera has its right along +Z.
        viewPanel.getCamera().getTransform().set(100, -50, 200, Math.PI / 2, 0, 0);

        final double half = viewPanel.getStereoIPD() / 2;
        final Point3D left = viewer(StereoEye.LEFT);
        final Point3D right = viewer(StereoEye.RIGHT);
        assertEquals(100, left.x, 1e-9);
        assertEquals(100, right.x, 1e-9);
        assertEquals(-50, left.y, 1e-9);
        assertEquals(-50, right.y, 1e-9);
        assertEquals(200 - half, left.z, 1e-9);
        assertEquals(200 + half, right.z, 1e-9);
        // The camera itself stays where it was.
        assertEquals(200, viewPanel.getCamera().getTransform().getTranslation().z);
    }
}
