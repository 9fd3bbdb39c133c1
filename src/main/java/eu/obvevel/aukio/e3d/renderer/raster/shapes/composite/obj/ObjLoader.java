package eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.obj;

import eu.obvevel.aukio.e3d.geometry.Point3D;
import eu.obvevel.aukio.e3d.renderer.raster.Color;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.solidpolygon.SolidPolygon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Reads a Wavefront OBJ model, with the MTL material files it names, into an {@link ObjModel}.
 *
 * <p>Every face ({@code f}) becomes one {@link SolidPolygon} in the diffuse colour ({@code Kd}) of
 * the material last selected by {@code usemtl}; a face with no material, or with one that no
 * material file defines, takes {@link #DEFAULT_COLOR}. A face corner may be written as {@code v},
 * {@code v/vt}, {@code v//vn} or {@code v/vt/vn}; only the vertex index is read, and a negative
 * index counts back from the last vertex read so far. Faces are grouped under the latest
 * {@code o} or {@code g} name. Comments ({@code #}) and other statements are skipped.
 */
public final class ObjLoader {

    /**
     * Colour of faces whose material is missing: a light grey.
     */
    public static final Color DEFAULT_COLOR = new Color(204, 204, 204);

    private ObjLoader() {
    }

    /**
     * Reads a model. The stream is read to its end but not closed.
     *
     * @param stream   the OBJ text
     * @param name     the OBJ file name; material files are looked up in its directory
     * @param resolver opens a file that the OBJ refers to by name, null when there is none
     * @return the model, one polygon per face
     */
    public static ObjModel load(final InputStream stream, final String name,
                                final Function<String, InputStream> resolver) throws IOException {
        final String directory = name.substring(0, name.lastIndexOf('/') + 1);
        final List<Point3D> positions = new ArrayList<>();
        final Map<String, Color> materials = new HashMap<>();
        final ObjModel model = new ObjModel();
        Color color = DEFAULT_COLOR;
        String group = null;

        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            final String[] tokens = tokens(line);
            switch (tokens[0]) {
                case "v":
                    positions.add(new Point3D(Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]),
                            Double.parseDouble(tokens[3])));
                    break;
                case "f":
                    // Each face gets its own copies of its corners, so moving the vertices of one
                    // polygon never moves a neighbour that shares them in the file.
                    final Point3D[] corners = new Point3D[tokens.length - 1];
                    for (int i = 1; i < tokens.length; i++) {
                        final String corner = tokens[i];
                        final int slash = corner.indexOf('/');
                        final int index = Integer.parseInt(slash < 0 ? corner : corner.substring(0, slash));
                        corners[i - 1] = new Point3D(positions.get(index < 0 ? positions.size() + index : index - 1));
                    }
                    model.addShape(new SolidPolygon(corners, color), group);
                    break;
                case "usemtl":
                    color = materials.getOrDefault(tokens[1], DEFAULT_COLOR);
                    break;
                case "mtllib":
                    for (int i = 1; i < tokens.length; i++) {
                        final InputStream mtl = resolver.apply(directory + tokens[i]);
                        if (mtl != null) {
                            readMaterials(mtl, materials);
                        }
                    }
                    break;
                case "o":
                case "g":
                    group = tokens.length > 1 ? tokens[1] : null;
                    break;
                default:
                    break;
            }
        }
        return model;
    }

    /**
     * Reads the diffuse colour of each material in an MTL file into {@code materials} and closes
     * the stream.
     */
    private static void readMaterials(final InputStream stream, final Map<String, Color> materials)
            throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String material = null;
            String line;
            while ((line = reader.readLine()) != null) {
                final String[] tokens = tokens(line);
                if (tokens[0].equals("newmtl")) {
                    material = tokens[1];
                } else if (tokens[0].equals("Kd")) {
                    materials.put(material, new Color(Double.parseDouble(tokens[1]), Double.parseDouble(tokens[2]),
                            Double.parseDouble(tokens[3]), 1.0));
                }
            }
        }
    }

    /**
     * Splits a line without its comment into words; an empty line gives one empty word.
     */
    private static String[] tokens(final String line) {
        final int comment = line.indexOf('#');
        return (comment < 0 ? line : line.substring(0, comment)).trim().split("\\s+");
    }

}
