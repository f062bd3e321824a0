package com.melvenia.iAlert.equipactivities;

import androidx.appcompat.app.AppCompatActivity;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Activity that supplies the field names for each equipment section and the display title for each
 * field. Most lists and title maps exist in two copies, one for mode 1 and one for every other
 * mode value.
 */
public class EquipmentDetails  extends AppCompatActivity implements EquipInterface {

    /**
     * Picks which copy the getters return. Only the value 1 selects the "1" set; 0, 2 or any other
     * value selects the "2" set.
     */
    private int mode;

    private ArrayList<String> bearingsFields2;
    private ArrayList<String> constructionFields2;
    private ArrayList<String> driverFields2;
    private ArrayList<String> hydraulicFields2;
    private HashMap<String, String> controllerTitles2;

    private ArrayList<String> bearingsFields1;
    private ArrayList<String> constructionFields1;
    private ArrayList<String> driverFields1;
    private ArrayList<String> hydraulicFields1;
    private HashMap<String, String> controllerTitles1;
    /**
     * Shared by both modes, unlike the per-mode lists above.
     */
    private ArrayList<String> requiredFields;

    /**
     * Built on first call for the current mode and cached, so later calls return the same list
     * object. A caller that adds or removes entries changes what every later call sees for that
     * mode.
     */
    public ArrayList<String> getConstructionFields() {
        // The mode is checked on every call, so changing it later switches which cached list comes
        // back. The other mode's list is kept.
        if (mode==1) {
            if (constructionFields1 == null) {
                // Entries must match the keys in getControllerTitles() exactly, or the title
                // lookup for that field finds nothing.
                constructionFields1 = new ArrayList<>(Arrays.asList(
                        "CASING MATERIAL",
                        "IMPELLER MATERIAL",
                        "IMPELLER DIA (IN)",
                        "Number of Impeller Vanes",
                        "SHAFT MATERIAL",
                        "SLEEVE MATERIAL",
                        "ST.BOX-SEAL CHAMBER TYPE",
                        "MECHANICAL SEAL",
                        "MECHANICAL SEAL - PART NUMBER"));
            }
            return constructionFields1;
        }

        // Same entries as the mode 1 list, but a separate instance. Editing one does not change
        // the other.
        if (constructionFields2 == null) {
            constructionFields2 = new ArrayList<>(Arrays.asList(
                    "CASING MATERIAL",
                    "IMPELLER MATERIAL",
                    "IMPELLER DIA (IN)",
                    "Number of Impeller Vanes",
                    "SHAFT MATERIAL",
                    "SLEEVE MATERIAL",
                    "ST.BOX-SEAL CHAMBER TYPE",
                    "MECHANICAL SEAL",
                    "MECHANICAL SEAL - PART NUMBER"));
        }

        return constructionFields2;
    }

    /**
     * Twelve entries: six drive-end fields followed by the same six for the non-drive end. The
     * order is the order callers receive.
     */
    public ArrayList<String> getBearingsFields() {
        if (mode==1) {
            if (bearingsFields1 == null) {
                bearingsFields1 = new ArrayList<>(Arrays.asList(
                        "Drive end - Bearing Type",
                        "Drive end - Bearing S/N",
                        "Drive end - BSF",
                        "Drive end - BPFI",
                        "Drive end - BPFO",
                        "Drive end - Cage",
                        "Non drive end - Bearing Type",
                        "Non drive end - Bearing S/N",
                        "Non drive end - BSF",
                        "Non drive end - BPFI",
                        "Non drive end - BPFO",
                        "Non drive end - Cage"));
            }
            return bearingsFields1;
        }

        if (bearingsFields2 == null) {
            bearingsFields2 = new ArrayList<>(Arrays.asList(
                    "Drive end - Bearing Type",
                    "Drive end - Bearing S/N",
                    "Drive end - BSF",
                    "Drive end - BPFI",
                    "Drive end - BPFO",
                    "Drive end - Cage",
                    "Non drive end - Bearing Type",
                    "Non drive end - Bearing S/N",
                    "Non drive end - BSF",
                    "Non drive end - BPFI",
                    "Non drive end - BPFO",
                    "Non drive end - Cage"));
        }

        return bearingsFields2;
    }

    /**
     * "Driver Input  Speed RPM" has two spaces. The title map uses the same spelling, so both must
     * change together.
     */
    public ArrayList<String> getDriverFields() {
        if (mode==1) {
            if (driverFields1 == null) {
                driverFields1 = new ArrayList<>(Arrays.asList(
                        "DRIVER TYPE",
                        "Driver Input  Speed RPM",
                        "Driver Output Speed RPM",
                        "RATED BRAKE HP:",
                        "MOTOR FREQUENCY",
                        "MOTOR VOLTS",
                        "MOTOR PHASE"));
            }
            return driverFields1;
        }

        if (driverFields2 == null) {
            driverFields2 = new ArrayList<>(Arrays.asList(
                    "DRIVER TYPE",
                    "Driver Input  Speed RPM",
                    "Driver Output Speed RPM",
                    "RATED BRAKE HP:",
                    "MOTOR FREQUENCY",
                    "MOTOR VOLTS",
                    "MOTOR PHASE"));
        }

        return driverFields2;
    }

    /**
     * Trailing colons are part of each name and must match the title keys character for character.
     */
    public ArrayList<String> getHydraulicFields() {
        if (mode == 1) {
            if (hydraulicFields1 == null) {
                hydraulicFields1 = new ArrayList<>(Arrays.asList(
                        "SERVICE:",
                        "RATED FLOW:",
                        "RATED TDH:",
                        "LIQUID:",
                        "TEMPERATURE:",
                        "SPECIFIC GRAVITY:",
                        "FLUID VISCOSITY:",
                        "NPSH R:",
                        "EFFICIENCY %:"));
            }

            return hydraulicFields1;
        }

        if (hydraulicFields2 == null) {
            hydraulicFields2 = new ArrayList<>(Arrays.asList(
                    "SERVICE:",
                    "RATED FLOW:",
                    "RATED TDH:",
                    "LIQUID:",
                    "TEMPERATURE:",
                    "SPECIFIC GRAVITY:",
                    "FLUID VISCOSITY:",
                    "NPSH R:",
                    "EFFICIENCY %:"));
        }

        return hydraulicFields2;
    }

    /**
     * Names here are the same in both modes. Several, such as "DRIVER SPEED" and "SPEED TYPE",
     * appear in none of the section lists above.
     */
    public ArrayList<String> getRequiredFields() {
        if (requiredFields == null) {
            requiredFields = new ArrayList<>(Arrays.asList(
                    "NAME",
                    "EQUIPMENT_TYPE",
                    "MANUFACTURE",
                    "DRIVER SPEED",
                    "MOTOR HORSEPOWER:",
                    "SPEED TYPE"));
        }

        return requiredFields;
    }

    // Get type of UI controller for the given field
    private String controllerType(String field) {

        // The dropdown check comes first, so a field that is also in the label or numeric sets is
        // still shown as a dropdown. It counts as a dropdown only when its map value is non-null;
        // a key mapped to null falls through.
        if (getDropdownFields().get(field) != null) {
            return "controllerTypeDropDown";
        }
        // Checked before the numeric set, so a field in both sets is shown as a label.
        if (getLabelFields().contains(field)) {
            return "controllerTypeLabel";
        }
        if(getNumericFields().contains(field)) {
            return "controllerTypeNumeric";
        }
        // Any field not matched above, including one absent from every set, is given the numeric
        // controller type.
        return "controllerTypeNumeric";
    }

    /**
     * Rebuilds both maps from scratch on every call, even though only one is returned. The map
     * reflects the resources and the units setting at the time of the call, not at creation.
     */
    private HashMap<String, String> getControllerTitles() {
        controllerTitles1 = new HashMap<>();
        controllerTitles2 = new HashMap<>();
        // Mode 1 adds "IMAGE" and "LOCATION" titles that the other mode lacks. It also uses a
        // different resource for "SERIAL_NO".
        if (mode==1) {
            controllerTitles1.put("EQUIPMENT_TYPE", this.getResources().getString(R.string.equipment_type1));
            controllerTitles1.put("BEARING_NO", this.getResources().getString(R.string.bearing_no));
            controllerTitles1.put("BEARING INNER RACE", this.getResources().getString(R.string.bearing_inner_race));
            controllerTitles1.put("BEARING OUTER RACE", this.getResources().getString(R.string.bearing_outer_race));
            controllerTitles1.put("MANUFACTURE", this.getResources().getString(R.string.manufacturer1));
            controllerTitles1.put("MODEL", this.getResources().getString(R.string.model));
            controllerTitles1.put("SERIAL_NO", this.getResources().getString(R.string.serial_number1));
            controllerTitles1.put("NAME", this.getResources().getString(R.string.asset_name));
            controllerTitles1.put("NUMBER", this.getResources().getString(R.string.asset_number));
            controllerTitles1.put("IMAGE", this.getResources().getString(R.string.asset_image));
            controllerTitles1.put("LOCATION", this.getResources().getString(R.string.asset_location));
            controllerTitles1.put("FAN_BLADES", this.getResources().getString(R.string.fan_blades));
            controllerTitles1.put("GROUP", this.getResources().getString(R.string.group));
            controllerTitles1.put("PUMP SIZE", this.getResources().getString(R.string.pump_size));
            controllerTitles1.put("COMMENTS", this.getResources().getString(R.string.comment_box));

            controllerTitles1.put("DRIVER TYPE", this.getResources().getString(R.string.driver_type));
            // The key keeps the double space so it matches the entry in getDriverFields().
            controllerTitles1.put("Driver Input  Speed RPM", this.getResources().getString(R.string.driver_input_speed));
            controllerTitles1.put("Driver Output Speed RPM", this.getResources().getString(R.string.driver_output_speed));
            controllerTitles1.put("RATED BRAKE HP:", this.getResources().getString(R.string.rated_power));
            controllerTitles1.put("MOTOR FREQUENCY", this.getResources().getString(R.string.motor_frequency));
            controllerTitles1.put("MOTOR VOLTS", this.getResources().getString(R.string.motor_volts));
            controllerTitles1.put("MOTOR PHASE", this.getResources().getString(R.string.motor_phase));

            // The unit suffix follows the units type at call time, e.g. ENGLISH gives "<motor_hp>
            // (hp)*" and any other type gives "<motor_hp> (kw)*". Call this again after the units
            // change to refresh the title.
            String motorHp = UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH
                    ? this.getResources().getString(R.string.motor_hp) + " (hp)*"
                    : this.getResources().getString(R.string.motor_hp) + " (kw)*";
            // Uses the same key as getRequiredFields(), which ties this title to the required
            // field of that name.
            controllerTitles1.put("MOTOR HORSEPOWER:", motorHp);
            controllerTitles1.put("DRIVER SPEED", this.getResources().getString(R.string.driver_speed));
            controllerTitles1.put("SPEED TYPE", this.getResources().getString(R.string.speed_type));

            controllerTitles1.put("Drive end - Bearing Type", this.getResources().getString(R.string.driver_bearing_type));
            controllerTitles1.put("Drive end - Bearing S/N", this.getResources().getString(R.string.driver_bearing_sn));
            controllerTitles1.put("Drive end - BSF", this.getResources().getString(R.string.driver_bsf));
            controllerTitles1.put("Drive end - BPFI", this.getResources().getString(R.string.driver_bpfi));
            controllerTitles1.put("Drive end - BPFO", this.getResources().getString(R.string.driver_bpfo));
            controllerTitles1.put("Drive end - Cage", this.getResources().getString(R.string.driver_cage));

            controllerTitles1.put("Non drive end - Bearing Type", this.getResources().getString(R.string.non_driver_bearing_type));
            controllerTitles1.put("Non drive end - Bearing S/N", this.getResources().getString(R.string.non_driver_bearing_sn));
            controllerTitles1.put("Non drive end - BSF", this.getResources().getString(R.string.non_driver_bsf));
            controllerTitles1.put("Non drive end - BPFI", this.getResources().getString(R.string.non_driver_bpfi));
            controllerTitles1.put("Non drive end - BPFO", this.getResources().getString(R.string.non_driver_bpfo));
            controllerTitles1.put("Non drive end - Cage", this.getResources().getString(R.string.non_driver_cage));

            controllerTitles1.put("CASING MATERIAL", this.getResources().getString(R.string.casing));
            controllerTitles1.put("IMPELLER MATERIAL", this.getResources().getString(R.string.imp_material));
            controllerTitles1.put("IMPELLER DIA (IN)", this.getResources().getString(R.string.imp_diam));
            controllerTitles1.put("Number of Impeller Vanes", this.getResources().getString(R.string.number_of_imp_vanes));

            controllerTitles1.put("SHAFT MATERIAL", this.getResources().getString(R.string.shaft_material));
            controllerTitles1.put("SLEEVE MATERIAL", this.getResources().getString(R.string.sleeve_material));

            controllerTitles1.put("ST.BOX-SEAL CHAMBER TYPE", this.getResources().getString(R.string.box_seal));
            controllerTitles1.put("MECHANICAL SEAL", this.getResources().getString(R.string.mechanical_seal));
            controllerTitles1.put("MECHANICAL SEAL - PART NUMBER", this.getResources().getString(R.string.mechanical_seal_part));

            controllerTitles1.put("SERVICE:", this.getResources().getString(R.string.service));
            controllerTitles1.put("RATED FLOW:", this.getResources().getString(R.string.rated_flow));
            controllerTitles1.put("RATED TDH:", this.getResources().getString(R.string.rated_tdh));
            controllerTitles1.put("LIQUID:", this.getResources().getString(R.string.liquid));
            controllerTitles1.put("TEMPERATURE:", this.getResources().getString(R.string.hyd_temperature));
            controllerTitles1.put("FLUID VISCOSITY:", this.getResources().getString(R.string.viscosity));
            controllerTitles1.put("NPSH R:", this.getResources().getString(R.string.npsh_r));
            controllerTitles1.put("EFFICIENCY %:", this.getResources().getString(R.string.efficiency));
            return controllerTitles1;
        }

        // Fallback for every mode other than 1. It mirrors the mode 1 map except that "IMAGE" and
        // "LOCATION" are not set.
        controllerTitles2.put("EQUIPMENT_TYPE", this.getResources().getString(R.string.equipment_type1));
        controllerTitles2.put("BEARING_NO", this.getResources().getString(R.string.bearing_no));
        controllerTitles2.put("BEARING INNER RACE", this.getResources().getString(R.string.bearing_inner_race));
        controllerTitles2.put("BEARING OUTER RACE", this.getResources().getString(R.string.bearing_outer_race));
        controllerTitles2.put("MANUFACTURE", this.getResources().getString(R.string.manufacturer1));
        controllerTitles2.put("MODEL", this.getResources().getString(R.string.model));
        // This resource differs from the one mode 1 uses for the same key.
        controllerTitles2.put("SERIAL_NO", this.getResources().getString(R.string.serial_number2));
        controllerTitles2.put("NAME", this.getResources().getString(R.string.asset_name));
        controllerTitles2.put("NUMBER", this.getResources().getString(R.string.asset_number));
        controllerTitles2.put("FAN_BLADES", this.getResources().getString(R.string.fan_blades));
        controllerTitles2.put("GROUP", this.getResources().getString(R.string.group));
        controllerTitles2.put("PUMP SIZE", this.getResources().getString(R.string.pump_size));
        controllerTitles2.put("COMMENTS", this.getResources().getString(R.string.comment_box));

        controllerTitles2.put("DRIVER TYPE", this.getResources().getString(R.string.driver_type));
        controllerTitles2.put("Driver Input  Speed RPM", this.getResources().getString(R.string.driver_input_speed));
        controllerTitles2.put("Driver Output Speed RPM", this.getResources().getString(R.string.driver_output_speed));
        controllerTitles2.put("RATED BRAKE HP:", this.getResources().getString(R.string.rated_power));
        controllerTitles2.put("MOTOR FREQUENCY", this.getResources().getString(R.string.motor_frequency));
        controllerTitles2.put("MOTOR VOLTS", this.getResources().getString(R.string.motor_volts));
        controllerTitles2.put("MOTOR PHASE", this.getResources().getString(R.string.motor_phase));

        // Repeats the mode 1 unit choice, so a change to the suffix rule has to be made in both
        // branches.
        String motorHp = UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH
                ? this.getResources().getString(R.string.motor_hp) + " (hp)*"
                : this.getResources().getString(R.string.motor_hp) + " (kw)*";
        controllerTitles2.put("MOTOR HORSEPOWER:", motorHp);
        controllerTitles2.put("DRIVER SPEED", this.getResources().getString(R.string.driver_speed));
        controllerTitles2.put("SPEED TYPE", this.getResources().getString(R.string.speed_type));

        controllerTitles2.put("Drive end - Bearing Type", this.getResources().getString(R.string.driver_bearing_type));
        controllerTitles2.put("Drive end - Bearing S/N", this.getResources().getString(R.string.driver_bearing_sn));
        controllerTitles2.put("Drive end - BSF", this.getResources().getString(R.string.driver_bsf));
        controllerTitles2.put("Drive end - BPFI", this.getResources().getString(R.string.driver_bpfi));
        controllerTitles2.put("Drive end - BPFO", this.getResources().getString(R.string.driver_bpfo));
        controllerTitles2.put("Drive end - Cage", this.getResources().getString(R.string.driver_cage));

        controllerTitles2.put("Non drive end - Bearing Type", this.getResources().getString(R.string.non_driver_bearing_type));
        controllerTitles2.put("Non drive end - Bearing S/N", this.getResources().getString(R.string.non_driver_bearing_sn));
        controllerTitles2.put("Non drive end - BSF", this.getResources().getString(R.string.non_driver_bsf));
        controllerTitles2.put("Non drive end - BPFI", this.getResources().getString(R.string.non_driver_bpfi));
        controllerTitles2.put("Non drive end - BPFO", this.getResources().getString(R.string.non_driver_bpfo));
        controllerTitles2.put("Non drive end - Cage", this.getResources().getString(R.string.non_driver_cage));

        controllerTitles2.put("CASING MATERIAL", this.getResources().getString(R.string.casing));
        controllerTitles2.put("IMPELLER MATERIAL", this.getResources().getString(R.string.imp_material));
        controllerTitles2.put("IMPELLER DIA (IN)", this.getResources().getString(R.string.imp_diam));
        controllerTitles2.put("Number of Impeller Vanes", this.getResources().getString(R.string.number_of_imp_vanes));

        controllerTitles2.put("SHAFT MATERIAL", this.getResources().getString(R.string.shaft_material));
        controllerTitles2.put("SLEEVE MATERIAL", this.getResources().getString(R.string.sleeve_material));

        controllerTitles2.put("ST.BOX-SEAL CHAMBER TYPE", this.getResources().getString(R.string.box_seal));
        controllerTitles2.put("MECHANICAL SEAL", this.getResources().getString(R.string.mechanical_seal));
        controllerTitles2.put("MECHANICAL SEAL - PART NUMBER", this.getResources().getString(R.string.mechanical_seal_part));

        controllerTitles2.put("SERVICE:", this.getResources().getString(R.string.service));
        controllerTitles2.put("RATED FLOW:", this.getResources().getString(R.string.rated_flow));
        controllerTitles2.put("RATED TDH:", this.getResources().getString(R.string.rated_tdh));
        controllerTitles2.put("LIQUID:", this.getResources().getString(R.string.liquid));
        controllerTitles2.put("TEMPERATURE:", this.getResources().getString(R.string.hyd_temperature));
        controllerTitles2.put("FLUID VISCOSITY:", this.getResources().getString(R.string.viscosity));
        controllerTitles2.put("NPSH R:", this.getResources().getString(R.string.npsh_r));
        controllerTitles2.put("EFFICIENCY %:", this.getResources().getString(R.string.efficiency));

        return controllerTitles2;
    }

}
