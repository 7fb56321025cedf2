/*
 * Checks OrionCubeMapUV's seven UV tables of 48 floats each. It also checks the map from cube edge
 * numbers to the pair of table entries an edge shares, and the export of adjusted values to the
 * log. ExportUVValues prints the adjustments as a Java array literal built on table 5.
 */
package fi.solnotec.orion360;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OrionCubeMapUVTest {

    @Before
    public void loadRenderer() {
        // No view exists yet, so the instance is null.
        assertNull("the renderer's library is loaded with OrionContext", OrionContext.getInstance());
    }

    @Test
    public void uvTablesAreCopied() {
        // getUVs hands out a copy: writing 5 into it leaves the table's own entry at 0.333333.
        float[] uvs = OrionCubeMapUV.getUVs(0);
        assertEquals(48, uvs.length);
        assertEquals(0.333333f, uvs[2], 0f);
        uvs[2] = 5;
        assertEquals(0.333333f, OrionCubeMapUV.getUVs(0)[2], 0f);
        assertEquals(0.0014999999f, OrionCubeMapUV.getUVs(1)[0], 0f);
        assertEquals(0.335333f, OrionCubeMapUV.getUVs(2)[0], 0f);
        // Tables 0 to 6 exist; 7 and -1 give null, and setupUVs(7) returns without throwing.
        for (int table = 0; table <= 6; table++) {
            assertEquals(48, OrionCubeMapUV.getUVs(table).length);
            OrionCubeMapUV.setupUVs(table);
        }
        assertNull(OrionCubeMapUV.getUVs(7));
        assertNull(OrionCubeMapUV.getUVs(-1));
        OrionCubeMapUV.setupUVs(7);
    }

    @Test
    public void wallIndicesPairTheCornersOfOneEdge() {
        // Edges 0 to 23 each map to two float indices, for example edge 5 to 9 and 15; edge 24 is
        // past the end and gives null.
        assertArrayEquals(new int[] {0, 6}, OrionCubeMapUV.UpdateCubemapWallIndex(0));
        assertArrayEquals(new int[] {9, 15}, OrionCubeMapUV.UpdateCubemapWallIndex(5));
        assertArrayEquals(new int[] {36, 38}, OrionCubeMapUV.UpdateCubemapWallIndex(16));
        assertArrayEquals(new int[] {32, 34}, OrionCubeMapUV.UpdateCubemapWallIndex(18));
        assertArrayEquals(new int[] {45, 47}, OrionCubeMapUV.UpdateCubemapWallIndex(23));
        assertNull(OrionCubeMapUV.UpdateCubemapWallIndex(24));
    }

    @Test
    public void adjustedValuesAreExportedOnTheSdTable() {
        float[] sd = OrionCubeMapUV.getUVs(5);
        int[] pair = OrionCubeMapUV.UpdateCubemapWallIndex(0);
        // Both indices of edge 0's pair, 0 and 6, are offset by the value.
        OrionCubeMapUV.UpdateUVValue(0.25f, pair[0], pair[1]);
        // A later value for the same pair replaces the earlier one.
        OrionCubeMapUV.UpdateUVValue(0.5f, pair[0], pair[1]);
        // Cleared so that entry 1 for the tag is the table the export writes.
        ShadowLog.clear();
        OrionCubeMapUV.ExportUVValues();
        String table = ShadowLog.getLogsForTag("OrionCubeMapUV").get(1).msg;
        String[] lines = table.split("\n");
        assertEquals("{", lines[0]);
        // There is one line per UV pair: 48 floats make 24 lines between the braces, 26 lines in
        // all.
        assertEquals(26, lines.length);
        assertEquals("\t" + (sd[0] + 0.5f) + "f, " + sd[1] + "f,", lines[1]);
        assertEquals("\t" + (sd[6] + 0.5f) + "f, " + sd[7] + "f,", lines[4]);
        assertEquals("\t" + sd[2] + "f, " + sd[3] + "f,", lines[2]);
        assertEquals("}", lines[25]);
    }
}
