package eu.obvevel.aukio.e3d.renderer.raster.shapes.basic.texturedpolygon;

import eu.obvevel.aukio.e3d.geometry.Camera;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.texture.Texture;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Mesh block triangles that cross the near plane are clipped, and each clipped piece keeps the
 * texture perimeter of its own triangle, which its mip level is chosen by.
 */
class TriangleMeshBlockTest {

    @Test
    void eachClippedTriangleKeepsItsOwnTexturePerimeter() {
        // Two triangles with two corners behind the camera: each clips to three vertices.
        final double[] world = {0, 0, -50, 40, 0, -50, 0, 0, 100,
                0, 20, -50, 80, 20, -50, 0, 20, 100};
        final double[] uv = {0, 0, 1, 0, 0, 1, 0, 0, 8, 0, 0, 8};
        final Texture texture = new Texture(16, 16, 1);
        final TriangleMeshBlock block =
                new TriangleMeshBlock(world, uv, new Texture[]{texture, texture}, false);
        final ShapeCollection shapes = new ShapeCollection();
        shapes.addShape(block);
        final RenderingContext context = new RenderingContext(200, 150, 1, 1, 1);
        context.prepareForNewFrameRendering();
        shapes.transformShapes(new Camera(), context);

        final int slot = context.vertexSlot;
        for (int tri = 0; tri < 2; tri++) {
            final int clip = block.clipOffset(slot, tri);
            assertEquals(3, block.clipCount(slot, tri), "triangle " + tri);
            assertEquals(block.uvPerimeter(tri), block.clipUvPerimeter(slot, clip), 1e-9, "triangle " + tri);
        }
    }
}
