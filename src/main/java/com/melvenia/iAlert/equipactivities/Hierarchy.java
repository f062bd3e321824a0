/*
 * Holds two shapes of data in one Gson-mapped type: a tree of Plant, Area and Zone nodes with
 * visibility and next-index counters, or a single plant, area and zone triple. The selection
 * methods turn node indexes into list positions by linear search, each level building on the one
 * above. descriptionOfHierarchyLocation uses them to join the visible labels of a location. The
 * static part is a per-account cache guarded by the class lock: setHierarchyForSelectedAccount
 * must run on an account change before setHierarchyForCurrentAccount, or a loaded hierarchy is
 * kept under the previous account.
 */
package com.melvenia.iAlert.equipactivities;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The plant, area and zone tree of an account, as the server sends and takes it: each node has a
 * label, an index that assets refer to, and the index its next new child gets. The visibility map
 * tells which of the levels "plants", "areas" and "zones" the account uses.
 * <p>
 * The same type carries a single location in a hierarchy (plant, area and zone indexes), as an
 * asset transfer sends it. Gson leaves out the fields that are null, so a tree sends no location
 * and a location sends no tree.
 * <p>
 * The hierarchy of the selected account is kept here for the screens that describe locations.
 */
public class Hierarchy {

    private static final String PLANTS = "plants";
    private static final String AREAS = "areas";
    private static final String ZONES = "zones";
    /**
     * Placed only between labels that are actually appended, so hidden or missing levels leave no
     * empty part.
     */
    private static final String LOCATION_SEPARATOR = " / ";

    /**
     * Static and shared by every instance; only the synchronized static methods read or change it
     * and the current hierarchy.
     */
    private static final HashMap<String, Hierarchy> hierarchiesPerAccount = new HashMap<>();
    private static String selectedAccountID;
    private static Hierarchy hierarchy;

    /**
     * A null map or a level with no entry counts as shown; only an explicit false hides a level.
     */
    private HashMap<String, Boolean> visibility;
    private ArrayList<Plant> plants;
    /**
     * An Integer, so a location instance leaves it null and Gson omits it.
     */
    private Integer nextChildIndex;

    /**
     * Null on a tree instance, so the serialized tree holds no location.
     */
    public Long plant;
    public Long area;
    public Long zone;

    public Hierarchy(HashMap<String, Boolean> visibility, ArrayList<Plant> plants, int nextChildIndex) {
        this.visibility = visibility;
        this.plants = plants;
        this.nextChildIndex = nextChildIndex;
    }

    /**
     * A location: the indexes of a plant, one of its areas and one of that area's zones.
     */
    public Hierarchy(long plant, long area, long zone) {
        this.plant = plant;
        this.area = area;
        this.zone = zone;
    }

    /**
     * The hierarchy of the selected account, or null while none is loaded for it.
     */
    public static synchronized Hierarchy getHierarchy() {
        return hierarchy;
    }

    /**
     * Makes the given hierarchy the current one and keeps it for the selected account, so that
     * selecting that account again brings it back.
     */
    public static synchronized void setHierarchyForCurrentAccount(Hierarchy newHierarchy) {
        hierarchy = newHierarchy;
        // With no account selected, the hierarchy becomes current but is not kept, so it is lost
        // at the next account change.
        if (selectedAccountID != null) {
            hierarchiesPerAccount.put(selectedAccountID, newHierarchy);
        }
    }

    /**
     * After an account change: the current hierarchy becomes the one kept for that account, or
     * null until the account's hierarchy is loaded.
     */
    public static synchronized void setHierarchyForSelectedAccount(String accountID) {
        selectedAccountID = accountID;
        // A null or never-loaded account gives a null hierarchy, since nothing is ever stored
        // under a null key.
        hierarchy = hierarchiesPerAccount.get(accountID);
    }

    public HashMap<String, Boolean> getVisibility() {
        return visibility;
    }

    public ArrayList<Plant> getPlants() {
        return plants;
    }

    public int getNextChildIndex() {
        return nextChildIndex;
    }

    public void setNextChildIndex(int nextChildIndex) {
        this.nextChildIndex = nextChildIndex;
    }

    /**
     * Position in getPlants() of the plant with this index, or -1 when there is none.
     */
    public int getPlantSelection(int plantIndex) {
        // On a location instance plants is null, so every selection gives -1 and every description
        // is empty.
        return plants != null ? positionOf(plants, plantIndex) : -1;
    }

    /**
     * Position of the area with this index in the areas of the plant with plantIndex, or -1.
     */
    public int getAreaSelection(int plantIndex, int areaIndex) {
        int plantSelection = getPlantSelection(plantIndex);
        if (plantSelection == -1) {
            return -1;
        }
        // plantSelection is a list position here, not a node index.
        ArrayList<Area> areas = plants.get(plantSelection).getAreas();
        return areas != null ? positionOf(areas, areaIndex) : -1;
    }

    /**
     * Position of the zone with this index in the zones of the given plant and area, or -1.
     */
    public int getZoneSelection(int plantIndex, int areaIndex, int zoneIndex) {
        int areaSelection = getAreaSelection(plantIndex, areaIndex);
        if (areaSelection == -1) {
            return -1;
        }
        // The plant position is looked up again, running the same linear search a second time.
        ArrayList<Zone> zones = plants.get(getPlantSelection(plantIndex)).getAreas().get(areaSelection).getZones();
        return zones != null ? positionOf(zones, zoneIndex) : -1;
    }

    /**
     * The labels of the plant, area and zone with these indexes, joined by " / ", e.g.
     * "Plant 1 / Area 2 / Zone 3". Levels that the account hides are left out, and so are
     * levels whose index is not in the tree, together with the levels below them.
     */
    public String descriptionOfHierarchyLocation(int plant, int area, int zone) {
        // Example: with visibility {"areas": false} and all three indexes found, the result is
        // "Plant 1 / Zone 3"; with an unknown area index it is "Plant 1", even when the zone index
        // exists.
        StringBuilder description = new StringBuilder();
        int plantSelection = getPlantSelection(plant);
        if (plantSelection == -1) {
            // An unknown plant index gives an empty string, not null.
            return "";
        }
        Plant locationPlant = plants.get(plantSelection);
        appendLabel(description, PLANTS, locationPlant.getLabel());

        int areaSelection = getAreaSelection(plant, area);
        if (areaSelection != -1) {
            Area locationArea = locationPlant.getAreas().get(areaSelection);
            appendLabel(description, AREAS, locationArea.getLabel());

            int zoneSelection = getZoneSelection(plant, area, zone);
            if (zoneSelection != -1) {
                appendLabel(description, ZONES, locationArea.getZones().get(zoneSelection).getLabel());
            }
        }
        return description.toString();
    }

    private void appendLabel(StringBuilder description, String level, String label) {
        // A null label is skipped like a hidden level, so neither one adds a separator.
        if (label == null || (visibility != null && Boolean.FALSE.equals(visibility.get(level)))) {
            return;
        }
        if (description.length() > 0) {
            description.append(LOCATION_SEPARATOR);
        }
        description.append(label);
    }

    private static int positionOf(ArrayList<? extends Node> nodes, int index) {
        // The first node with a matching index wins, so duplicate indexes resolve to the earlier
        // position.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getIndex() == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * What plants, areas and zones have in common: the label shown and the index assets refer to.
     */
    public abstract static class Node {
        private String label;
        private int index;

        Node(String label, int index) {
            this.label = label;
            this.index = index;
        }

        public String getLabel() {
            return label;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class Zone extends Node {
        public Zone(String label, int index) {
            super(label, index);
        }
    }

    public static class Area extends Node {
        private ArrayList<Zone> zones;
        /**
         * Same role as the hierarchy's counter, one level down: the index that the next new zone
         * of this area gets.
         */
        private int nextChildIndex;

        public Area(String label, ArrayList<Zone> zones, int index, int nextChildIndex) {
            super(label, index);
            this.zones = zones;
            this.nextChildIndex = nextChildIndex;
        }

        public ArrayList<Zone> getZones() {
            return zones;
        }

        public int getNextChildIndex() {
            return nextChildIndex;
        }

        public void setNextChildIndex(int nextChildIndex) {
            this.nextChildIndex = nextChildIndex;
        }
    }

    public static class Plant extends Node {
        private ArrayList<Area> areas;
        private int nextChildIndex;
        /**
         * No constructor sets these; they come from the setters or from Gson, and latitude and
         * longitude stay null when absent.
         */
        private String address;
        private Double latitude;
        private Double longitude;

        public Plant(String label, ArrayList<Area> areas, int index, int nextChildIndex) {
            super(label, index);
            this.areas = areas;
            this.nextChildIndex = nextChildIndex;
        }

        public ArrayList<Area> getAreas() {
            return areas;
        }

        public int getNextChildIndex() {
            return nextChildIndex;
        }

        public void setNextChildIndex(int nextChildIndex) {
            this.nextChildIndex = nextChildIndex;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }
    }
}
