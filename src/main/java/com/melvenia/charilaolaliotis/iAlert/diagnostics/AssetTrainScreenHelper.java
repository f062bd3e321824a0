/*
 * Builds and serves the form-field trees behind the asset train screen. It makes a fixed list of
 * four asset train fields and a photo label field, and it builds a tree of fields and options from
 * a JSON configuration read from the key store under "assetDecisionTree". All state is static.
 * getInstance fills the fixed lists once; many lookups re-run parseJSONAssetConfiguration, which
 * parses only while no configuration is held. Tree building recurses field, then option, then
 * field, and resolves each node by id against the configuration's flat field and option lists.
 * Further helpers match an asset's JSON against the tree, convert motor power between stored kW
 * and UI units, compare values and filter asset lists.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTEADSComponentCodes;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTFieldLevelAndOrderComparator;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTOption;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The AssetTrainScreenHelper class is responsible to handle all ITTField elements of the AssetTrain screen view.
 */
public class AssetTrainScreenHelper {

    /**
     * A non-null value means getInstance has already built the static lists.
     * resetInitialFieldsTree clears it, so the next getInstance call builds them again.
     */
    private static AssetTrainScreenHelper instance;

    /**
     * Ids of the fields built in this class, exposed so callers can recognise these fields in the
     * lists returned here.
     */
    public static final String ITT_FIELD_ASSET_IMAGE = "ITT_FIELD_ASSET_IMAGE";
    public static final String ITT_FIELD_ASSET_TRAIN_NAME = "ITT_FIELD_ASSET_TRAIN_NAME";
    public static final String ITT_FIELD_ASSET_TRAIN_ORIENTATION = "ITT_FIELD_ASSET_TRAIN_ORIENTATION";
    public static final String ITT_FIELD_ASSET_TRAIN_LINE_FREQUENCY = "ITT_FIELD_ASSET_TRAIN_LINE_FREQUENCY";
    public static final String ITT_FIELD_ASSET_TRAIN_LOCATION  = "ITT_FIELD_ASSET_TRAIN_LOCATION";
    public static final String ITT_FIELD_CHANGE_ASSET = "ITT_FIELD_CHANGE_ASSET";

    /**
     * Option ids searched for in the configuration's option list by
     * setEquipmentTypeAndOtherOptions. When an id is not found, the matching getter returns a
     * built-in default instead.
     */
    private static final String ITT_OPTION_PUMP = "ITT_OPTION_PUMP";
    private static final String ITT_OPTION_GEARBOX = "ITT_OPTION_GEARBOX";
    private static final String ITT_OPTION_COUPLING = "ITT_OPTION_COUPLING";
    private static final String ITT_OPTION_OTHER_AS_INT = "ITT_OPTION_OTHER_AS_INT";
    private static final String ITT_OPTION_OTHER_AS_STRING = "ITT_OPTION_OTHER_AS_STRING";
    private static final String ITT_OPTION_CLOSED_COUPLED = "ITT_OPTION_CLOSED_COUPLED";

    /**
     * Resolved from App.context when the class is first loaded, so App.context must already be set
     * at that point. getComponentTypeOptionTitle returns these for connection assets.
     */
    private static final String option_title_for_driven_connection = App.context.getString(R.string.asset_components_section_tabname_driven_connection);
    private static final String option_title_for_driver_connection = App.context.getString(R.string.asset_components_section_tabname_driver_connection);
    private static final String option_title_for_driven_connection1 = App.context.getString(R.string.asset_components_section_tabname_driven_connection1);
    private static final String option_title_for_driver_connection1 = App.context.getString(R.string.asset_components_section_tabname_driver_connection1);

    /**
     * Replaced with a freshly built list on every getAssetTrainFields call.
     */
    private static List<ITTField> assetTrainFields;
    private static List<ITTField> assetLabelFields;
    /**
     * Stays null until the key store holds a non-empty configuration or setAssetConfiguration
     * supplies one. While it is null, each accessor that calls parseJSONAssetConfiguration tries
     * the key store again.
     */
    private static AssetConfiguration assetConfiguration;
    /**
     * Options with both an id and a value, whose id contains neither "OTHER" nor "PERCENT".
     * getEquipmentTypeName looks titles up here.
     */
    private static List<ITTOption> equipmentTypeOptions;
    /**
     * Top-level fields built from the configuration's "fields" entry. Their child fields hang off
     * their options.
     */
    private static List<ITTField> initialFieldsTree;
    /**
     * Filled in build order by createITTField. A field's name is appended after its options'
     * children are built, so nested names come before their parent's name. For example, a top
     * field A with an option holding field B yields [B, A].
     */
    private static List<String> initialFieldsTreePropertyNames;
    /**
     * The six cached options keep their last assigned value. A new configuration overwrites only
     * those whose ids it contains.
     */
    private static ITTOption option_gearbox;
    private static ITTOption option_pump;
    private static ITTOption option_coupling;
    private static ITTOption option_other_as_int;
    private static ITTOption option_other_as_string;
    private static ITTOption option_closed_coupled;
    /**
     * The first top-level field of the tree. Its options supply the titles returned by
     * getComponentTypeOptionTitle.
     */
    private static ITTField component_type_field;

    /**
     * Lock shared by the configuration, option and tree methods. Java monitors are reentrant, so
     * nested calls such as getEquipmentTypeName into parseJSONAssetConfiguration take it again
     * without blocking.
     */
    private static final Object obj = new Object();

    /**
     * Used by getAssetFieldsToShow to order fields before they are split into diagnostic and
     * non-diagnostic groups.
     */
    private static final ITTFieldLevelAndOrderComparator fieldComparator = new ITTFieldLevelAndOrderComparator();

    /**
     * This method is responsible to provide the AssetTrainScreenHelper instance.
     * If the AssetTrainScreenHelper instance is null it instantiates it and sets the field elements.
     * @return the AssetTrainScreenHelper instance.
     */
    public static AssetTrainScreenHelper getInstance() {
        // The check is not done under the lock. Only a call that finds instance null builds the
        // lists.
        if (instance == null) {
            instance = new AssetTrainScreenHelper();
            setAssetTrainFieldsTree();
            setAssetLabelFieldsTree();

            // The configuration must be parsed before the tree is built, because
            // setInitialFieldsTree reads from it. When the tree is still null, parsing already
            // builds it through setComponent_type_field, and the call below then rebuilds
            // initialFieldsTree and its property-name list.
            parseJSONAssetConfiguration();
            if (assetConfiguration != null)
                setInitialFieldsTree();

        }
        return instance;
    }

    /**
     * Creates a fields array with the four UI elements to be shown
     * in the AssetTrain screen in the AssetTrain mode.
     * The components are:
     * 1. the name of AssetTrain
     * 2. the orientation of AssetTrain (e.g. vertical, horizontal etc)
     * 3. the line frequency (50Hz or 60Hz)
     * 4. the hierarchy location.
     */
    private static void setAssetTrainFieldsTree() {
        // Fields are collected in a local list, and the static field is replaced only after all
        // four have been added.
        List<ITTField> assetTrainFields = new ArrayList<>();

        ITTField assetTrainNameField = new ITTField();
        assetTrainNameField.id = ITT_FIELD_ASSET_TRAIN_NAME;
        assetTrainNameField.title = "Asset Train Name";
        assetTrainNameField.entity = "AssetTrain";
        assetTrainNameField.propertyName = "assetTrainName";
        assetTrainNameField.propertyType = "String";
        assetTrainNameField.required = true;
        assetTrainNameField.diagnostics = false;
        assetTrainNameField.maxLength = 50;
        List<ITTOption> assetTrainNameFieldOptions = new ArrayList<>();
        // Text fields keep a single option whose value holds the typed text.
        // getFieldOptionFromAssetPropertyValue writes into element 0 of this list.
        assetTrainNameFieldOptions.add(ITTOption.createOptionWithValue(null));
        assetTrainNameField.options = assetTrainNameFieldOptions;
        assetTrainFields.add(assetTrainNameField);

        ITTField assetTrainOrientationField = new ITTField();
        assetTrainOrientationField.id = ITT_FIELD_ASSET_TRAIN_ORIENTATION;
        assetTrainOrientationField.title = "Asset Train Orientation";
        assetTrainOrientationField.entity = "AssetTrain";
        assetTrainOrientationField.propertyName = "orientation";
        assetTrainOrientationField.propertyType = "Enum";
        assetTrainOrientationField.required = true;
        assetTrainOrientationField.diagnostics = true;
        List<ITTOption> assetTrainOrientationFieldsOptions = new ArrayList<>();
        // Each orientation constant serves as both the option id and its title.
        ITTOption option_horizontal = ITTOption.createOptionWithIdAndTitle(AssetTrain.OrientationType.HORIZONTAL, AssetTrain.OrientationType.HORIZONTAL);
        assetTrainOrientationFieldsOptions.add(option_horizontal);
        ITTOption option_vertical = ITTOption.createOptionWithIdAndTitle(AssetTrain.OrientationType.VERTICAL, AssetTrain.OrientationType.VERTICAL);
        assetTrainOrientationFieldsOptions.add(option_vertical);
        assetTrainOrientationField.options = assetTrainOrientationFieldsOptions;
        assetTrainFields.add(assetTrainOrientationField);

        ITTField assetTrainLineFrequencyField = new ITTField();
        assetTrainLineFrequencyField.id = ITT_FIELD_ASSET_TRAIN_LINE_FREQUENCY;
        assetTrainLineFrequencyField.title = "Line Frequency (Hz)";
        assetTrainLineFrequencyField.entity = "AssetTrain";
        assetTrainLineFrequencyField.propertyName = "lineFrequency";
        assetTrainLineFrequencyField.propertyType = "Integer";
        assetTrainLineFrequencyField.required = true;
        assetTrainLineFrequencyField.diagnostics = true;
        List<ITTOption> assetTrainLineFrequencyFieldsOptions = new ArrayList<>();
        // Frequencies are stored as string values, so reading and writing them goes through the
        // Integer branches that parse option.value.
        ITTOption option50 = ITTOption.createOptionWithValue("50");
        ITTOption option60 = ITTOption.createOptionWithValue("60");
        assetTrainLineFrequencyFieldsOptions.add(option50);
        assetTrainLineFrequencyFieldsOptions.add(option60);
        assetTrainLineFrequencyField.options = assetTrainLineFrequencyFieldsOptions;
        assetTrainFields.add(assetTrainLineFrequencyField);

        // This field gets no options list, so getFieldOptionFromAssetPropertyValue returns null
        // for it.
        ITTField assetTrainLocationField = new ITTField();
        assetTrainLocationField.id = ITT_FIELD_ASSET_TRAIN_LOCATION;
        assetTrainLocationField.title = "Hierarchy Location";
        assetTrainLocationField.entity = "AssetTrain";
        assetTrainLocationField.propertyName = "locationName";
        assetTrainLocationField.propertyType = "String";
        assetTrainLocationField.required = false;
        assetTrainLocationField.diagnostics = false;
        assetTrainFields.add(assetTrainLocationField);

        AssetTrainScreenHelper.assetTrainFields = assetTrainFields;
    }

    /**
     * Rebuilds the list on every call, so each caller gets new field objects.
     * getAssetTrainFieldsPropertyNames reads whichever list was built last.
     */
    public static List<ITTField> getAssetTrainFields() {
        setAssetTrainFieldsTree();
        return assetTrainFields;
    }

    /**
     * Returns an array with the propertyNames of the non-label ITTField components of the AssetTrain mode.
     * @return the list of String objects of the AssetTrain mode.
     */
    public static List<String> getAssetTrainFieldsPropertyNames() {
        // Requires assetTrainFields to have been built by getInstance or getAssetTrainFields,
        // because iterating a null list throws. Label-kind fields are left out.
        List<String> assetTrainFieldsPropertyNames = new ArrayList<>();
        for (ITTField field : assetTrainFields) {
            if (!field.isItLabelKindOfUIField())
                assetTrainFieldsPropertyNames.add(field.propertyName);
        }
        return assetTrainFieldsPropertyNames;
    }

    /**
     * This method is responsible to set the ITTField elements that show the Asset image.
     */
    private static void setAssetLabelFieldsTree() {
        // The photo field has no propertyName and no options; it only carries display data.
        List<ITTField> assetLabelFields = new ArrayList<>();

        ITTField assetLabelField = new ITTField();
        assetLabelField.id = ITT_FIELD_ASSET_IMAGE;
        assetLabelField.title = "Photo";
        assetLabelField.entity = "Asset";
        assetLabelField.required = false;
        assetLabelField.diagnostics = false;
        assetLabelFields.add(assetLabelField);

        AssetTrainScreenHelper.assetLabelFields = assetLabelFields;
    }

    /**
     * Returns the shared list built by getInstance, or null before the first getInstance call.
     */
    public static List<ITTField> getAssetLabelFields() {
        return assetLabelFields;
    }


    private static void parseJSONAssetConfiguration() {
        synchronized (obj) {
            // Parsing happens at most once per held configuration. A missing or empty key store
            // value leaves the field null, so the next call retries.
            if (assetConfiguration == null) {

                // An absent key yields an empty string, which the next check treats as having no
                // configuration.
                String configuration = KeyStoreController.getKeyStore().getString("assetDecisionTree", "");

                Gson gson = new Gson();
                if (configuration != null && !configuration.isEmpty()) {
                    // Gson fills AssetConfiguration's fields by name from the JSON keys: the
                    // assetConfiguration map, the flat fields list and the flat options list.
                    assetConfiguration = gson.fromJson(configuration, AssetConfiguration.class);
                    // Options are cached before the component type field is set, because setting
                    // that field may build the whole tree.
                    setEquipmentTypeAndOtherOptions();
                    setComponent_type_field();
                }
            }
        }
    }

    /**
     * This method is responsible to set the AssetConfiguration object used in this class with an exists AssetConfiguration object.
     * @param assetConfig the AssetConfiguration object to use.
     */
    public static void setAssetConfiguration(AssetConfiguration assetConfig) {
        synchronized (obj) {
            // setEquipmentTypeAndOtherOptions assigns the cached options only on an id match. An
            // option missing from the new configuration therefore keeps the value from the
            // previous one.
            assetConfiguration = assetConfig;
            setEquipmentTypeAndOtherOptions();
            setInitialFieldsTree();
            setComponent_type_field();
        }
    }

    /**
     * Collects the ITTOption elements of the JSON asset configuration that represent equipment types
     * (skipping the OTHER and PERCENT ones) to retrieve the exact equipment type name,
     * and keeps the well-known options (pump, gearbox, coupling, other, closed coupled).
     */
    private static void setEquipmentTypeAndOtherOptions() {
        // A new list is made on each call, so equipment types from an earlier configuration are
        // dropped.
        equipmentTypeOptions = new ArrayList<>();
        for (ITTOption option : assetConfiguration.getOptions()) {
            // For example, an option with id "ITT_OPTION_OTHER_AS_INT" is skipped, as is any id
            // containing "PERCENT". Any other option with both id and value is kept.
            if ((option.id != null && option.value != null) &&
                    (!option.id.contains("OTHER") && !(option.id.contains("PERCENT"))))
                equipmentTypeOptions.add(option);

            // These checks run independently of the filter above. An option such as pump can
            // therefore be both an equipment type and a cached option.
            if (option.id != null && option.id.equals(ITT_OPTION_PUMP)) option_pump = option;
            if (option.id != null && option.id.equals(ITT_OPTION_GEARBOX)) option_gearbox = option;
            if (option.id != null && option.id.equals(ITT_OPTION_COUPLING)) option_coupling = option;
            if (option.id != null && option.id.equals(ITT_OPTION_OTHER_AS_INT)) option_other_as_int = option;
            if (option.id != null && option.id.equals(ITT_OPTION_OTHER_AS_STRING)) option_other_as_string = option;
            if (option.id != null && option.id.equals(ITT_OPTION_CLOSED_COUPLED)) option_closed_coupled = option;

        }
    }

    /**
     * Returns the title of the equipment type option whose numeric value matches
     * asset.equipmentType. For -1 it returns the asset's free-text equipmentTypeOther. Otherwise
     * it returns an empty string.
     */
    public static String getEquipmentTypeName(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset) {
        synchronized (obj) {
            parseJSONAssetConfiguration();
            String equipmentTypeName = "";

            if (equipmentTypeOptions != null && asset != null && asset.equipmentType != null &&
                    asset.equipmentType != -1) {
                for (ITTOption option : equipmentTypeOptions) {
                    try {
                        // Integer.equals matches on both value and type. For example, an
                        // equipmentType of 20 matches an option whose value is "20". An option
                        // value that is not an integer is logged and skipped, and the loop
                        // continues.
                        if (Integer.valueOf(option.value).equals(asset.equipmentType)) {
                            return option.title;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else if (equipmentTypeOptions != null && asset != null && asset.equipmentType != null && asset.equipmentType == -1)
                equipmentTypeName = asset.equipmentTypeOther;
            return equipmentTypeName;
        }
    }

    public static ITTOption getOption_pump() {
        synchronized (obj) {
            parseJSONAssetConfiguration();
            ITTOption option = option_pump;
            // The fallback is built on each call and never cached, so every call without a
            // configured pump returns a distinct object.
            if (option == null) {
                option = new ITTOption();
                option.id = ITT_OPTION_PUMP;
                option.title = "Pump";
                option.value = "20";
            }
            return option;
        }
    }

    public static ITTOption getOption_gearbox() {
        synchronized (obj) {
            parseJSONAssetConfiguration();
            ITTOption option = option_gearbox;
            if (option == null) {
                option = new ITTOption();
                option.id = ITT_OPTION_GEARBOX;
                option.title = "Gearbox";
                option.value = "15";
            }
            return option;
        }
    }

    public static ITTOption getOption_coupling() {
        synchronized (obj) {
            parseJSONAssetConfiguration();
            ITTOption option = option_coupling;
            if (option == null) {
                option = new ITTOption();
                option.id = ITT_OPTION_COUPLING;
                option.title = "Coupling";
                option.value = "10";
            }
            return option;
        }
    }

    public static ITTOption getOption_other_as_int() {
        synchronized (obj) {
            parseJSONAssetConfiguration();
            ITTOption option = option_other_as_int;
            if (option == null) {
                option = new ITTOption();
                option.id = ITT_OPTION_OTHER_AS_INT;
                option.title = "Other";
                option.value = "-1";
            }
            return option;
        }
    }

    public static ITTOption getOption_other_as_string() {
        synchronized (obj) {
            parseJSONAssetConfiguration();
            ITTOption option = option_other_as_string;
            if (option == null) {
                option = new ITTOption();
                option.id = ITT_OPTION_OTHER_AS_STRING;
                option.title = "Other";
                option.value = "Other";
            }
            return option;
        }
    }

    public static ITTOption getOption_closed_coupled() {

        synchronized (obj) {
            parseJSONAssetConfiguration();
            ITTOption option = option_closed_coupled;
            if (option == null) {
                option = new ITTOption();
                option.id = ITT_OPTION_CLOSED_COUPLED;
                // Unlike the other fallbacks, no value is assigned here.
                option.title = "Closed Coupled";
            }
            return option;
        }
    }

    /**
     * The first field of the configuration tree is taken as the component type field. An already
     * built tree is reused, so setAssetConfiguration rebuilds the tree before calling this.
     */
    private static void setComponent_type_field() {
        // Both callers assign assetConfiguration first. When no tree exists, getInitialFieldsTree
        // builds one, and that requires the configuration's "fields" entry to hold at least one
        // field or get(0) throws.
        if (initialFieldsTree != null && !initialFieldsTree.isEmpty()) {
            component_type_field = initialFieldsTree.get(0);
        } else {
            component_type_field = getInitialFieldsTree().get(0);
        }
    }

    /**
     * For driven or driver connection assets, one of the fixed resource titles is returned without
     * consulting the configuration; isFirstTitle picks which. Otherwise the method returns the
     * title of the component type option with the given id, or an empty string when nothing
     * matches. asset is dereferenced only when a component type field exists.
     */
    public static String getComponentTypeOptionTitle(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, String component_type_option_id, boolean isFirstTitle) {

        synchronized (obj) {
            String unsignedOptionTitle = "";

            parseJSONAssetConfiguration();
            if (component_type_field != null) {
                if (asset.isDrivenConnection()) {
                    return isFirstTitle ? option_title_for_driven_connection : option_title_for_driven_connection1;
                }
                if (asset.isDriverConnection()) {
                    return isFirstTitle ? option_title_for_driver_connection : option_title_for_driver_connection1;
                }


                List<ITTOption> component_type_options = component_type_field.options;
                if (component_type_options != null) {
                    for (ITTOption option : component_type_options) {
                        // The lookup returns the first option whose id equals the requested id, so
                        // duplicate ids resolve to the earliest one.
                        if (option.id.equals(component_type_option_id)) {
                            unsignedOptionTitle = option.title;
                            return unsignedOptionTitle;
                        }
                    }
                }
            }
            return unsignedOptionTitle;
        }
    }

    /**
     * Same id-to-title lookup as the overload above, with no connection shortcut. It returns an
     * empty string when there is no configuration or no match.
     */
    public static String getComponentTypeOptionTitle(String component_type_option_id) {

        synchronized (obj) {
            String unsignedOptionTitle = "";

            parseJSONAssetConfiguration();
            if (component_type_field != null) {

                List<ITTOption> component_type_options = component_type_field.options;
                if (component_type_options != null) {
                    for (ITTOption option : component_type_options) {
                        if (option.id.equals(component_type_option_id)) {
                            unsignedOptionTitle = option.title;
                            return unsignedOptionTitle;
                        }
                    }
                }
            }
            return unsignedOptionTitle;
        }
    }

    // asset_component_type: 1 = driven, 2 = driver, 3 = intermediate
    public static ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> filterListOfAssetsByComponentType(ITTPeripheral.SensorType sensorType, int asset_component_type, ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> result = new  ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();

        // asset_component_type holds a single value per call, so only one of the three branches
        // can add an asset. Each asset is added at most once, and input order is kept. Any type
        // other than 1 to 3 yields an empty list.
        for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {

            if ((asset_component_type == 1) && asset.isDriven()) {
                result.add(asset);
            }

            if ((asset_component_type == 2) && asset.isDriver()) {
                result.add(asset);
            }


            if ((asset_component_type == 3) && asset.isIntermediate()) {
                // Comparing ordinals is equivalent to comparing the enum constants. For iAlert3OHS
                // sensors, only intermediate gearboxes are kept. sensorType is dereferenced only
                // for type 3, so types 1 and 2 accept a null sensorType.
                if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    result.add(asset);
                } else if (asset.isIntermediateGearbox()) { //3OHS
                    result.add(asset);
                }
            }
        }
                    return result;
    }


    public static ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> filterListOfFixedAssetsByComponentType(ITTPeripheral.SensorType sensorType, int asset_component_type, ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assets) {
        ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> result = new   ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset>();
        //this func is used for fixed assets only so driven and driver connections are excluded
        for (ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset : assets) {

            if ((asset_component_type == 1) && asset.isDriven()) {
                result.add(asset);
            }

            if ((asset_component_type == 2) && asset.isDriver()) {
                result.add(asset);
            }

            // Only the intermediate branch excludes connections; the driven and driver branches
            // apply the same checks as filterListOfAssetsByComponentType.
            if ((asset_component_type == 3) && asset.isIntermediate() &&
                    !asset.isDrivenConnection() && !asset.isDriverConnection()) {
                if (sensorType.ordinal() != ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                    result.add(asset);
                } else if (asset.isIntermediateGearbox()) { //3OHS
                    result.add(asset);
                }
            }
        }
                    return result;
    }

    /**
     * This method is responsible to convert the JSON asset configuration to a fields tree.
     */
    private static void setInitialFieldsTree() {
        synchronized (obj) {
            // The name list is reset before building, because createITTField appends to it for
            // every field in the tree.
            initialFieldsTreePropertyNames = new ArrayList<>();
            List<ITTField> fields = new ArrayList<>();
            // A configuration without a "fields" entry makes get return null, and iterating it
            // throws.
            for (AssetConfigurationField assetConfigField : assetConfiguration.assetConfiguration.get("fields")) {
                fields.add(createITTField(assetConfigField));
            }
            initialFieldsTree = fields;
        }
    }


    /**
     * Returns the live list from the last tree build, not a copy, or null before any build.
     */
    public static List<String> getInitialFieldsPropertyNames() {
        synchronized (obj) {
            return initialFieldsTreePropertyNames;
        }
    }

    private static ITTField createITTField(AssetConfigurationField assetConfigField) {
        // The template is looked up by id in the flat fields list, so every tree id must exist
        // there. faultCode is written onto that shared template before it is passed to
        // createUsingOriginalField, so positions reusing one id see the most recently written
        // faultCode at copy time.
        ITTField originalField = assetConfiguration.getITTFieldById(assetConfigField.id);
        originalField.faultCode = assetConfigField.faultCode;
        ITTField newField = ITTField.createUsingOriginalField(originalField);
        List<ITTOption> options = new ArrayList<>();
        // Configured options are built recursively. Boolean fields without options get a yes/no
        // pair, and any other field gets a single null-valued option as its input slot.
        if (assetConfigField.hasOptions()) {
            for (AssetConfigurationOption assetConfigOption : assetConfigField.options) {
                options.add(createITTOption(assetConfigOption));
            }
        } else if (newField.isItBooleanKindOfField()) {
            options.add(ITTOption.createBooleanYesOption());
            options.add(ITTOption.createBooleanNoOption());
        } else options.add(ITTOption.createOptionWithValue(null));

        newField.options = options;
        // This runs after the children are built, which gives the post-order naming described at
        // initialFieldsTreePropertyNames.
        initialFieldsTreePropertyNames.add(newField.propertyName);

        return newField;
    }

    private static ITTOption createITTOption(AssetConfigurationOption assetConfigOption) {
        ITTOption originalOption;
        // An entry with an id is resolved against the flat options list. An entry without an id
        // starts from a blank option.
        if (assetConfigOption.id != null) {
            originalOption = assetConfiguration.getITTOptionById(assetConfigOption.id);
        } else {
            originalOption = new ITTOption();
        }
        // Only id-less options take the tree entry's literal value. Catalog options keep their
        // catalog value.
        if (originalOption.id == null) {
            originalOption.value = assetConfigOption.value;
        }
        // Component codes are written onto the catalog option itself, which is shared by every
        // tree position using that id.
        originalOption.eadsComponentCodes = assetConfigOption.eadsComponentCodes;
        ITTOption newOption = ITTOption.createUsingOriginalOption(originalOption);

        // Child fields are built only when the option lists some. Otherwise newOption.fields is
        // left as createUsingOriginalOption set it.
        if (assetConfigOption.hasFields()) {
            List<ITTField> fields = new ArrayList<>();
            for (AssetConfigurationField assetConfigField : assetConfigOption.fields) {
                fields.add(createITTField(assetConfigField));
            }
            newOption.fields = fields;
        }
        return newOption;
    }

    /**
     * Rebuilds on every call, replacing both initialFieldsTree and initialFieldsTreePropertyNames
     * before returning the new tree.
     */
    public static List<ITTField> getInitialFieldsTree() {
        synchronized (obj) {
            setInitialFieldsTree();
            return initialFieldsTree;
        }
    }

    /**
     * Clears only the singleton. The configuration, cached options and tree stay in place, so the
     * next getInstance rebuilds the fixed lists and the tree without re-reading the key store.
     */
    public static void resetInitialFieldsTree() {
        instance = null;
    }

    private static void resetFields(List<ITTField> fields) {
        for (ITTField field : fields) {

        }
    }

    /**
     * Pre-order walk: each field is added, then the fields under its selected option. For example,
     * a field A whose selected option holds [B, C], followed by sibling D, yields A, B, C, D.
     */
    private static void getSelectedFields(List<ITTField> fields, List<ITTField> selectedFields) {
        for (ITTField field : fields) {
            selectedFields.add(field);
            if (field.getSelectedOption() != null && field.getSelectedOption().getFields() != null) {
                getSelectedFields(field.getSelectedOption().getFields(), selectedFields);
            }
        }
    }

    /**
     * Returns an empty list for a null option or an option without fields. The option itself is
     * not included.
     */
    public static List<ITTField> getSelectedFieldsSubTree(ITTOption parentOption) {
        List<ITTField> selectedFields = new ArrayList<>();
        if (parentOption != null) {
            List<ITTField> fields = parentOption.getFields();
            if (fields != null) {
                getSelectedFields(fields, selectedFields);
            }
        }
        return selectedFields;
    }

    /**
     * Walks the tree from depth 0 and selects options from assetJson along the way. The returned
     * list holds the visited fields in pre-order.
     */
    public static List<ITTField> getSelectedFieldsTree(List<ITTField> fields, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, JsonObject assetJson) {
        List<ITTField> selectedFields = new ArrayList<>();
        getSelectedFieldsForAsset(fields, selectedFields, 0, asset, assetJson);
        return selectedFields;
    }

    private static void getSelectedFieldsForAsset(List<ITTField> fields, List<ITTField> selectedFields, int level, ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, JsonObject assetJson) {

        for (ITTField field : fields) {


            // For connection assets, the gearbox option is removed from the equipment type field's
            // own options list. The change stays on that field object after this call.
            if (asset != null && (asset.isDrivenConnection() || asset.isDriverConnection()) && field.isEquipmentType()) {
                field.removeOption(getOption_gearbox());
            }

            // Records depth: top-level fields get 0, fields under their selected options get 1,
            // and so on.
            field.temporaryLevel = level;

            selectedFields.add(field);
            JsonElement assetPropertyValue = null;
            if (assetJson != null) {
                // A field whose property is missing or JSON null is still listed, but no option is
                // set on it and its subtree is not visited.
                assetPropertyValue = assetJson.get(field.propertyName);
            }
            if (assetPropertyValue != null && !assetPropertyValue.isJsonNull()) {
                // The resolved option, possibly null, is stored as the selection. Recursion
                // follows only a non-null selection that has child fields.
                ITTOption option = getFieldOptionFromAssetPropertyValue(field, assetPropertyValue);
                field.setSelectedOption(option);
                if (field.getSelectedOption() != null && field.getSelectedOption().getFields() != null)
                    getSelectedFieldsForAsset(field.getSelectedOption().getFields(), selectedFields, level + 1, asset, assetJson);
            }
        }
    }


    /**
     * Maps a stored JSON value to one of the field's options. Text and numeric fields reuse option
     * 0 and overwrite its value in place; dropdowns delegate to the field. Unmatched kinds or JSON
     * types return null.
     */
    private static ITTOption getFieldOptionFromAssetPropertyValue(ITTField field, JsonElement assetPropertyValue) {
        List<ITTOption> fieldOptions = field.options;
        if (fieldOptions != null) {
            if (field.isItStringKindOfField() && assetPropertyValue.isJsonPrimitive() && assetPropertyValue.getAsJsonPrimitive().isString()) {
                ITTOption option = fieldOptions.get(0);
                option.value = assetPropertyValue.getAsString();
                return option;
            }
            if (field.isItDropDownKindOfUIField()) {
                return field.getDropDownFieldOptionFromAssetPropertyValue(assetPropertyValue);
            }
            if (field.isItIntegerKindOfField() || field.isItDoubleKindOfField()) {
                if (assetPropertyValue.isJsonPrimitive() && assetPropertyValue.getAsJsonPrimitive().isString()) {
                    ITTOption option = fieldOptions.get(0);
                    option.value = assetPropertyValue.getAsString();
                    // Motor power is stored in kW; value and uiValue both receive the display
                    // form, so arePropertyValuesEqual sees them as equal until the UI changes
                    // uiValue.
                    if (field.isMotorHP()) {
                        option.value = transformKWToUIValue(option.value);
                        option.uiValue = option.value;
                    }
                    return option;
                } else if (assetPropertyValue.isJsonPrimitive() && assetPropertyValue.getAsJsonPrimitive().isNumber()) {
                    ITTOption option = fieldOptions.get(0);
                    // Numbers and numeric strings are both accepted, so 7.5 and "7.5" end up as
                    // the same kind of string value.
                    option.value = String.valueOf(assetPropertyValue.getAsNumber());
                    if (field.isMotorHP()) {
                        option.value = transformKWToUIValue(option.value);
                        option.uiValue = option.value;
                    }
                    return option;
                }
            }
        }
        return null;
    }

    private static String transformKWToUIValue(String option_kw_value) {
        String valueToReturn = "";
        // Blank or non-numeric input yields an empty string rather than an exception.
        if (!option_kw_value.trim().isEmpty()) {
            Double kwvalue = null;
            try {
                kwvalue = Double.valueOf(option_kw_value.trim());
            } catch (NumberFormatException ignore) {
            }
            if (kwvalue != null) {
                UnitsManager unitsManager = new UnitsManager();
                // With English units, kW is multiplied by 1000 to give watts and then converted to
                // horsepower. Otherwise the kW value is kept. Both results pass through
                // transformToTwoDigits.
                valueToReturn = UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH ?
                        AssetSettings.getInstance().transformToTwoDigits(String.valueOf(unitsManager.convertWattToHorsePower(kwvalue * 1000))) :
                        AssetSettings.getInstance().transformToTwoDigits(String.valueOf(kwvalue));
            }
        }
        return valueToReturn;
    }

    public static List<ITTField> getAssetFieldsToShow(List<ITTField> assetFields, boolean forSecondarySelection) {

        List<ITTField> assetFieldsToShow;
        if (!forSecondarySelection) {
            // The input list is copied, so sorting never reorders the caller's list.
            assetFieldsToShow = new ArrayList<>(assetFields);
        } else {
            assetFieldsToShow = new ArrayList<>();
            for (ITTField assetField : assetFields) {
                // For a secondary selection, fields flagged as secondary diagnostic fields are
                // dropped.
                if (!assetField.secondaryDiagnosticField)
                    assetFieldsToShow.add(assetField);
            }
        }

        Collections.sort(assetFieldsToShow, fieldComparator);

        List<ITTField> diagnostic_uifields = new ArrayList<>();
        List<ITTField> non_diagnostic_uifields = new ArrayList<>();

        // Splitting after the sort keeps the comparator order within each group. Sorted [X
        // non-diagnostic, Y diagnostic, Z diagnostic] becomes [Y, Z, X].
        for (ITTField field : assetFieldsToShow) {
            if (field.diagnostics)
                diagnostic_uifields.add(field);
            else
                non_diagnostic_uifields.add(field);
        }
        List<ITTField> sortedFields = new ArrayList<>();
        sortedFields.addAll(diagnostic_uifields);
        sortedFields.addAll(non_diagnostic_uifields);
        return sortedFields;
    }

    /**
     * Reverse of getFieldOptionFromAssetPropertyValue: it turns the field's selected option into
     * the JSON value to store. It returns null when nothing is selected, when the field kind is
     * not handled, or when a number fails to parse.
     */
    public static JsonElement getAssetPropertyValueFromSelectedFieldOption(ITTField field) {
        JsonElement selectedOptionValue = null;
        ITTOption selectedOption = field.getSelectedOption();
        if (selectedOption != null) {
            if (field.isItStringKindOfField()) {
                // String value
                 selectedOptionValue = new JsonPrimitive(selectedOption.value);
            } else if (field.isItDropDownKindOfUIField()) {
                // Dropdown
                 selectedOptionValue = field.getAssetPropertyValueFromDropDownFieldOption(selectedOption);
            } else if (field.isItIntegerKindOfField()) {
                // Integer value
                try{
                    // The value is parsed as a double and then truncated, so "12.9" is stored as
                    // 12.
                    double dblvalue = Double.valueOf(selectedOption.value);
                    selectedOptionValue = new JsonPrimitive((int)dblvalue);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            } else if (field.isItDoubleKindOfField()) {
                // Double value
                try{
                    // Motor power is converted from UI units back to kW before parsing. A
                    // NumberFormatException from that conversion is caught here as well.
                    Double dblvalue = Double.valueOf(field.isMotorHP() ? transformUIValueToKW(selectedOption.value) : selectedOption.value);
                    selectedOptionValue = new JsonPrimitive(dblvalue);
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
            }
        }
        return selectedOptionValue;
    }

    private static String transformUIValueToKW(String selectedOptionValue) {

        String selectedOptionValueToReturn = "";

        // An empty input is returned as an empty string unchanged.
        if (!selectedOptionValue.isEmpty()) {
            selectedOptionValueToReturn = selectedOptionValue;


            if (UnitsManager.getUnitsType() == UnitsManager.UnitsType.ENGLISH) {
                UnitsManager unitsManager = new UnitsManager();
                // Horsepower is converted to watts and divided by 1000 to give kW. Non-numeric
                // input throws NumberFormatException here.
                selectedOptionValueToReturn = String.valueOf(unitsManager.convertHorsePowerToWatt(Double.valueOf(selectedOptionValue.trim())) / 1000);
            }

            //transform to 2 digits
            selectedOptionValueToReturn = AssetSettings.getInstance().transformToTwoDigits(selectedOptionValueToReturn);
        }
        return selectedOptionValueToReturn;
    }

    public static boolean arePropertyValuesEqual(ITTField field, JsonElement propertyValueToCheck, JsonElement propertyValue) {
        boolean areEqual = true;
        // For motor power, both JSON arguments are ignored; the selected option's uiValue and
        // value are compared after trimming. Both blank counts as equal, and having no selected
        // option also returns true.
        if (field.isMotorHP()) {
            ITTOption selectedOption = field.getSelectedOption();
            if (selectedOption != null) {
                String uiValue = selectedOption.uiValue;
                String value = selectedOption.value;
                if ((uiValue == null || uiValue.trim().isEmpty()) && ((value == null || value.trim().isEmpty()))) {
                    areEqual = true;
                } else {
                    areEqual = uiValue != null && value != null && uiValue.trim().equals(value.trim());
                }
            }
        } else {
            // A missing or JSON-null candidate equals a null, blank-string or null-number current
            // value. Any other current value counts as different.
            if (propertyValueToCheck == null || propertyValueToCheck.isJsonNull()) {
                if (propertyValue == null || propertyValue.isJsonNull()) {
                    areEqual = true;
                } else //SET DEFAULT VALUE
                    if (propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isString()) {
                        areEqual = propertyValue.getAsString().trim().isEmpty();
                    } else if (propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isNumber()) {
                        areEqual = propertyValue.getAsNumber() == null;
                    } else {
                        areEqual = false;
                    }
            } else if (propertyValueToCheck.isJsonPrimitive() && propertyValueToCheck.getAsJsonPrimitive().isString()) {
                //SET STRING VALUE
                if (propertyValue == null || propertyValue.isJsonNull()) {
                    areEqual = propertyValueToCheck.getAsString().trim().isEmpty();
                } else if (propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isString()) {
                    // Strings are compared after trimming, so " 5 " equals "5".
                    areEqual = propertyValueToCheck.getAsString().trim().equals(propertyValue.getAsString().trim());
                } else if (field.isItIntegerKindOfField() && propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isNumber()) {
                    // The number is read as an int, so for an integer field "5" equals 5.
                    areEqual = propertyValueToCheck.getAsString().trim().equals(String.valueOf(propertyValue.getAsInt()).trim());
                } else if (field.isItDoubleKindOfField() && propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isNumber()) {
                    try {
                        // Both sides are compared as doubles, so "7.50" equals 7.5. A non-numeric
                        // string counts as not equal.
                        areEqual = Double.valueOf(propertyValueToCheck.getAsString().trim()) == propertyValue.getAsDouble();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        areEqual = false;
                    }
                } else {
                    areEqual = false;
                }
            } else if (propertyValueToCheck.isJsonPrimitive() && propertyValueToCheck.getAsJsonPrimitive().isBoolean()) {
                boolean propertyValueToCheckBoolean = propertyValueToCheck.getAsBoolean();
                // SET BOOLEAN VALUE
                if (propertyValue == null || propertyValue.isJsonNull()) {
                    areEqual = false;
                } else if (propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isBoolean()) {
                    // A boolean matches only another boolean. Null, strings and numbers all count
                    // as different.
                    areEqual = propertyValueToCheckBoolean == propertyValue.getAsBoolean();
                } else {
                    areEqual = false;
                }
            } else if (propertyValueToCheck.isJsonPrimitive() && propertyValueToCheck.getAsJsonPrimitive().isNumber()) {
                double propertyValueToCheckDouble = propertyValueToCheck.getAsDouble();
                //SET NUMBER VALUE
                if (propertyValue == null || propertyValue.isJsonNull()) {
                    areEqual = false;
                } else if (propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isNumber()) {
                    // Numbers are compared as doubles, and a numeric string on the other side is
                    // parsed first, so 5 equals "5.0".
                    areEqual = propertyValueToCheckDouble == propertyValue.getAsDouble();
                } else if (propertyValue.isJsonPrimitive() && propertyValue.getAsJsonPrimitive().isString()) {
                    try {
                        areEqual = propertyValueToCheckDouble == Double.valueOf(propertyValue.getAsString().trim());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        areEqual = false;
                    }
                } else {
                    areEqual = false;
                }
            } else {
                // JSON arrays and objects always compare as not equal.
                areEqual = false;
            }
        }
        return areEqual;
    }

    /**
     * Returns the value the UI should show: the raw value string for text and numeric fields,
     * which is already in display units for motor power, or the dropdown selection from the field.
     * Other kinds and a missing selection give null.
     */
    public static Object getUIValueFromSelectedFieldOption(ITTField field) {
        Object uiValue = null;
        ITTOption selectedOption = field.getSelectedOption();
        if (selectedOption != null) {
            if (field.isItStringKindOfField()) {
                // String value
                uiValue = selectedOption.value;
            } else if (field.isItDropDownKindOfUIField()) {
                // Dropdown
                uiValue = field.getDropDownSelectionFromSelectedOption(selectedOption);
            } else if (field.isItIntegerKindOfField() || field.isItDoubleKindOfField()) {
                // Integer or Double value
                uiValue = selectedOption.value;
            }
        }
        return uiValue;
    }

    /**
     * Gson target for the key store JSON. The map holds the tree under the "fields" key, while
     * fields and options are flat catalogs that tree nodes reference by id.
     */
    public static class AssetConfiguration {

        HashMap<String, List<AssetConfigurationField>> assetConfiguration;
        List<ITTField> fields;
        List<ITTOption> options;

        public List<ITTField> getFields() {
            return fields;
        }

        public List<ITTOption> getOptions() {
            return options;
        }

        /**
         * Linear search by id. It returns null when no entry matches, and createITTField relies on
         * a match.
         */
        ITTField getITTFieldById(String fieldId) {
            for (ITTField field : fields) {
                if (field.id.equals(fieldId))
                    return field;
            }
            return null;
        }

        ITTOption getITTOptionById(String optionId) {
            for (ITTOption option : options) {
                if (option.id.equals(optionId))
                    return option;
            }
            return null;
        }
    }

    /**
     * A node in the configuration tree. It references a catalog field by id, carries a
     * per-position faultCode and lists its child options.
     */
    static class AssetConfigurationField {
        String id;
        String faultCode;
        List<AssetConfigurationOption> options;

        List<AssetConfigurationOption> getOptions() {
            return options;
        }

        /**
         * An empty list counts as no options, so createITTField falls back to the boolean pair or
         * the single input option.
         */
        boolean hasOptions() {
            return options != null && !options.isEmpty();
        }
    }

    /**
     * A node in the configuration tree. It references a catalog option by id or, with no id,
     * supplies its own value, and may list child fields and component codes.
     */
    static class AssetConfigurationOption {
        String id;
        String value;
        List<AssetConfigurationField> fields;
        ITTEADSComponentCodes eadsComponentCodes;

        List<AssetConfigurationField> getFields() {
            return fields;
        }

        /**
         * An empty list counts as no fields, so createITTOption leaves the new option's fields as
         * createUsingOriginalOption set them.
         */
        boolean hasFields() {
            return fields != null && !fields.isEmpty();
        }
    }
}
