package eu.obvevel.aukio.e3d.examples;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.TextPointer;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.textEditorComponent.LookAndFeel;
import eu.obvevel.aukio.e3d.gui.textEditorComponent.TextEditComponent;
import eu.obvevel.aukio.e3d.math.Transform;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;

/**
 * A 5x5 grid of text editors floating in front of the camera. Click one to give it the keyboard
 * and type into it; Escape gives the keyboard back to the camera navigation.
 */
public class TextEditorDemo {

    private static final int GRID_SIZE = 5;

    /**
     * Rows and columns of each editor: 160 by 160 world units.
     */
    private static final TextPointer EDITOR_DIMENSIONS = new TextPointer(10, 20);

    /**
     * Distance between the centres of neighbouring editors.
     */
    private static final double SPACING = 180;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Text editors");
        buildScene(
                viewFrame.getViewPanel().getRootShapeCollection(),
                viewFrame.getViewPanel().getLightingManager(),
                viewFrame.getViewPanel().getCamera()
        );
        viewFrame.getViewPanel().repaintDuringNextViewUpdate();
    }

    /**
     * Builds the grid of editors in the plane z = 0, facing the camera, which looks at its centre
     * from close enough to read the middle editors.
     *
     * @param shapes   root shape collection to draw into
     * @param lighting lighting manager (the editors are not lit)
     * @param camera   camera to place in front of the grid
     */
    public static void buildScene(ShapeCollection shapes, LightingManager lighting, Camera camera) {
        camera.getTransform().set(0, 0, -400, 0, 0, 0);

        for (int row = 0; row < GRID_SIZE; row++) {
            for (int column = 0; column < GRID_SIZE; column++) {
                final double x = (column - (GRID_SIZE - 1) / 2.0) * SPACING;
                final double y = (row - (GRID_SIZE - 1) / 2.0) * SPACING;
                final TextEditComponent editor = new TextEditComponent(
                        new Transform(new Point3D(x, y, 0)),
                        EDITOR_DIMENSIONS, new LookAndFeel());
                editor.setText("Editor " + (row * GRID_SIZE + column + 1) + "\n"
                        + "Click here, type.\n"
                        + "Esc: leave editor");
                shapes.addShape(editor);
            }
        }
    }
}
