package eu.obvevel.aukio.e3d.renderer.raster.shapes;

import eu.obvevel.aukio.e3d.geometry.Box;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;
import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.RenderAggregator;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;

/**
 * Base of everything that can be put into a scene.
 */
public abstract class AbstractShape {

    /**
     * Receives the mouse events of this shape; null when the shape does not react to the mouse.
     */
    protected MouseInteractionController mouseInteractionController;

    public void setMouseInteractionController(final MouseInteractionController mouseInteractionController) {
        this.mouseInteractionController = mouseInteractionController;
    }

    /**
     * Axis-aligned bounds in the shape's own coordinates.
     */
    public abstract Box getBoundingBox();

    /**
     * Rough cost of transforming this shape, used to split the transform work across threads.
     */
    public int getTransformWeight(final RenderingContext renderingContext) {
        return 1;
    }

    /**
     * Takes the shape through the transform stack into camera and screen space and queues what
     * is to be painted into the aggregator.
     */
    public abstract void transform(TransformStack transforms, RenderAggregator aggregator,
                                   RenderingContext renderingContext);
}
