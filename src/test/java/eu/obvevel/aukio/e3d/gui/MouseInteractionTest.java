package eu.obvevel.aukio.e3d.gui;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.humaninput.InputManager;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.SegmentRenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.solid.SolidPolygonCube;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A shape with a mouse interaction controller hears the cursor entering it, a click on it and
 * the cursor leaving it, from the mouse events of the view.
 */
class MouseInteractionTest {

    private final ViewPanel viewPanel = new ViewPanel();

    private final List<String> heard = new ArrayList<>();

    @AfterEach
    void stopPanel() {
        viewPanel.stop();
    }

    /**
     * One frame: the panel hands the mouse to the frame's context; then, as its paint and flush
     * do, the shapes are painted in a tile, the tile's hit goes to the context and the context
     * dispatches the event.
     */
    private void frame() {
        viewPanel.ensureThatViewIsUpToDate();
        final RenderingContext context = viewPanel.getRenderingContext();
        final ShapeCollection shapes = viewPanel.getRootShapeCollection();
        shapes.transformShapes(viewPanel.getCamera(), context);
        shapes.sortShapes(context.vertexSlot);
        final SegmentRenderingContext tile =
                new SegmentRenderingContext(context, 0, context.height, 0);
        shapes.paintShapes(tile);
        if (tile.getSegmentMouseHit() != null) {
            context.setCurrentObjectUnderMouseCursor(tile.getSegmentMouseHit());
        }
        context.handlePossibleComponentMouseEvent(viewPanel.getKeyboardFocusStack());
    }

    private MouseEvent mouse(final int id, final int x, final int button) {
        return new MouseEvent(viewPanel, id, 0, 0, x, 30, 1, false, button);
    }

    @Test
    void shapeHearsEnterClickAndExitWhenTheCursorLeavesTheView() {
        final SolidPolygonCube cube = new SolidPolygonCube(new Point3D(0, 0, 300), 50, Color.RED);
        cube.setMouseInteractionController(new MouseInteractionController() {
            @Override
            public boolean mouseClicked(final int button) {
                return heard.add("click " + button);
            }

            @Override
            public boolean mouseEntered() {
                return heard.add("enter");
            }

            @Override
            public boolean mouseExited() {
                return heard.add("exit");
            }
        });
        viewPanel.getRootShapeCollection().addShape(cube);
        viewPanel.setSize(80, 60);
        final InputManager input = viewPanel.getInputManager();

        // The cursor moves onto the cube in the middle of the view, clicks, and leaves the view.
        input.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 40, MouseEvent.NOBUTTON));
        frame();
        input.mouseClicked(mouse(MouseEvent.MOUSE_CLICKED, 40, MouseEvent.BUTTON1));
        frame();
        input.mouseExited(mouse(MouseEvent.MOUSE_EXITED, -5, MouseEvent.NOBUTTON));
        frame();
        assertEquals(List.of("enter", "click 1", "exit"), heard);
    }
}
