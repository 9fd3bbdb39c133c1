package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.obj;

import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightmappedCompositeShape;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.SubShape;

import java.util.ArrayList;
import java.util.List;

/**
 * A model read by {@link ObjLoader}: one {@link SolidPolygon} per face, in the colour of its
 * material and grouped by the model's object and group names. Like any
 * {@link LightmappedCompositeShape} it can be lightmapped and baked by the global illumination.
 */
public class ObjModel extends LightmappedCompositeShape {

    /**
     * Returns the model's polygons in file order. They are the model's own, so moving their
     * vertices reshapes the model.
     */
    public List<SolidPolygon> extractSolidPolygons() {
        final List<SolidPolygon> polygons = new ArrayList<>();
        for (final SubShape subShape : getSubShapesRegistry()) {
            if (subShape.getShape() instanceof SolidPolygon) {
                polygons.add((SolidPolygon) subShape.getShape());
            }
        }
        return polygons;
    }

}
