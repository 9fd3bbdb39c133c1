package eu.obvevel.aukio.e3d.examples.village_demo;

import eu.obvevel.aukio.e3d.renderer.raster.ShapeCollection;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightSource;
import eu.obvevel.aukio.e3d.renderer.raster.lighting.LightingManager;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The village is built after the command line: its grid of houses and whether the streets have
 * lamps.
 */
class VillageDemoTest {

    @Test
    void colsRowsAndNoStreetLightsShapeTheVillageBuilt() {
        final VillageDemo.Spec spec =
                VillageDemo.parseArgs(new String[]{"--cols=2", "--rows=1", "--no-street-lights"});
        final ShapeCollection shapes = new ShapeCollection();
        final LightingManager lighting = new LightingManager();
        VillageDemo.buildVillage(shapes, lighting, spec);

        // Two houses in one row, of one and three storeys: a lamp per storey and the moon, no
        // street lamps; main sizes the bake's light count after the same total.
        final List<LightSource> lights = lighting.getLights();
        assertEquals(5, lights.size());
        assertEquals(5, spec.totalLamps());
        // The storey lamps hang in the one row at z 0, in the two houses 3200 apart along X.
        final List<Double> lampXs = new ArrayList<>();
        for (final LightSource lamp : lights.subList(0, 4)) {
            assertEquals(0, lamp.getPosition().z);
            lampXs.add(lamp.getPosition().x);
        }
        assertEquals(List.of(-800.0, 2400.0, 3200.0, 4000.0), lampXs);
    }
}
