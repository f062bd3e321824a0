/*
 * Holds one form field's metadata (id, property type, bounds, explanation), its list of options
 * and the user's current selection. It converts between those options, the strings shown in a
 * drop-down, and Gson values for an asset property. The propertyType predicates decide which
 * conversion rule applies to each field. Factory methods build two fields without a server
 * definition: a change-asset enum filled from an asset list, and a mounting-option enum with three
 * fixed choices whose titles are read from resources when the class loads. The position-based edit
 * methods change options and then reselect by index, and setSelectedOption clears sub-field
 * selections whenever the set of sub-fields changes.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ITTField {

    /**
     * Identifies the field: the isX predicates compare against it, and equals uses it alone.
     */
    public String id;

    public String faultCode;

    public String title;

    public String entity;

    public String fieldExplanation;

    public String propertyName;

    /**
     * Type name tested case-insensitively by the isIt...KindOfField predicates, so "Enum" set by
     * the factories matches "enum". It must be set before any of those predicates run.
     */
    public String propertyType;

    public String propertyField;

    public boolean required;

    public boolean diagnostics;

    public boolean secondaryDiagnosticField;

    public int priority;

    /**
     * Choices for drop-down fields; null and empty both mean no choices, as hasOptions shows.
     * Position-based methods index straight into this list.
     */
    public List<ITTOption> options;

    //this is the option that user selected
    public ITTOption selectedOption;

    /**
     * Optional lower bound; null means getExplanationMessage reports no lower limit.
     */
    public Double minValue;

    /**
     * Optional upper bound; null means no upper limit is reported.
     */
    public Double maxValue;

    public Integer maxLength;

    public int temporaryLevel;

    /**
     * Id given to the field built by createChangeAssetField and tested by isChangeAsset.
     */
    private static final String ITT_FIELD_CHANGE_ASSET = "ITT_FIELD_CHANGE_ASSET";

    /**
     * Orders ordinary drop-down labels in getDropDownSelectionsFromOptions; the cylinder and pole
     * fields and the manufacturer field do not use it.
     */
    private static final ITTFieldDropDownsComparator dropDownsComparator = new ITTFieldDropDownsComparator();

    private static final String ITT_FIELD_MOUNTING_OPTION = "ITT_FIELD_MOUNTING_OPTION";

    private static final String ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT = "ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT";

    private static final String ITT_OPTION_SENSOR_MAGNETIC_MOUNT = "ITT_OPTION_SENSOR_MAGNETIC_MOUNT";

    private static final String ITT_OPTION_SENSOR_EPOXY_MOUNT = "ITT_OPTION_SENSOR_EPOXY_MOUNT";

    /**
     * These three titles are read once from App.context when the class is initialised, so
     * App.context must already be set by then. They do not follow later resource or locale
     * changes.
     */
    private static final String ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT_TITLE = App.context.getResources().getString(R.string.sensor_components_section_mounting_option_drill_and_tap_title);

    private static final String ITT_OPTION_SENSOR_MAGNETIC_MOUNT_TITLE = App.context.getResources().getString(R.string.sensor_components_section_mounting_option_magnetic_title);

    private static final String ITT_OPTION_SENSOR_EPOXY_MOUNT_TITLE = App.context.getResources().getString(R.string.sensor_components_section_mounting_option_epoxy_title);

    /**
     * Maps each mounting option id to its localized title; getMountingOptionId searches it in
     * reverse.
     */
    private static HashMap<String, String> mountingOptionsTitleMap = new HashMap<>();

    static {
        // Static fields initialise in textual order, so the title constants above are filled
        // before this block reads them.
        mountingOptionsTitleMap.put(ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT, ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT_TITLE);
        mountingOptionsTitleMap.put(ITT_OPTION_SENSOR_MAGNETIC_MOUNT, ITT_OPTION_SENSOR_MAGNETIC_MOUNT_TITLE);
        mountingOptionsTitleMap.put(ITT_OPTION_SENSOR_EPOXY_MOUNT, ITT_OPTION_SENSOR_EPOXY_MOUNT_TITLE);
    }

    /**
     * Epoxy mount is the default; the id matches one of the three options that
     * createMountingOptionField builds.
     */
    public static String getDefaultMountingOptionId() {
        return ITT_OPTION_SENSOR_EPOXY_MOUNT;
    }

    /**
     * Copies the descriptive and validation settings into a fresh field. It does not copy
     * propertyField, options or selection, so the copy starts with no choices. A null original
     * yields an empty field with every reference null.
     */
    public static ITTField createUsingOriginalField(ITTField originalField) {
        ITTField newField = new ITTField();
        if (originalField != null) {
            newField.id = originalField.id;

            newField.faultCode = originalField.faultCode;

            newField.title = originalField.title;

            newField.entity = originalField.entity;

            newField.fieldExplanation = originalField.fieldExplanation;

            newField.propertyName = originalField.propertyName;

            newField.propertyType = originalField.propertyType;

            newField.required = originalField.required;

            newField.diagnostics = originalField.diagnostics;

            newField.priority = originalField.priority;

            newField.secondaryDiagnosticField = originalField.secondaryDiagnosticField;

            newField.minValue = originalField.minValue;

            newField.maxValue = originalField.maxValue;

            newField.maxLength = originalField.maxLength;
        }
        return newField;
    }

    /**
     * Overwrites metadata, including propertyField, from a fuller definition while keeping this
     * field's id, options and current selection. A null argument leaves the field unchanged.
     */
    public void enhanceUsingFullField(ITTField updatedField) {
        if (updatedField != null) {
            faultCode = updatedField.faultCode;

            title = updatedField.title;

            entity = updatedField.entity;

            fieldExplanation = updatedField.fieldExplanation;

            propertyName = updatedField.propertyName;

            propertyType = updatedField.propertyType;

            required = updatedField.required;

            diagnostics = updatedField.diagnostics;

            priority = updatedField.priority;

            secondaryDiagnosticField = updatedField.secondaryDiagnosticField;

            minValue = updatedField.minValue;

            maxValue = updatedField.maxValue;

            maxLength = updatedField.maxLength;

            propertyField = updatedField.propertyField;
        }
    }

    /**
     * Enum and boolean fields always show as drop-downs. Integer fields do so only with at least
     * two options: an integer field with one option is edited as a plain number.
     */
    public boolean isItDropDownKindOfUIField() {
        return isItEnumKindOfField()||isItBooleanKindOfField() || (isItIntegerKindOfField() && options != null && options.size() > 1);
    }

    public boolean isItLabelKindOfUIField() {
        // Only these two ids count as labels; a null id is checked first so it yields false.
        return ((id != null) && (id.equals("ITT_FIELD_ASSET_IMAGE") || id.equals("ITT_FIELD_ASSET_TRAIN_LOCATION")));
    }

    public boolean isItEnumKindOfField() {
        return propertyType.equalsIgnoreCase("enum");
    }

    public boolean isItBooleanKindOfField() {
        return propertyType.equalsIgnoreCase("boolean");
    }

    public boolean isItDoubleKindOfField() {
        return propertyType.equalsIgnoreCase("double") || propertyType.equalsIgnoreCase("float");
    }

    public boolean isItIntegerKindOfField() {
        return propertyType.equalsIgnoreCase("integer") || propertyType.equalsIgnoreCase("int");
    }

    public boolean isItStringKindOfField() {
        return propertyType.equalsIgnoreCase("string");
    }

    public boolean isAssetTrainName() {
        return id.equals("ITT_FIELD_ASSET_TRAIN_NAME");
    }

    public boolean isChangeAsset() {
        return id.equals(ITT_FIELD_CHANGE_ASSET);
    }

    public boolean isAssetComponentType() {
        return id.equals("ITT_FIELD_COMPONENT_TYPE");
    }

    public boolean isAssetName() {
        return id.equals("ITT_FIELD_NAME");
    }

    public boolean isEquipmentType() {
        return id.equals("ITT_FIELD_EQUIPMENT_TYPE");
    }

    boolean isEquipmentTypeOther() {
        return id.equals("ITT_FIELD_EQUIPMENT_TYPE_OTHER");
    }

    public boolean isEquipmentCategory() {
        return id.equals("ITT_FIELD_EQUIPMENT_CATEGORY");
    }

    public boolean isManufacturer() {
        return id.equals("ITT_FIELD_MANUFACTURER");
    }

    public boolean isManufacturerOther() {
        return id.equals("ITT_FIELD_MANUFACTURER_OTHER");
    }

    public boolean isManufacturerSerialNumber() {
        return id.equals("ITT_FIELD_MANUFACTURER_SERIAL_NUMBER");
    }

    public boolean isSpeed() {
        return id.equals("ITT_FIELD_SPEED");
    }

    public boolean isMotorHP() {
        return id.equals("ITT_FIELD_MOTOR_HP");
    }

    public boolean isModel() {
        return id.equals("ITT_FIELD_MODEL");
    }

    public boolean isNumberOfCylinders() { return id.equals("ITT_FIELD_NUMBER_OF_CYLINDERS"); }

    public boolean isNumberOfPoles() { return id.equals("ITT_FIELD_NUMBER_OF_POLES"); }

    public String getLocalizedFieldTitle() {
        return title;
    }

    /**
    * This method determines whether to display the info icon or not
     *
    * @return True if the info icon will be visible, otherwise false
    */
    public boolean shouldShowExplanationMessage() {
        // True exactly when getExplanationMessage would return at least one non-null entry, since
        // it tests the same three conditions.
        return (fieldExplanation != null && !fieldExplanation.isEmpty()) || minValue != null || maxValue != null;
    }

    /**
     * This method creates the explanation message that shown on pop up to the user.
     *
     * @param context Activity's context used to access string resources
     * @return two entries, the field explanation and the value range explanation, each null if it doesn't exist
     */
    public List<String> getExplanationMessage(Context context) {
        // Always returns a list of two entries: index 0 is the field explanation and index 1 the
        // range sentence, each null when absent. Callers read them by position.
        String fieldExplanationMessage = null;
        String valuesExplanation = null;

        // Integer fields show bounds rounded to whole numbers, for example maxValue 99.6 becomes
        // "100". Other fields print the Double as is, so 0.5 stays "0.5" and 100.0 prints "100.0".
        boolean isItIntegerInstance = isItIntegerKindOfField();

        List<String> explanations = new ArrayList<>();

        if ((fieldExplanation != null && !fieldExplanation.isEmpty())) {
            fieldExplanationMessage = fieldExplanation;
            explanations.add(fieldExplanationMessage);
        } else {
            explanations.add(null);
        }

        // Three sentence shapes: both bounds use resource strings 1, 2 and 3 around min and max;
        // min-only uses string 4; max-only uses string 5. All three start with string 1 and the
        // field title.
        if (minValue != null && maxValue != null) {
            // Decide if we should display as a integer or a double
            String minumumValue = (isItIntegerInstance) ? String.valueOf(Math.round(minValue)) : String.valueOf(minValue);
            String maximumalue = (isItIntegerInstance) ? String.valueOf(Math.round(maxValue)) : String.valueOf(maxValue);

            // The default locale formats the pieces, which are already strings here, so only the
            // surrounding text comes from resources.
            valuesExplanation = String.format(Locale.getDefault(), "%s %s %s %s %s %s.",
                    context.getString(R.string.asset_components_section_information_icon_description1),
                    getLocalizedFieldTitle(),
                    context.getString(R.string.asset_components_section_information_icon_description2),
                    minumumValue,
                    context.getString(R.string.asset_components_section_information_icon_description3),
                    maximumalue);
        } else if (minValue != null) {
            // Decide if we should display as a integer or a double
            String minumumValue = isItIntegerInstance ? String.valueOf(Math.round(minValue)) : String.valueOf(minValue);

            valuesExplanation = String.format(Locale.getDefault(), "%s %s %s %s.",
                    context.getString(R.string.asset_components_section_information_icon_description1),
                    getLocalizedFieldTitle(),
                    context.getString(R.string.asset_components_section_information_icon_description4),
                    minumumValue);
        } else if (maxValue != null){
            String maximumalue = (isItIntegerInstance) ? String.valueOf(Math.round(maxValue)) : String.valueOf(maxValue);

            valuesExplanation = String.format(Locale.getDefault(), "%s %s %s %s.",
                    context.getString(R.string.asset_components_section_information_icon_description1),
                    getLocalizedFieldTitle(),
                    context.getString(R.string.asset_components_section_information_icon_description5),
                    maximumalue);
        }

        // Keeps the second slot even with no bounds, so the list size stays two.
        if (valuesExplanation != null) {
            explanations.add(valuesExplanation);
        } else {
            explanations.add(null);
        }

        return explanations;
    }



    public boolean hasOptions() {
        return options != null && !options.isEmpty();
    }

    /**
     * Matches on id, not object identity. The loop breaks straight after removal, because
     * continuing a for-each over a list just changed would throw ConcurrentModificationException.
     */
    public void removeOption(ITTOption optionToRemove) {
        if (options != null) {
            for (ITTOption option : options) {
                if (option.id != null && option.id.equals(optionToRemove.id)) {
                    options.remove(option);
                    break;
                }
            }
        }
    }

    //Change Asset methods

    public static ITTField createChangeAssetField(String title, List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> updatedAssets) {
        // Builds an optional, non-diagnostic enum field. Each asset becomes one option, with the
        // asset id as the option id and the asset name as title, or "" when the name is null.
        // Options keep the order of updatedAssets.
        ITTField changeAssetField = new ITTField();
        changeAssetField.id = ITT_FIELD_CHANGE_ASSET;
        changeAssetField.title = title;
        changeAssetField.entity = "AssetTrain";
        changeAssetField.propertyType = "Enum";
        changeAssetField.required = false;
        changeAssetField.diagnostics = false;

        List<ITTOption> options = new ArrayList<>();
        for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset: updatedAssets) {
            if (asset.name != null) options.add(ITTOption.createOptionWithIdAndTitle(asset.id, asset.name));
            else options.add(ITTOption.createOptionWithIdAndTitle(asset.id, ""));
        }

        changeAssetField.options = options;

        return changeAssetField;
    }

    //drop down list field handling
    public ArrayList<String> getDropDownSelectionsFromOptionsForChangeAssetField() {
        // Labels follow option order, so list position i maps to options.get(i) for the
        // position-based methods below. A null title falls back to the option's value.
        ArrayList<String> assets = new ArrayList<>();
        if (this.options != null) {
            for (ITTOption option : this.options) {
                if (option.title != null) assets.add(option.title);
                else assets.add(option.value);
            }
        }
        return assets;
    }

    public ITTOption getOptionFromAssetId(String assetId) {
        if (this.options != null && assetId != null) {
            for (ITTOption option : this.options) {
                // The first option whose id equals assetId wins; a null assetId or null options
                // gives null.
                if (option.id != null && option.id.equals(assetId)) return option;
            }
        }
        return null;
    }

    public ITTOption getOptionFromPosition(int position) {
        // Guards only against null or empty options; the position must still be within range.
        if (this.options != null && !this.options.isEmpty()) return this.options.get(position);
        return null;
    }

    public int getPositionFromOption(ITTOption option) {
        // Uses List.indexOf, so matching depends on ITTOption's equals. The result is -1 when the
        // option is absent or there are no options, which matches the -1 "nothing selected" rule
        // of setSelectedOptionAtPosition.
        if (this.options != null && !this.options.isEmpty() && option != null) return this.options.indexOf(option);
        return -1;
    }

    /**
     * Renames in place: the title is written if present, otherwise the value, mirroring which of
     * the two getDropDownSelectionsFromOptionsForChangeAssetField shows.
     */
    public void updateDropDownSelectionForChangeAssetField(int position, String newAssetName) {
        if (this.options != null) {
            ITTOption option = this.options.get(position);
            if (option.title != null) option.title = newAssetName;
            else option.value = newAssetName;
        }
    }

    /**
     * Inserting shifts later options, so the caller passes the selection's new index. For example,
     * with options [A, B] and B selected at 1, inserting C at 0 gives [C, A, B], and passing 2
     * keeps B selected; -1 clears the selection.
     */
    public void addDropDownSelectionForChangeAssetField(int position, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset, int initialSelectedItemPosition) {
        if (this.options != null) {
            if (newAsset.name != null) this.options.add(position, ITTOption.createOptionWithIdAndTitle(newAsset.id, newAsset.name));
            else this.options.add(position, ITTOption.createOptionWithIdAndTitle(newAsset.id, ""));
            setSelectedOptionAtPosition(initialSelectedItemPosition);
        }
    }

    /**
     * Replaces the option at position with a new one built from the asset, then reselects by
     * index. The selection is reset because the old selected object may no longer be in the list.
     */
    public void setDropDownSelectionForChangeAssetField(int position, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset newAsset, int initialSelectedItemPosition) {
        if (this.options != null) {
            if (newAsset.name != null) this.options.set(position, ITTOption.createOptionWithIdAndTitle(newAsset.id, newAsset.name));
            else this.options.set(position, ITTOption.createOptionWithIdAndTitle(newAsset.id, ""));
            setSelectedOptionAtPosition(initialSelectedItemPosition);
        }
    }

    /**
     * Clears the selection only when the last option goes; otherwise the current selection is left
     * as it was.
     */
    public void removeDropDownSelectionForChangeAssetField(int position) {
        if (this.options != null) {
            this.options.remove(position);
            if (this.options.isEmpty()) setSelectedOption(null);
        }
    }

    /**
     * Unlike the method above, it always reselects by the index the caller supplies, or clears the
     * selection for -1.
     */
    public void removeFixedDropDownSelectionForChangeAssetField(int position, int initialSelectedItemPosition) {
        if (this.options != null) {
            this.options.remove(position);
            setSelectedOptionAtPosition(initialSelectedItemPosition);
        }
    }

    /**
     * Routes through setSelectedOption so sub-field clearing still applies; nothing happens when
     * options is null.
     */
    private void setSelectedOptionAtPosition(int position) {
        if (this.options != null) {
            // -1 means nothing is selected
            if (position != -1) setSelectedOption(this.options.get(position));
            else setSelectedOption(null);
        }
    }

    public static String getMountingOptionTitle(String key) {
        // Returns null for an unknown id, as HashMap.get does.
        return mountingOptionsTitleMap.get(key);
    }

    public static String getMountingOptionId(String value) {
        // Reverse lookup by linear scan over the three entries. HashMap iteration order is
        // unspecified, so if two titles were equal, either id could be returned. No match gives
        // null.
        Set<Map.Entry<String, String>> entrySet = mountingOptionsTitleMap.entrySet();
        for(Map.Entry<String, String> entry: entrySet){
            if (entry.getValue().equals(value)) return entry.getKey();
        }
        return null;
    }

    public static ITTField createMountingOptionField(Context context) {
        // Built locally as a required diagnostic enum. The display order is drill-and-tap, epoxy,
        // magnetic, regardless of the map's order.
        ITTField mountingOptionField = new ITTField();
        mountingOptionField.id = ITT_FIELD_MOUNTING_OPTION;
        mountingOptionField.title = context.getString(R.string.sensor_components_section_mounting_option_title);
        mountingOptionField.entity = "Sensor";
        mountingOptionField.propertyType = "Enum";
        mountingOptionField.required = true;
        mountingOptionField.diagnostics = true;

        List<ITTOption> options = new ArrayList<>();
        options.add(ITTOption.createOptionWithIdAndTitle(ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT, ITT_OPTION_SENSOR_DRILL_AND_TAP_MOUNT_TITLE));
        options.add(ITTOption.createOptionWithIdAndTitle(ITT_OPTION_SENSOR_EPOXY_MOUNT, ITT_OPTION_SENSOR_EPOXY_MOUNT_TITLE));
        options.add(ITTOption.createOptionWithIdAndTitle(ITT_OPTION_SENSOR_MAGNETIC_MOUNT, ITT_OPTION_SENSOR_MAGNETIC_MOUNT_TITLE));
        mountingOptionField.options = options;

        return mountingOptionField;
    }

    //drop down list field handling
    public ArrayList<String> getDropDownSelectionsFromOptionsForMountingOptionField() {
        // Same label rule as the change-asset list: the title, or the value when the title is
        // null, in option order.
        ArrayList<String> mountingOptionsList = new ArrayList<>();
        if (this.options != null) {
            for (ITTOption option : this.options) {
                if (option.title != null) mountingOptionsList.add(option.title);
                else mountingOptionsList.add(option.value);
            }
        }
        return mountingOptionsList;
    }

    public ITTOption getOptionFromMountingOptionTitle(String mountingOptionTitle) {
        if (this.options != null && mountingOptionTitle != null) {
            for (ITTOption option : this.options) {
                // Exact title match; options with a null title never match.
                if (option.title != null && option.title.equals(mountingOptionTitle)) return option;
            }
        }
        return null;
    }

    /**
     * Looks the option up by id in this field's list and returns that entry's title, so a caller's
     * copy with a stale title still resolves.
     */
    public String getMountingOptionTitleFromOption(ITTOption option ) {
        if (this.options != null && option != null) {
            for (ITTOption iterationOption : this.options) {
                if (iterationOption.id != null && iterationOption.id.equals(option.id)) return iterationOption.title;
            }
        }
        return null;
    }

    /**
     * Builds drop-down labels from the options. Any option flagged as "other" is held aside, the
     * last one wins, and it is appended after sorting so it stays at the bottom. The cylinder and
     * pole fields sort numerically and never append it.
     */
    public ArrayList<String> getDropDownSelectionsFromOptions() {
        ArrayList<String> selections = new ArrayList<>();

        boolean isItTheManufacturer = isManufacturer();

        ITTOption lastOption = null;

        if (this.options != null) {
            for (ITTOption option : this.options) {
                if (option.isOtherOption()) lastOption = option;
                else {
                    if (option.title != null) selections.add(option.title);
                    else selections.add(option.value);
                }

            }
        }

        // Numeric ordering keeps "4", "8", "12" in that order, where ordering by characters would
        // put "12" before "4".
        if (this.isNumberOfCylinders() || this.isNumberOfPoles()) {
            Collections.sort(selections, new Comparator<String>() {
                @Override
                public int compare(String strOne, String strTwo) {
                    // A label that is not an integer makes the pair compare as equal.
                    try {
                        int one = Integer.parseInt(strOne);
                        int two = Integer.parseInt(strTwo);

                        if (one < two) return -1;
                        else if (one > two) return 1;
                        return 0;
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                        return 0;
                    }
                }
            });
        } else {
            // Manufacturer labels keep the server's order; only the "other" entry is moved to the
            // end.
            if (isItTheManufacturer) {
                //don't sort this field, keep the order as is
                //then just add the last option which is always the Other
                if (lastOption != null) selections.add(lastOption.title);
            } else {
                //sort the field selcections in ascending order
                Collections.sort(selections, dropDownsComparator);

                //then just add the last option which is always the Other
                if (lastOption != null) selections.add(lastOption.title);
            }
        }

        return selections;
    }

    /**
     * Returns the label this field shows for the option, or null if none matches. An "other"
     * option returns its own title without searching. Otherwise the first option with an equal
     * title wins, or an equal value when that entry has no title.
     */
    public String getDropDownSelectionFromSelectedOption(ITTOption option) {
        if (this.options != null && option != null) {
            if (option.isOtherOption()) return option.title;
            else {
                for (ITTOption optionIteration : this.options) {
                    if (optionIteration.title != null) {
                        if (optionIteration.title.equals(option.title)) return optionIteration.title;
                    } else {
                        //optionIteration.title == null otherwise we wouldn't be here
                        if (optionIteration.value.equals(option.value)) return optionIteration.value;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Inverse of the label mapping: the first option whose title, or whose value when the title is
     * null, equals the selection is returned. Duplicate labels therefore resolve to the earlier
     * option.
     */
    public ITTOption getOptionFromDropDownSelection(String selection) {
        if (this.options != null && selection != null) {
            for (ITTOption option : this.options) {
                if (option.isOtherOption()) {
                    if (option.title.equals(selection)) return option;
                } else {
                    if (option.title != null) {
                        if (option.title.equals(selection)) return option;
                    } else {
                        //option.title == null
                        if (option.value.equals(selection)) return option;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the option matching a stored asset property value, or null. Boolean fields match true
     * to "YES" and false to "NO". Enum strings match an "other as string" option by value, an
     * option with an id and no value by id, or an untitled option by value. Enum numbers match by
     * value as text, so JSON 4 matches value "4". Other field types match only untitled options by
     * value.
     */
    public ITTOption getDropDownFieldOptionFromAssetPropertyValue(JsonElement value) {
        if (this.options != null) {
            //boolean
            if (this.isItBooleanKindOfField() && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                for (ITTOption option : this.options) {
                    if (option.value.equals("YES") && value.getAsBoolean()) return option;
                    else if (option.value.equals("NO") && !value.getAsBoolean()) return option;
                }
            } else if (this.isItEnumKindOfField()) {
                //string
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String optionValue = value.getAsString();
                    for (ITTOption iterationOption : this.options) {
                        if (iterationOption.isOptionOtherAsString() && iterationOption.value.equals(optionValue)) return iterationOption;
                        else {
                            // An option carrying only an id stores that id as the property value,
                            // so the id is compared here.
                            if (iterationOption.id != null && iterationOption.value == null) {
                                if (iterationOption.id.equals(optionValue)) return iterationOption;
                            } else if (iterationOption.title == null && iterationOption.value != null) {
                                if (iterationOption.value.equals(optionValue)) return iterationOption;
                            }
                        }
                    }
                }
                //int
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    // Converts the number to its integer text so it compares with the string
                    // values options hold.
                    String optionValue = String.valueOf(value.getAsInt());
                    for (ITTOption iterationOption : this.options) {
                        if (iterationOption.title != null && iterationOption.value != null) {
                            if (iterationOption.value.equals(optionValue)) return iterationOption;
                        } else if (iterationOption.title == null && iterationOption.value != null) {
                            if (iterationOption.value.equals(optionValue)) return iterationOption;
                        }
                    }
                }
            } else {
                //string
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String optionValue = value.getAsString();
                    for (ITTOption iterationOption : this.options) {
                        //title null value not null
                        if (iterationOption.title == null && iterationOption.value != null) {
                            if (iterationOption.value.equals(optionValue)) return iterationOption;
                        }
                    }
                }
                //int
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    String optionValue = String.valueOf(value.getAsInt());
                    for (ITTOption iterationOption : this.options) {
                        //title null value not null
                        if (iterationOption.title == null && iterationOption.value != null) {
                            if (iterationOption.value.equals(optionValue)) return iterationOption;
                        }
                    }
                }
            }
        }
        //no matching option
        return null;
    }

    /**
     * Reverse of getDropDownFieldOptionFromAssetPropertyValue, producing the JSON to store. A
     * number-like value is sent as an Integer and a non-numeric one gives null after its stack
     * trace is printed. For example, an untitled option with value "6" on an integer field yields
     * 6, while value "six" yields null.
     */
    public JsonElement getAssetPropertyValueFromDropDownFieldOption(ITTOption option) {
        if (option != null) {
            //boolean
            if (this.isItBooleanKindOfField()) {
                // Values other than "YES" or "NO" fall through to the final null.
                if (option.value.equals("YES")) return new JsonPrimitive(true);
                else if (option.value.equals("NO")) return new JsonPrimitive(false);
            } else if (this.isItEnumKindOfField()) {
                if (option.isOptionOtherAsString()) return new JsonPrimitive(option.value);
                else if (option.isOptionOtherAsInt()) {
                    try {
                        return new JsonPrimitive(Integer.valueOf(option.value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                else {
                    //option.id != null && option.value == null
                    if (option.id != null && option.value == null) return new JsonPrimitive(option.id);
                    else if (option.title == null && option.value != null) return new JsonPrimitive(option.value);
                    else {
                        //option.title != null && option.value != null
                        if (option.title != null && option.value != null) {
                            // Options with both a title and a value store the value as a number;
                            // the read path matches these in its number branch.
                            try {
                                return new JsonPrimitive(Integer.valueOf(option.value));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return null;
                            }
                        }
                    }
                }
            } else {
                // Non-enum, non-boolean fields store only untitled options, always as integers.
                if (option.title == null && option.value != null) {
                    try {
                        return new JsonPrimitive(Integer.valueOf(option.value));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return null;
    }


    public ITTOption getSelectedOption() {
        return selectedOption;
    }

    /**
     * The lists are compared with List.equals, which uses ITTField.equals and so compares ids in
     * order. Sub-fields are cleared only when the new option's sub-field ids differ from the
     * current one's, or when nothing was selected before. Each sub-field is cleared by calling
     * this method with null, which goes no deeper than that one level.
     */
    public void setSelectedOption(ITTOption selectedOption) {
        // a newly selected option with different sub fields starts with those fields cleared
        if (selectedOption != null && selectedOption.getFields() != null && (this.selectedOption == null || !selectedOption.getFields().equals(this.selectedOption.getFields()))) {
            List<ITTField> optionFields = selectedOption.getFields();
            if (optionFields != null) {
                for (ITTField field : optionFields) {
                    field.setSelectedOption(null);
                }
            }
        }
        this.selectedOption = selectedOption;
    }

    public void setSelectedOptionWithValue(String newValue) {
        // With no selection, the first option receives the value, so options must be non-empty in
        // that case. The value is written into the option object itself before it is selected.
        ITTOption selectedOption = this.getSelectedOption();
        if (selectedOption != null) selectedOption.value = newValue;
        else {
            selectedOption = this.options.get(0);
            selectedOption.value = newValue;
        }
        this.setSelectedOption(selectedOption);
    }

    /**
     * A string field needs a value that is not blank, so "  " counts as absent. A drop-down field
     * needs a label that resolves through getDropDownSelectionFromSelectedOption. A number field
     * that is not a drop-down needs a value that is not blank. The string check runs first, and
     * integer fields with two or more options take the drop-down path.
     */
    public boolean valueForFieldExists() {
        ITTOption selectedOption = this.getSelectedOption();
        if (selectedOption != null) {
            if (this.isItStringKindOfField()) return selectedOption.value != null && !selectedOption.value.trim().isEmpty();
            else if (this.isItDropDownKindOfUIField()) return getDropDownSelectionFromSelectedOption(selectedOption) != null;
            else if (this.isItIntegerKindOfField() || this.isItDoubleKindOfField()) return (selectedOption.value != null && !selectedOption.value.trim().isEmpty());
            return false;
        }
        return false;
    }

    @Override
    public ITTField clone() {
        // Copies the metadata fields and builds new lists of cloned options. The selected option
        // is cloned separately, so it is a different object from any entry in the cloned options;
        // getPositionFromOption then relies on ITTOption's equals to locate it.
        ITTField clonedField = new ITTField();

        clonedField.id = this.id;
        clonedField.faultCode = this.faultCode;
        clonedField.title = this.title;
        clonedField.entity = this.entity;
        clonedField.fieldExplanation = this.fieldExplanation;
        clonedField.propertyName = this.propertyName;
        clonedField.propertyType = this.propertyType;
        clonedField.propertyField = this.propertyField;
        clonedField.required = this.required;
        clonedField.diagnostics = this.diagnostics;
        clonedField.priority = this.priority;
        clonedField.secondaryDiagnosticField = this.secondaryDiagnosticField;
        clonedField.minValue = this.minValue;
        clonedField.maxValue = this.maxValue;
        clonedField.maxLength = this.maxLength;
        if (this.options != null) {
            clonedField.options = new ArrayList<>();
            for (ITTOption option : this.options) {
                clonedField.options.add(option.clone());
            }
        } else clonedField.options = null;
        if (this.selectedOption != null) clonedField.selectedOption = this.selectedOption.clone();
        else clonedField.selectedOption = null;

        return clonedField;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ITTField) {
            ITTField field = (ITTField) obj;
            result = this.id.equals(field.id);
        }
        return result;
    }
}
