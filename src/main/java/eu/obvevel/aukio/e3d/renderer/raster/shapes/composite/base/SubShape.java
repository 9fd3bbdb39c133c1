package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base;

import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;

/**
 * A shape inside a composite, with the group it belongs to (null when ungrouped) and whether
 * it is shown.
 */
public class SubShape {

    private final AbstractShape shape;
    private String group;
    private boolean visible = true;

    public SubShape(final AbstractShape shape) {
        this.shape = shape;
    }

    public AbstractShape getShape() {
        return shape;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    public boolean isUngrouped() {
        return group == null;
    }

    public boolean matchesGroup(final String groupId) {
        return group != null && group.equals(groupId);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }
}
