/*
 * Feeds OBJ text through ObjLoader.load with an in-memory resolver for companion files and checks
 * the SolidPolygons the model yields. The tests cover faces taking usemtl colours from an mtllib
 * resolved beside the OBJ, negative indices in plain, v/vt/vn and v//vn corner forms, and the
 * fallback to ObjLoader.DEFAULT_COLOR when a library or a material is absent.
 */
package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.obj;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ObjLoaderTest {

    /**
     * Kd gives fractions that the assertions expect scaled to 0..255, so Kd 1 0 0 becomes 255 0 0;
     * the library also holds a comment line and a value written as 1.0.
     */
    private static final String MTL = "newmtl red\nKd 1 0 0\n# a comment\nnewmtl blue\nKd 0 0 1.0\n";

    private static List<SolidPolygon> load(final String obj, final String name, final Map<String, String> files)
            throws IOException {
        // Any name not in the map resolves to null, which is how a missing companion file is
        // modelled.
        final ObjModel model = ObjLoader.load(stream(obj), name, file -> files.containsKey(file) ? stream(files.get(file)) : null);
        return model.extractSolidPolygons();
    }

    private static InputStream stream(final String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertCorner(final double x, final double y, final double z, final SolidPolygon polygon,
                                     final int corner) {
        final Point3D c = polygon.vertices.get(corner).coordinate;
        // Joining the three coordinates into one text makes a failure show the whole corner at
        // once.
        assertEquals(x + " " + y + " " + z, c.x + " " + c.y + " " + c.z);
    }

    private static void assertColor(final int r, final int g, final int b, final SolidPolygon polygon) {
        final Color c = polygon.getColor();
        assertEquals(r + " " + g + " " + b, c.r + " " + c.g + " " + c.b);
    }

    @Test
    void readsFacesWithTheirMaterialsFromTheLibraryBesideTheObj() throws IOException {
        // The loader must ask for models/box.mtl, so mtllib names resolve against the OBJ's own
        // directory.
        final List<SolidPolygon> polygons = load("# quad and triangle\nmtllib box.mtl\n"
                        + "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 2\n"
                        + "o quad\nusemtl red\nf 1 2 3 4\ng tri\nusemtl blue\nf 1 2 5 # last\n",
                "models/box.obj", Map.of("models/box.mtl", MTL));

        assertEquals(2, polygons.size());
        assertEquals(4, polygons.get(0).vertices.size());
        // Corner 2 of f 1 2 3 4 is the third vertex, (1, 1, 0).
        assertCorner(1, 1, 0, polygons.get(0), 2);
        assertColor(255, 0, 0, polygons.get(0));
        assertEquals(3, polygons.get(1).vertices.size());
        // Corner 2 of f 1 2 5 is vertex 5, (0, 0, 2); the trailing comment must not become a
        // fourth corner.
        assertCorner(0, 0, 2, polygons.get(1), 2);
        assertColor(0, 0, 255, polygons.get(1));
    }

    @Test
    void negativeIndicesCountBackFromTheLastVertexInEveryCornerForm() throws IOException {
        // Only v lines count: four of them, so -4 is (0 0 0), -3 is (1 0 0) and -2 is (0 1 0),
        // while the later v 5 5 5 is -1.
        final List<SolidPolygon> polygons = load("v 0 0 0\nv 1 0 0\nv 0 1 0\nvt 0 0\nvn 0 0 1\n"
                + "v 5 5 5\nf -4/1/1 -3//1 -2/1\n", "a.obj", Map.of());

        assertCorner(0, 0, 0, polygons.get(0), 0);
        assertCorner(1, 0, 0, polygons.get(0), 1);
        assertCorner(0, 1, 0, polygons.get(0), 2);
    }

    @Test
    void missingMaterialsTakeTheDefaultColour() throws IOException {
        // gone.mtl has no entry; the first face has no usemtl, and the second names green, which
        // the library never defines.
        final List<SolidPolygon> polygons = load("mtllib a.mtl\nmtllib gone.mtl\nv 0 0 0\nv 1 0 0\nv 0 1 0\n"
                + "f 1 2 3\nusemtl green\nf 1 2 3\n", "a.obj", Map.of("a.mtl", MTL));

        assertEquals(ObjLoader.DEFAULT_COLOR, polygons.get(0).getColor());
        assertEquals(ObjLoader.DEFAULT_COLOR, polygons.get(1).getColor());
    }
}
