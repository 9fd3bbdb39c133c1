/*
 * Starts the Game of Life demo: it opens a window, fills its scene with a Matrix of cells, a
 * reference grid and a help text panel, then takes keyboard focus so key presses drive the matrix.
 * run builds the scene before pushing itself as focus owner, so the static matrix already exists
 * when the first key arrives. Enter and space advance the simulation, 'c' clears it, and every
 * other key falls through to the inherited navigation handling.
 */
package eu.obvevel.aukio.e3d.examples.life_demo;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.geometry.Rectangle;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.gui.humaninput.WorldNavigationUserInputTracker;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.line.LineAppearance;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.textcanvas.TextCanvas;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.wireframe.Grid2D;

import java.awt.event.KeyEvent;

/// Implements simple Game of Life demonstration program.
///
/// Usage: Run main method. Wait till 3D world loads. Close window to stop the
/// program.
public class Main extends WorldNavigationUserInputTracker {

    /**
     * Shared between the static buildScene and the instance keyPressed; buildScene must run first,
     * and each call replaces the previous matrix.
     */
    private static Matrix matrix;

    public static void main(String[] args) {
        new Main().run();
    }

    /**
     * Build the game of life scene content.
     *
     * @param shapes the target shape collection that receives the matrix, grid and help panel
     * @param lighting the lighting manager for scene lights
     * @param camera the camera for the scene
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {

        // initialize viewing direction

        camera.getTransform().set(855.83, -174.40, -31.46,
                1.58, -0.02, -0.00);

        // add matrix with stars
        matrix = new Matrix(Point3D.origin());
        shapes.addShape(matrix);

        shapes.addShape(createHelpPanel());

        // add grid
        shapes.addShape(createGrid());
    }

    @Override
    public boolean keyPressed(KeyEvent event, ViewPanel viewPanel) {

        // Enter evolves while leaving history stars, space evolves without them, and 'c' clears
        // cells and stars; all other keys go to the superclass.
        switch (event.getKeyChar()) {

            case '\n':
                matrix.evolve(true);
                break;
            case ' ':
                matrix.evolve(false);
                break;
            case 'c':
                matrix.clear();
                break;

            default:
                return super.keyPressed(event, viewPanel);
        }

        // Reached only for the three handled keys, which mark the event as consumed.
        return true;

    }

    private void run() {
        ViewFrame viewFrame = new ViewFrame("Game of Life");
        ViewPanel viewPanel = viewFrame.getViewPanel();

        buildScene(viewPanel.getRootShapeCollection(), viewPanel.getLightingManager(), viewPanel.getCamera());

        // Registering this object as focus owner is what routes key events to keyPressed.
        viewPanel.getKeyboardFocusStack().pushFocusOwner(this);

        // Asks the panel to draw the newly built scene on its next view update.
        viewPanel.repaintDuringNextViewUpdate();
    }

    private static Grid2D createGrid() {
        // The grid is offset by 100 along y from the cell plane at y = 0, on the opposite side
        // from the negative-y direction that stars move in.
        Transform transform = Transform.fromAngles(0, 100, 0, 0, Math.PI / 2.0, 0.0);
        return new Grid2D(transform, new Rectangle(800), 5, 5,
                new LineAppearance(3.0, Color.hex("FF000050")));
    }

    private static TextCanvas createHelpPanel() {
        final String helpText = """
                === CONWAY'S GAME OF LIFE ===

                RULES:
                - Live cell with 2-3 neighbors survives
                - Dead cell with 3 neighbors becomes alive
                - All other cells die or stay dead

                KEYBOARD:
                Space  - Evolve one generation
                Enter  - Evolve with history trail
                C      - Clear the matrix
                Arrows - Move camera

                MOUSE:
                Click  - Toggle cell state
                Hover  - Highlight cell""";

        // Placed at (500, -80, 0) and turned by -π/2.
        var location = Transform.fromAngles(Point3D.point(500, -80, 0), -Math.PI / 2, 0);
        // The help text has 16 lines and its longest line is 42 characters, which fits within the
        // 16 and 45 given here.
        TextPointer dimensions = new TextPointer(16, 45);
        TextCanvas panel = new TextCanvas(location, dimensions, Color.WHITE, Color.hex("000050C8"));
        panel.setText(helpText);

        return panel;
    }
}
