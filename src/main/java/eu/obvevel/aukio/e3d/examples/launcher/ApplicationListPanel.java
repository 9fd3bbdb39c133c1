/*
 * Builds the launcher's demo list as a two-column Swing panel, with one button per demo on the
 * left and a one-line description on the right, grouped under two bold section headers. The rows
 * come from two static arrays of DemoEntry records, which the constructor walks in order. For each
 * header and row, addSectionHeader and addDemoEntries append the components to one vertical
 * sequence and to the two horizontal column groups, because GroupLayout needs every component
 * placed in both dimensions. Each button is driven by a small AbstractAction subclass: its NAME
 * becomes the button text, and a click calls the matching demo's main method with a null argument
 * array.
 */
package eu.obvevel.aukio.e3d.examples.launcher;

import eu.obvevel.aukio.e3d.examples.OctreeDemo;
import eu.obvevel.aukio.e3d.examples.RGBCubeDemo;
import eu.obvevel.aukio.e3d.examples.RainingNumbersDemo;
import eu.obvevel.aukio.e3d.examples.SineHeightmap;
import eu.obvevel.aukio.e3d.examples.TextEditorDemo;
import eu.obvevel.aukio.e3d.examples.TextEditorDemo2;
import eu.obvevel.aukio.e3d.examples.benchmark.GraphicsBenchmark;
import eu.obvevel.aukio.e3d.examples.essentials.CSGDemo;
import eu.obvevel.aukio.e3d.examples.essentials.CoordinateSystemDemo;
import eu.obvevel.aukio.e3d.examples.essentials.LightSourceDemo;
import eu.obvevel.aukio.e3d.examples.essentials.MinimalExample;
import eu.obvevel.aukio.e3d.examples.essentials.ShapeGalleryDemo;
import eu.obvevel.aukio.e3d.examples.essentials.WindingOrderDemo;
import eu.obvevel.aukio.e3d.examples.fullscreen_demo.FullscreenDemo;
import eu.obvevel.aukio.e3d.examples.galaxy_demo.PointCloudDemo;
import eu.obvevel.aukio.e3d.examples.gi_radius_demo.GiRadiusDemo;
import eu.obvevel.aukio.e3d.examples.graph_demo.MathGraphsDemo;
import eu.obvevel.aukio.e3d.examples.head_tracking_demo.HeadTrackingDemo;
import eu.obvevel.aukio.e3d.examples.house_demo.HouseDemo;
import eu.obvevel.aukio.e3d.examples.obj_loader_demo.ObjLoaderDemo;
import eu.obvevel.aukio.e3d.examples.spacemouse_demo.SpaceMouseDemo;
import eu.obvevel.aukio.e3d.examples.stereo_demo.StereoDemo;
import eu.obvevel.aukio.e3d.examples.terrain_demo.TerrainDemo;
import eu.obvevel.aukio.e3d.examples.village_demo.VillageDemo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Main puts this package-private panel in the centre of the launcher frame. Its layout is fixed
 * once in the constructor, so adding a demo means adding a DemoEntry and an action class, without
 * touching the layout code.
 */
class ApplicationListPanel extends JPanel {
    private static final long serialVersionUID = 2012721856427052560L;

    /**
     * Preferred width given to every demo button so that the button column lines up whatever the
     * label length; the height stays whatever the button computes for its own text.
     */
    private static final int BUTTON_WIDTH = 160;
    /**
     * Pixels inserted between the button column and the description column in the horizontal
     * group.
     */
    private static final int GAP = 12;
    /**
     * Pixels of empty border above a section header that follows earlier rows.
     */
    private static final int SECTION_TOP_MARGIN = 16;

    /**
     * One launcher row: the description becomes the label beside the button, and the action
     * supplies both the button text (its NAME value) and what a click does.
     */
    private record DemoEntry(String name, String description, AbstractAction action) {
    }

    /**
     * Rows shown under the Essentials header; array order is display order, top to bottom.
     */
    private static final DemoEntry[] ESSENTIALS = {
            new DemoEntry("Minimal example", "Minimal example showing a single red box", new ShowMinimalExample()),
            new DemoEntry("Coordinate system", "Coordinate system axes: X (red), Y (green), Z (blue)", new ShowCoordinateSystem()),
            new DemoEntry("Winding order", "Triangle demo for winding order & backface culling", new ShowWindingOrder()),
            new DemoEntry("Shape gallery", "All 3D shapes with orbiting colored light sources", new ShowShadedShapes()),
            new DemoEntry("CSG demo", "Boolean operations: union, subtract, intersect on 3D shapes", new ShowCSG()),
            new DemoEntry("Light sources", "Sphere illuminated by 2 colored lights (yellow + blue)", new ShowLightSources()),
            new DemoEntry("House", "Walkable 3-room house, each room lit by a different color", new ShowHouseDemo()),
            new DemoEntry("Village (GI stress)", "Multi-house, multi-floor night village — GI bake scaling test bed", new ShowVillageDemo()),
            new DemoEntry("GI radius bubble", "48 000-unit tower district of lean mesh blocks — lightmaps only near the camera", new ShowGiRadiusDemo()),
            new DemoEntry("Fullscreen demo", "Warp starfield in borderless fullscreen — press F11 to toggle", new ShowFullscreenDemo()),
            new DemoEntry("Stereoscopic 3D", "Side-by-side stereo rendering for XR glasses — press SHIFT+F11", new ShowStereoDemo()),
            new DemoEntry("Head tracking", "Compass ring around you — plug in RayNeo glasses and look around", new ShowHeadTrackingDemo()),
            new DemoEntry("SpaceMouse 6DOF", "Fly with a 3Dconnexion SpaceMouse — cap moves, tilts and twists", new ShowSpaceMouseDemo())
    };

    /**
     * Rows shown under the Demos header, below every ESSENTIALS row.
     */
    private static final DemoEntry[] OTHER_DEMOS = {
            new DemoEntry("Game of Life", "Conway's Game of Life with 3D visualization", new ShowGameOfLife()),
            new DemoEntry("Text editors", "5x5 grid of 3D text editor components", new ShowTextEditors()),
            new DemoEntry("Text editors city", "3D city of text editor panels as buildings", new ShowTextEditors2()),
            new DemoEntry("Math graphs demo", "Function graphs (sin, cos, tan) rendered in 3D", new ShowMathGraphs()),
            new DemoEntry("Sine heightmap", "Two wobbly sine wave surfaces with central sphere", new ShowSineHeightmap()),
            new DemoEntry("Volumetric Octree", "Octree-based rendering with on-demand raytracing", new ShowOctree()),
            new DemoEntry("Point cloud galaxy", "Spiral galaxy with 10,000 glowing points", new ShowPointCloud()),
            new DemoEntry("Raining numbers", "Numbers falling through 3D space like rain", new ShowRain()),
            new DemoEntry("Procedural Terrain", "Procedural mountains with 3 colored light sources", new ShowTerrainDemo()),
            new DemoEntry("RGB cube", "10x10x10 grid of textured square plates (X=Red, Y=Green, Z=Blue)", new ShowRGBCube()),
            new DemoEntry("OBJ loader city", "Wavefront OBJ model (choice of 2 3D Synthezier cities) with MTL materials", new ShowObjLoaderDemo()),
            new DemoEntry("Graphics benchmark", "Automated performance measuring FPS across modes", new ShowGraphicsBenchmark())
    };

    /**
     * The order of calls matters: headers and entries are appended to the vertical sequence in
     * display order, and the groups are handed to the layout only after both arrays are consumed.
     */
    ApplicationListPanel() {
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Auto gaps put the look-and-feel's preferred spacing between neighbouring rows; container
        // gaps add a margin along the panel edges.
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        GroupLayout.SequentialGroup verticalGroup = layout.createSequentialGroup();
        // These two LEADING parallel groups act as left-aligned columns: every button goes into
        // the first and every description into the second.
        GroupLayout.ParallelGroup horizontalButtonGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.ParallelGroup horizontalDescGroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);

        // The first header passes false, so it gets no top margin because it is the topmost row.
        addSectionHeader("Essentials", verticalGroup, horizontalButtonGroup, horizontalDescGroup, layout, false);
        addDemoEntries(ESSENTIALS, verticalGroup, horizontalButtonGroup, horizontalDescGroup, layout);
        addSectionHeader("Demos", verticalGroup, horizontalButtonGroup, horizontalDescGroup, layout, true);
        addDemoEntries(OTHER_DEMOS, verticalGroup, horizontalButtonGroup, horizontalDescGroup, layout);

        layout.setVerticalGroup(verticalGroup);
        // Horizontal axis: the button column, a fixed GAP, then the description column, so all
        // descriptions start at the same x after the widest button.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(horizontalButtonGroup)
                .addGap(GAP)
                .addGroup(horizontalDescGroup));
    }

    /**
     * Adds a bold header row, registering the label in the vertical sequence and in both column
     * groups.
     */
    private void addSectionHeader(String title, GroupLayout.SequentialGroup verticalGroup,
                                  GroupLayout.ParallelGroup horizontalButtonGroup,
                                  GroupLayout.ParallelGroup horizontalDescGroup, GroupLayout layout,
                                  boolean addTopMargin) {
        JLabel headerLabel = new JLabel(title);
        // deriveFont(int, float) sets both style and size, giving bold at 14 points.
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 14f));
        // Only later sections ask for the margin; with SECTION_TOP_MARGIN = 16 the header gets 16
        // px of empty space above its text, separating it from the last button row of the section
        // before.
        if (addTopMargin)
            headerLabel.setBorder(new EmptyBorder(SECTION_TOP_MARGIN, 0, 0, 0));
        verticalGroup.addComponent(headerLabel);
        horizontalButtonGroup.addComponent(headerLabel);
        horizontalDescGroup.addComponent(headerLabel);
    }

    /**
     * Appends one row per entry in array order, and an empty array adds nothing. Each row's button
     * and label form one BASELINE parallel group in the vertical sequence, so the label's text
     * sits on the same baseline as the button's text.
     */
    private void addDemoEntries(DemoEntry[] entries, GroupLayout.SequentialGroup verticalGroup,
                                GroupLayout.ParallelGroup horizontalButtonGroup,
                                GroupLayout.ParallelGroup horizontalDescGroup, GroupLayout layout) {
        for (DemoEntry entry : entries) {
            JButton button = new JButton(entry.action());
            // getPreferredSize() is read before the override, so the height is the button's
            // natural height for its label and font; only the width is forced, giving 160 x
            // natural height.
            button.setPreferredSize(new Dimension(BUTTON_WIDTH, button.getPreferredSize().height));

            JLabel descLabel = new JLabel(entry.description());
            // Font.PLAIN is an int, so this calls deriveFont(int style): the style becomes plain
            // and the size stays the same. Passing a float here would change the size instead.
            descLabel.setFont(descLabel.getFont().deriveFont(Font.PLAIN));

            verticalGroup.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(button)
                    .addComponent(descLabel));

            // The button and the label land in different column groups, so a row's two components
            // share a row but not a column.
            horizontalButtonGroup.addComponent(button);
            horizontalDescGroup.addComponent(descLabel);
        }
    }

    /**
     * Each Show* action follows one pattern. The constructor stores the button text under NAME,
     * and actionPerformed, which Swing calls on the event dispatch thread when the button is
     * clicked, calls the demo's main with null in place of an argument array. Every click calls
     * main again; nothing here stops a second call while an earlier one is still running.
     */
    private static class ShowMinimalExample extends AbstractAction {
        ShowMinimalExample() { putValue(NAME, "Minimal example"); }
        @Override
        public void actionPerformed(ActionEvent e) {
            MinimalExample.main(null);
        }
    }

    private static class ShowHouseDemo extends AbstractAction {
        ShowHouseDemo() {
            putValue(NAME, "House");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            HouseDemo.main(null);
        }
    }

    private static class ShowVillageDemo extends AbstractAction {
        ShowVillageDemo() {
            putValue(NAME, "Village (GI stress)");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            VillageDemo.main(null);
        }
    }

    private static class ShowGiRadiusDemo extends AbstractAction {
        ShowGiRadiusDemo() {
            putValue(NAME, "GI radius bubble");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            GiRadiusDemo.main(null);
        }
    }

    private static class ShowWindingOrder extends AbstractAction {
        ShowWindingOrder() { putValue(NAME, "Winding order"); }
        @Override
        public void actionPerformed(ActionEvent e) { WindingOrderDemo.main(null); }
    }

    private static class ShowTextEditors extends AbstractAction {
        ShowTextEditors() {
            putValue(NAME, "Text editors");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TextEditorDemo.main(null);
        }
    }

    private static class ShowTextEditors2 extends AbstractAction {
        ShowTextEditors2() {
            putValue(NAME, "Text editors city");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TextEditorDemo2.main(null);
        }
    }

    private static class ShowRain extends AbstractAction {
        ShowRain() {
            putValue(NAME, "Raining numbers");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RainingNumbersDemo.main(null);
        }
    }

    private static class ShowPointCloud extends AbstractAction {
        ShowPointCloud() {
            putValue(NAME, "Point cloud galaxy");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            PointCloudDemo.main(null);
        }
    }

    private static class ShowMathGraphs extends AbstractAction {
        ShowMathGraphs() {
            // The button shows this value, "Mathematical graphs", because JButton takes its text
            // from the action's NAME.
            putValue(NAME, "Mathematical graphs");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            MathGraphsDemo.main(null);
        }
    }

    private static class ShowSineHeightmap extends AbstractAction {
        ShowSineHeightmap() {
            putValue(NAME, "Sine heightmap");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SineHeightmap.main(null);
        }
    }

    private static class ShowOctree extends AbstractAction {
        ShowOctree() {
            // The button text comes from this NAME, so it reads "Volumetric octree" with a
            // lower-case o.
            putValue(NAME, "Volumetric octree");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            OctreeDemo.main(null);
        }
    }

    private static class ShowGameOfLife extends AbstractAction {
        ShowGameOfLife() {
            putValue(NAME, "Game of Life");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Referenced by its fully qualified name; in this package the simple name Main also
            // names the launcher class.
            eu.obvevel.aukio.e3d.examples.life_demo.Main.main(null);
        }
    }

    /**
     * Bound to the "Shape gallery" row, so the class name and the label differ; search by label to
     * find a row's action.
     */
    private static class ShowShadedShapes extends AbstractAction {
        ShowShadedShapes() { putValue(NAME, "Shape gallery"); }
        @Override
        public void actionPerformed(ActionEvent e) { ShapeGalleryDemo.main(null); }
    }

    private static class ShowCoordinateSystem extends AbstractAction {
        ShowCoordinateSystem() { putValue(NAME, "Coordinate system"); }
        @Override
        public void actionPerformed(ActionEvent e) { CoordinateSystemDemo.main(null); }
    }

    private static class ShowTerrainDemo extends AbstractAction {
        ShowTerrainDemo() {
            // This NAME, "Procedural terrain", is the text the button shows.
            putValue(NAME, "Procedural terrain");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            TerrainDemo.main(null);
        }
    }

    /**
     * Used by the last OTHER_DEMOS row, so its button is the bottom one in the panel.
     */
    private static class ShowGraphicsBenchmark extends AbstractAction {
        ShowGraphicsBenchmark() {
            putValue(NAME, "Graphics benchmark");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            GraphicsBenchmark.main(null);
        }
    }

    private static class ShowCSG extends AbstractAction {
        ShowCSG() {
            putValue(NAME, "CSG demo");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            CSGDemo.main(null);
        }
    }

    private static class ShowRGBCube extends AbstractAction {
        ShowRGBCube() {
            putValue(NAME, "RGB cube");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            RGBCubeDemo.main(null);
        }
    }

    private static class ShowObjLoaderDemo extends AbstractAction {
        ShowObjLoaderDemo() {
            putValue(NAME, "OBJ loader city");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ObjLoaderDemo.main(null);
        }
    }

    private static class ShowLightSources extends AbstractAction {
        ShowLightSources() { putValue(NAME, "Light sources"); }
        @Override
        public void actionPerformed(ActionEvent e) { LightSourceDemo.main(null); }
    }

    private static class ShowFullscreenDemo extends AbstractAction {
        ShowFullscreenDemo() {
            putValue(NAME, "Fullscreen demo");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            FullscreenDemo.main(null);
        }
    }

    private static class ShowStereoDemo extends AbstractAction {
        ShowStereoDemo() {
            putValue(NAME, "Stereoscopic 3D");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            StereoDemo.main(null);
        }
    }

    private static class ShowHeadTrackingDemo extends AbstractAction {
        ShowHeadTrackingDemo() {
            putValue(NAME, "Head tracking");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            HeadTrackingDemo.main(null);
        }
    }

    /**
     * Used by the last ESSENTIALS row, so its button is the final one above the Demos header.
     */
    private static class ShowSpaceMouseDemo extends AbstractAction {
        ShowSpaceMouseDemo() {
            putValue(NAME, "SpaceMouse 6DOF");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SpaceMouseDemo.main(null);
        }
    }

}
