/*
 * Builds a mountain scene: main places the camera and ambient light, asks DiamondSquare for a
 * square heightmap of GRID_SIZE samples, has buildTerrain turn it into a mesh, and then adds three
 * coloured lights. buildTerrain first turns every sample into a point, then splits each grid cell
 * into two triangles. addTriangle colours each triangle by its mean height through colorForHeight
 * and turns on shading and backface culling, so the lights shade the slopes. Each light is added
 * twice, to the lighting manager for shading and as a marker shape so its position can be seen.
 */
package eu.obvevel.aukio.e3d.examples.terrain_demo;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.gui.ViewFrame;
import eu.obvevel.aukio.e3d.gui.ViewPanel;
import eu.obvevel.aukio.e3d.math.DiamondSquare;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightSourceMarker;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.base.AbstractCompositeShape;

/**
 * Procedural mountains: a Diamond-Square heightmap turned into a shaded triangle mesh, lit by
 * three coloured lights.
 */
public class TerrainDemo {

    /** Heightmap size; Diamond-Square needs 2^n + 1. */
    private static final int GRID_SIZE = 65;
    /** World units between neighbouring heightmap samples. */
    private static final double CELL = 30.0;
    private static final double MAX_HEIGHT = 500.0;

    public static void main(String[] args) {
        var viewFrame = new ViewFrame("Procedural Terrain");
        ViewPanel viewPanel = viewFrame.getViewPanel();
        viewPanel.getCamera().getTransform().set(0, -900, -1500, 0, -0.45, 0);
        viewPanel.getLightingManager().setAmbientLight(Color.hex("202020"));

        double[][] heights = DiamondSquare.generateMap(GRID_SIZE, 0, MAX_HEIGHT, 7);
        viewPanel.getRootShapeCollection().addShape(buildTerrain(heights, CELL));
        addLights(viewPanel.getLightingManager(), viewPanel.getRootShapeCollection());
        viewPanel.repaintDuringNextViewUpdate();
    }

    /**
     * A mesh of two triangles per heightmap cell, centred on the origin. A height h puts the
     * vertex h units above the ground (at y = -h, since Y points down); triangles face up.
     */
    public static AbstractCompositeShape buildTerrain(double[][] heights, double cell) {
        int size = heights.length;
        // Half the mesh width, which centres the grid on the origin: 64 cells × 30 / 2 = 960, so x
        // and z run from -960 to 960.
        double offset = (size - 1) * cell / 2;
        Point3D[][] points = new Point3D[size][size];
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // The first heightmap index is taken as the Z row and the second as the X column.
                points[z][x] = Point3D.point(x * cell - offset, -heights[z][x], z * cell - offset);
            }
        }
        var terrain = new AbstractCompositeShape();
        // Stops one short of the edge because each cell uses its right and lower neighbours: 65
        // samples give 64 × 64 cells, or 8192 triangles.
        for (int z = 0; z + 1 < size; z++) {
            for (int x = 0; x + 1 < size; x++) {
                Point3D p00 = points[z][x], p10 = points[z][x + 1];
                Point3D p01 = points[z + 1][x], p11 = points[z + 1][x + 1];
                // Both triangles share the p00–p11 diagonal and have the same winding in the XZ
                // plane, so culling treats the two halves of a cell alike.
                addTriangle(terrain, p00, p10, p11);
                addTriangle(terrain, p00, p11, p01);
            }
        }
        return terrain;
    }

    private static void addTriangle(AbstractCompositeShape terrain, Point3D a, Point3D b, Point3D c) {
        // Negating the mean y turns it back into a height. For example, heights 100, 200 and 300
        // have a mean of 200, which is rock.
        var triangle = new SolidPolygon(a, b, c, colorForHeight(-(a.y + b.y + c.y) / 3));
        triangle.setShadingEnabled(true);
        triangle.setBackfaceCulling(true);
        terrain.addShape(triangle);
    }

    /** Grass in the valleys, rock on the slopes, snow on the peaks. */
    private static Color colorForHeight(double height) {
        // With MAX_HEIGHT 500, the limits are 175 for grass and 350 for rock.
        if (height < MAX_HEIGHT * 0.35) return Color.hex("4C7A3A");
        if (height < MAX_HEIGHT * 0.7) return Color.hex("7A6A55");
        return Color.hex("F0F0F0");
    }

    private static void addLights(LightingManager lighting, ShapeCollection shapes) {
        addLight(lighting, shapes, Point3D.point(-700, -900, -300), Color.hex("FF6040"));
        addLight(lighting, shapes, Point3D.point(700, -900, -300), Color.hex("40FF60"));
        addLight(lighting, shapes, Point3D.point(0, -900, 700), Color.hex("6080FF"));
    }

    private static void addLight(LightingManager lighting, ShapeCollection shapes, Point3D position, Color color) {
        lighting.addLight(new LightSource(position, color, 100.0));
        // The marker sits exactly where the light is.
        shapes.addShape(new LightSourceMarker(position, color));
    }
}
