package eu.obvevel.aukio.e3d.examples;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RGBCubeDemoTest {

    @Test
    void plateColourFollowsItsGridPosition() {
        assertEquals(0xFF000000, RGBCubeDemo.plateColor(0, 0, 0).toInt());
        assertEquals(0xFFFF0000, RGBCubeDemo.plateColor(9, 0, 0).toInt());
        assertEquals(0xFF00FF00, RGBCubeDemo.plateColor(0, 9, 0).toInt());
        assertEquals(0xFF0000FF, RGBCubeDemo.plateColor(0, 0, 9).toInt());
    }
}
