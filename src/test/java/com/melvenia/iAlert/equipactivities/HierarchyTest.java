/*
 * Parses a fixed account hierarchy with a plain Gson, once with zones visible and once with them
 * hidden. It then checks the lookups from stored indexes to spinner positions, the worded
 * location, the JSON sent back, and the static hierarchy kept per selected account. Indexes and
 * positions differ throughout, so a lookup that used one for the other would fail.
 */
package com.melvenia.iAlert.equipactivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;

/**
 * The hierarchy as the account screens get it from the server, look up spinner positions in it,
 * describe asset locations with it, and send it or a location back.
 */
public class HierarchyTest {

    /**
     * The placeholder takes the zones visibility. North has index 3 but is the second plant,
     * position 1; its zones 5 and 7 sit at positions 0 and 1. Indexes such as 2 for a plant or 6
     * for a zone match nothing.
     */
    private static final String ACCOUNT_HIERARCHY = "{\"visibility\":{\"plants\":true,\"areas\":true,\"zones\":%s},"
            + "\"nextChildIndex\":4,\"plants\":["
            + "{\"label\":\"South\",\"index\":1,\"nextChildIndex\":2,\"areas\":["
            + "{\"label\":\"Line 1\",\"index\":1,\"nextChildIndex\":2,\"zones\":[{\"label\":\"Bay\",\"index\":1}]}]},"
            + "{\"label\":\"North\",\"index\":3,\"nextChildIndex\":3,\"address\":\"1 Main St\",\"latitude\":40.5,\"longitude\":-3.25,\"areas\":["
            + "{\"label\":\"Line 2\",\"index\":2,\"nextChildIndex\":8,\"zones\":[{\"label\":\"Pump room\",\"index\":5},{\"label\":\"Boiler\",\"index\":7}]}]}]}";

    private final Gson gson = new Gson();

    private Hierarchy parse(boolean zonesVisible) {
        return gson.fromJson(String.format(ACCOUNT_HIERARCHY, zonesVisible), Hierarchy.class);
    }

    @Test
    public void indexesMapToSpinnerPositionsAndUnknownOnesToMinusOne() {
        Hierarchy hierarchy = parse(true);

        assertEquals(1, hierarchy.getPlantSelection(3));
        assertEquals(0, hierarchy.getAreaSelection(3, 2));
        assertEquals(1, hierarchy.getZoneSelection(3, 2, 7));
        assertEquals("Boiler", hierarchy.getPlants().get(1).getAreas().get(0).getZones().get(1).getLabel());

        // Index 2 is no plant's index, only South's nextChildIndex, so the lookup gives -1.
        assertEquals(-1, hierarchy.getPlantSelection(2));
        assertEquals(-1, hierarchy.getAreaSelection(3, 1));
        assertEquals(-1, hierarchy.getZoneSelection(3, 2, 6));
        // Zone 5 exists, but under plant 3, so a path through plant 2 misses it.
        assertEquals(-1, hierarchy.getZoneSelection(2, 2, 5));
    }

    @Test
    public void locationDescriptionNamesTheVisibleLevels() {
        assertEquals("North / Line 2 / Pump room", parse(true).descriptionOfHierarchyLocation(3, 2, 5));
        // With zones hidden the zone level is left out even when it exists.
        assertEquals("North / Line 2", parse(false).descriptionOfHierarchyLocation(3, 2, 5));
        assertEquals("North / Line 2", parse(true).descriptionOfHierarchyLocation(3, 2, 9));
        // An unknown plant gives an empty string rather than a partial path.
        assertEquals("", parse(true).descriptionOfHierarchyLocation(9, 2, 5));
    }

    /**
     * AssetSettings copies the tree and UpdateAccountHierarchyBody sends it back: it must go out
     * as it came, with no location fields.
     */
    @Test
    public void treeIsSentBackAsItCame() {
        String json = String.format(ACCOUNT_HIERARCHY, true);
        // Comparing parsed trees instead of strings ignores key order and spacing, so only added,
        // dropped or changed values fail.
        assertEquals(JsonParser.parseString(json), JsonParser.parseString(gson.toJson(gson.fromJson(json, Hierarchy.class))));
    }

    /**
     * The asset transfer sends a location as {"plant", "area", "zone"} and nothing else.
     */
    @Test
    public void locationIsSentWithItsThreeIndexesOnly() {
        // The constructor takes plant, area and zone in that order.
        assertEquals(JsonParser.parseString("{\"plant\":3,\"area\":2,\"zone\":5}"),
                JsonParser.parseString(gson.toJson(new Hierarchy(3, 2, 5))));
    }

    /**
     * On an account change the screens drop the old account's hierarchy and get the new one's back
     * once it was loaded.
     */
    @Test
    public void accountChangeSwitchesToThatAccountsHierarchy() {
        Hierarchy first = parse(true);
        Hierarchy second = parse(false);

        // The hierarchy is held statically under the account selected last, so each one is set
        // after its account is selected; selecting an account with none set yet gives null.
        Hierarchy.setHierarchyForSelectedAccount("account-1");
        Hierarchy.setHierarchyForCurrentAccount(first);
        Hierarchy.setHierarchyForSelectedAccount("account-2");
        assertNull(Hierarchy.getHierarchy());

        Hierarchy.setHierarchyForCurrentAccount(second);
        Hierarchy.setHierarchyForSelectedAccount("account-1");
        assertSame(first, Hierarchy.getHierarchy());
        Hierarchy.setHierarchyForSelectedAccount("account-2");
        assertSame(second, Hierarchy.getHierarchy());
    }
}
