package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.gui.humaninput.MouseEvent;
import eu.obvevel.aukio.e3d.gui.humaninput.MouseInteractionController;

import java.awt.Graphics2D;
import java.util.function.Consumer;

/**
 * Segment-specific rendering context that shares buffers with the parent
 * but maintains its own mouse hit tracking. Used by multi-threaded rendering
 * to avoid race conditions on mouse hit state.
 */
public class SegmentRenderingContext extends RenderingContext {

    /**
     * Needed for the segment graphics array and the shared mouse event, which the super
     * constructor does not hold.
     */
    private final RenderingContext parent;
    private final int segmentIndex;
    /** Mouse hit controller discovered while this segment rasterized. Stored
     *  on the segment (not on the shared parent) so concurrent segments don't
     *  overwrite each other's result. */
    private MouseInteractionController segmentMouseHit;
    private double segmentMouseHitU = Double.NaN;
    private double segmentMouseHitV = Double.NaN;

    public SegmentRenderingContext(RenderingContext parent, int renderMinY, int renderMaxY,
                                   int segmentIndex) {
        super(parent, renderMinY, renderMaxY);
        this.parent = parent;
        this.segmentIndex = segmentIndex;
    }

    @Override
    public void executeWithGraphics(Consumer<Graphics2D> operation) {
        // There is no lock here, unlike the base method. Each segment draws through its own
        // clipped Graphics2D taken from the parent, because its own array is null.
        operation.accept(parent.getSegmentGraphics(segmentIndex));
    }


    @Override
    public MouseEvent getMouseEvent() {
        // The event lives on the parent, so every segment and the parent see the same one.
        return parent.getMouseEvent();
    }


    @Override
    public void setMouseEvent(MouseEvent mouseEvent) {
        parent.setMouseEvent(mouseEvent);
    }


    @Override
    public synchronized void setCurrentObjectUnderMouseCursor(
            MouseInteractionController controller) {
        setCurrentObjectUnderMouseCursor(controller, Double.NaN, Double.NaN);
    }

    @Override
    public synchronized void setCurrentObjectUnderMouseCursor(
            MouseInteractionController controller, double textureU, double textureV) {
        // The parent's hit fields stay untouched. Within a segment the last reported hit wins, and
        // the caller must read it through getSegmentMouseHit.
        segmentMouseHit = controller;
        segmentMouseHitU = textureU;
        segmentMouseHitV = textureV;
    }

    /** Segment-local result. */
    public MouseInteractionController getSegmentMouseHit() { return segmentMouseHit; }

    public double getSegmentMouseHitU() { return segmentMouseHitU; }

    public double getSegmentMouseHitV() { return segmentMouseHitV; }

    @Override
    public synchronized MouseInteractionController getCurrentObjectUnderMouseCursor() {
        // Return the segment-local hit rather than the parent's — keeps
        // concurrent segments from seeing each other's writes.
        return segmentMouseHit;
    }
}
