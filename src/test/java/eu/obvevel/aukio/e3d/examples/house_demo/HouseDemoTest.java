package eu.obvevel.aukio.e3d.examples.house_demo;

import eu.obvevel.aukio.e3d.headless.Snapshot;
import eu.obvevel.aukio.e3d.renderer.raster.RenderingContext;
import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.composite.LightmappedCompositeShape;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The House demo's hall: three rooms in a row, walkable from one to the next through the
 * partitions' doorways, each room lit by a ceiling light of its own colour.
 */
class HouseDemoTest {

    private final ShapeCollection shapes = new ShapeCollection();

    private final LightingManager lighting = new LightingManager();

    /**
     * Distance to the first surface straight ahead, from head height in the middle of the left
     * room, at the given Z, looking along +X.
     */
    private double distanceAhead(final double z) {
        final RenderingContext context = new RenderingContext(64, 48, 1);
        context.lightingManager = lighting;
        final String pose = "-800, -120, " + z + ", " + (-Math.PI / 2) + ", 0, 0";
        Snapshot.renderInto(shapes, Snapshot.cameraFromPose(pose), context, 0);
        // The depth buffer holds the inverse distance.
        return 1 / context.depth[24 * 64 + 32];
    }

    @Test
    void doorwaysJoinTheThreeRoomsAndEachRoomHasALightOfItsOwnColour() {
        // As main builds the scene.
        final LightmappedCompositeShape house = new LightmappedCompositeShape();
        house.setLightmappingEnabled(true);
        HouseDemo.buildHouse(house);
        HouseDemo.addFurniture(house);
        shapes.addShape(house);
        HouseDemo.addLights(lighting, shapes);

        // Through both doorways the far end wall, 2000 away; beside them the first partition.
        assertEquals(2000, distanceAhead(0), 5);
        assertEquals(395, distanceAhead(200), 5);

        // Rooms span X -1200..-400, -400..400 and 400..1200; ceiling lights hang above Y -200.
        final List<Integer> litRooms = new ArrayList<>();
        final Set<Integer> colours = new HashSet<>();
        for (final LightSource light : lighting.getLights()) {
            if (light.getPosition().y < -200) {
                litRooms.add((int) Math.floor((light.getPosition().x + 1200) / 800));
                colours.add(light.getColor().toInt());
            }
        }
        assertEquals(List.of(0, 1, 2), litRooms);
        assertEquals(3, colours.size());
    }
}
