/*
 * Builds a diagnostics-improvement summary for one peripheral by walking the assets shown in its
 * asset train and collecting what is missing. The constructor captures the peripheral, context and
 * default locale and then runs calculateSummary, so the getters hold results as soon as the object
 * exists. calculateSummary fills several outputs: proposed sensor placements, per-sensor FFT
 * baseline shortfalls, peripherals in the "other" position or without a mounting option, assets
 * missing required or diagnostics details, and flags for a missing driver, driven asset or train
 * details. Each collection getter creates its container lazily, so callers never receive null.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics;

import android.content.Context;

import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DiagnosticsImprovementSummaryScreenHelper {

    enum DiagnosticsImprovementSummaryType {
        DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ASSET_TRAIN_DETAILS, DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_FFT_BASELINE, DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_SENSORS, DIAGNOSTICS_IMPROVEMENT_SUMMARY_TYPE_ADD_GATEWAY
    }

    /**
     * Mirrors the asset train's isMissingDiagnosticsDetails result from the last calculation with
     * a non-null peripheral.
     */
    private boolean missingAssetTrainDetails;
    /**
     * True when the shown assets contain no driven asset; recomputed on every calculation with a
     * non-null peripheral.
     */
    private boolean shouldAddDriven;
    private boolean shouldAddDriver;

    /**
     * True when at least one sensor placement was proposed in the last calculation.
     */
    private boolean canAddOtherPeripheral;
    private boolean canAddGateway;

    /**
     * Keyed by the enumerated peripheral's item title, with one formatted shortfall line as the
     * value. A second peripheral with the same title replaces the earlier entry.
     */
    private HashMap<String, String> missingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap;
    /**
     * Ordered bullet lines, each proposing a sensor for an asset at a drive-end position, in the
     * order the branch in calculateSummary adds them.
     */
    private ArrayList<String> proposedMissingSensorsDescriptionsList;

    /**
     * The peripheral the summary is built around. Its asset train supplies the assets, and its
     * item title decides the flag passed when baselines are counted.
     */
    private ITTPeripheral peripheral;
    /**
     * Captured once at construction and used for every String.format call, so number formatting
     * follows the locale in effect when the helper was created.
     */
    private Locale defaultLocale;
    private Context context;

    /**
     * The list of assets for which there are required details that
     * must be inserted prior to monitoring
     */
    private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> missingRequiredDetailsForAssetsList;

    /**
     * The list of assets for which there are details that
     * are missing that if added could help in improving diagnostics
     */
    private ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> missingDiagnosticsDetailsForAssetsList;

    /**
     * The list of peripherals that are already placed but should be moved
     * in a more appropriate position.
     */
    private ArrayList<ITTPeripheral> peripheralsWithPositionOther;

    /**
     * The list of peripherals that are already placed but
     * do not have assigned the proper mounting option
     * in order to improve diagnostics.
     */
    private ArrayList<ITTPeripheral> peripheralsWithNoMountingOption;

    /**
     * Runs calculateSummary immediately, so context must already be usable here. With a null
     * peripheral the result is empty collections and false flags.
     */
    DiagnosticsImprovementSummaryScreenHelper(ITTPeripheral peripheral, Context context) {
        this.peripheral = peripheral;
        this.defaultLocale = Locale.getDefault();
        this.context = context;
        calculateSummary();
    }

    /**
     * Empties the four collections in place through their lazy getters. The two asset lists are
     * not handled here; calculateSummary resets them to null further down.
     */
    private void clear() {
        this.getProposedMissingSensorsDescriptionsList().clear();
        this.getPeripheralsWithPositionOther().clear();
        this.getPeripheralsWithNoMountingOption().clear();
        this.getMissingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap().clear();
    }

    /**
     * Recomputes every output from scratch and may be called again to refresh it. With a null
     * peripheral only clear() runs, so the boolean flags keep whatever values they had before.
     */
    void calculateSummary() {
        clear();
        if(peripheral != null) {
            // Used both as the threshold and as the denominator in each baseline line.
            Integer defaultMinimumNumber = getMinimumCountOfFFTsMarkedAsBaseline();
            String fftBaselineAtStringSpecifier = context.getString(R.string.for_string);
            String sensorStringSpecifier = context.getString(R.string.sensor);
            peripheral.getAsset();
            AssetTrain assetTrain = peripheral.getAssetTrain();
            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> assetsShown = assetTrain.getAssetsShown();

            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driven = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDrivenInList(assetsShown);
            boolean thereIsDriven = (driven != null);
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset driver = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getDriverInList(assetsShown);
            boolean thereIsDriver = (driver != null);
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset gearbox = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getGearboxInList(assetsShown);
            List<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> couplings = ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset.getClosedCoupledInList(assetsShown);
            // Exactly one branch adds proposals. Closed couplings take priority over a gearbox,
            // and a gearbox over a plain driver and driven pair.
            if(!couplings.isEmpty()) {
                for(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset coupling: couplings) {
                    ITTPeripheral sensorOnDriveEnd = null;
                    // The check reads only the driver's drive-end sensor, never the coupling's, so
                    // either every coupling gets a proposal or none does. A missing driver counts
                    // as having no sensor.
                    if(driver != null) {
                        sensorOnDriveEnd = driver.getiALERTSensorOnDriveEnd();
                    }
                    if(sensorOnDriveEnd == null) {
                        SensorOpenSpace.SensorPosition forThisPosition = new SensorOpenSpace.SensorPosition().getEquipmentDriveEndPosition();
                        String itemTitle = getProposedDescriptionToAddSensor(coupling, forThisPosition);
                        getProposedMissingSensorsDescriptionsList().add(itemTitle);
                    }
                }
            } else if(gearbox != null) {
                ITTPeripheral gearBoxPeripheral;
                ITTPeripheral drivenPeripheral = null;
                ITTPeripheral driverPeripheral = null;
                // The gearbox is reported when it has no drive-end sensor, but the proposal names
                // the motor drive-end position rather than the equipment one.
                gearBoxPeripheral = gearbox.getiALERTSensorOnDriveEnd();
                if(driven != null) {
                    drivenPeripheral = driven.getiALERTSensorOnDriveEnd();
                }
                if(driver != null) {
                    driverPeripheral = driver.getiALERTSensorOnDriveEnd();
                }
                if(gearBoxPeripheral == null) {
                    SensorOpenSpace.SensorPosition forThisPosition = new SensorOpenSpace.SensorPosition().getMotorDriveEndPosition();
                    String itemTitle = getProposedDescriptionToAddSensor(gearbox, forThisPosition);
                    getProposedMissingSensorsDescriptionsList().add(itemTitle);
                }
                // A driven asset that is absent from the train adds nothing here; it is reported
                // through shouldAddDriven instead.
                if((drivenPeripheral == null) && (driven != null)){
                    SensorOpenSpace.SensorPosition forThisPosition = new SensorOpenSpace.SensorPosition().getEquipmentDriveEndPosition();
                    String itemTitle = getProposedDescriptionToAddSensor(driven, forThisPosition);
                    getProposedMissingSensorsDescriptionsList().add(itemTitle);
                }
                if((driverPeripheral == null) && (driver != null)) {
                    SensorOpenSpace.SensorPosition forThisPosition = new SensorOpenSpace.SensorPosition().getMotorDriveEndPosition();
                    String itemTitle = getProposedDescriptionToAddSensor(driver, forThisPosition);
                    getProposedMissingSensorsDescriptionsList().add(itemTitle);
                }
            } else {
                // Same driven and driver checks as the gearbox branch, without the gearbox entry.
                // Driven assets get the equipment drive-end position and drivers the motor
                // drive-end position.
                ITTPeripheral drivenPeripheral = null;
                ITTPeripheral driverPeripheral = null;
                if(driven != null) {
                    drivenPeripheral = driven.getiALERTSensorOnDriveEnd();
                }
                if(driver != null) {
                    driverPeripheral = driver.getiALERTSensorOnDriveEnd();
                }
                if((drivenPeripheral == null) && (driven != null)) {
                    SensorOpenSpace.SensorPosition forThisPosition = new SensorOpenSpace.SensorPosition().getEquipmentDriveEndPosition();
                    String itemTitle = getProposedDescriptionToAddSensor(driven, forThisPosition);
                    getProposedMissingSensorsDescriptionsList().add(itemTitle);
                }
                if((driverPeripheral == null) && (driver != null)) {
                    SensorOpenSpace.SensorPosition forThisPosition = new SensorOpenSpace.SensorPosition().getMotorDriveEndPosition();
                    String itemTitle = getProposedDescriptionToAddSensor(driver, forThisPosition);
                    getProposedMissingSensorsDescriptionsList().add(itemTitle);
                }
            }

            /**
             * Allow the user to press on specific missing sensors the "Add peripheral box"
             */
            setCanAddOtherPeripheral(!getProposedMissingSensorsDescriptionsList().isEmpty());
            // The flags below are recalculated here, so they follow the driver and driven assets
            // currently shown.
            setMissingAssetTrainDetails(assetTrain.isMissingDiagnosticsDetails());
            // Reset before testing so that a repeated calculation can turn a flag from true back
            // to false.
            setShouldAddDriven(false);
            setShouldAddDriver(false);
            if(!thereIsDriven) {
                setShouldAddDriven(true);
            }
            if(!thereIsDriver) {
                setShouldAddDriver(true);
            }
            // Scans every iALERT peripheral attached to each shown asset, not only the peripheral
            // this summary was built for. The same peripheral can land in both the position and
            // mounting lists.
            for(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetInList: assetsShown) {
                List<ITTPeripheral> alliAlertPeripheralsOfAsset = ScanScreenHelper.getAlliAlertPeripheralsOfAsset(assetInList.id);
                for(ITTPeripheral peripheralToEnumerate: alliAlertPeripheralsOfAsset) {
                    // Matches by equals against the "other" position taken from a freshly created
                    // SensorOpenSpace. Peripherals with no open space or no position are skipped.
                    if((peripheralToEnumerate.getSensorOpenSpace() != null) && (peripheralToEnumerate.getSensorOpenSpace().getPosition() != null) && (peripheralToEnumerate.getSensorOpenSpace().getPosition().equals(new SensorOpenSpace().getPosition().getOtherPosition()))) {
                        getPeripheralsWithPositionOther().add(peripheralToEnumerate);
                    }
                    if(!peripheralToEnumerate.hasMountingOption()) {
                        getPeripheralsWithNoMountingOption().add(peripheralToEnumerate);
                    }
                    // The argument is true for every peripheral except those whose item title
                    // equals the summarized peripheral's title.
                    Integer numberOfBaselines = peripheralToEnumerate.getNumberOfBaselinesForITTPeripheral(!peripheralToEnumerate.getItemTitle().equals(peripheral.getItemTitle()));
                    // With the threshold of 3, counts 0, 1 and 2 produce a line and 3 or more
                    // produce none.
                    if(numberOfBaselines < defaultMinimumNumber) {
                        String locationParameter = peripheralToEnumerate.getTag();
                        String sensorParameter = Utils.capitalizeString(sensorStringSpecifier);
                        String forParameter = fftBaselineAtStringSpecifier;
                        String template = "\u2022 (%d/%d) %s %s %s";
                        // Example: 1 baseline on a peripheral tagged "Motor DE " gives "• (1/3)
                        // <for-text> Motor DE Sensor". The tag is right-trimmed and the sensor
                        // word is capitalized.
                        String description = String.format(defaultLocale, template, numberOfBaselines, defaultMinimumNumber, forParameter, Utils.rightTrim(locationParameter), sensorParameter);
                        getMissingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap().put(peripheralToEnumerate.getItemTitle(), description);
                    }
                }
            }
            /**
             * Initialize the summary lists and add the assets with missing details
             */
            setMissingRequiredDetailsForAssetsList(null);
            // Setting both lists to null discards the previous results; the getters below then
            // create fresh empty lists on first add.
            setMissingDiagnosticsDetailsForAssetsList(null);
            // Tests each asset independently, so an asset missing both kinds of fields appears in
            // both lists.
            for(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset assetInList: assetsShown) {
                boolean missingRequiredDetails = assetInList.isMissingRequiredFields();
                boolean missingDiagnosticsDetails = assetInList.isMissingDiagnosticsFields();
                if(missingRequiredDetails) {
                    getMissingRequiredDetailsForAssetsList().add(assetInList);
                }
                if(missingDiagnosticsDetails) {
                    getMissingDiagnosticsDetailsForAssetsList().add(assetInList);
                }
            }
        }
    }

    /**
     * Builds one bullet line in the form "• <add-text> <name> (<component type>) <at-text>
     * <position name>". Example: an asset named "Pump 1" of type "Pump" gives "• <add-text> Pump 1
     * (Pump) <at-text> <position>".
     */
    private String getProposedDescriptionToAddSensor(ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset, SensorOpenSpace.SensorPosition forThisPosition) {
        String myAssetName = asset.getOriginalName();
        String parametrizedAssetName = asset.getComponentTypeName();
        String myAssetType = myAssetName + " (" + parametrizedAssetName + ")";
        String add = context.getString(R.string.diagnostics_asset_title);
        String at = context.getString(R.string.diagnostics_at_position);
        String template = "\u2022 %s %s %s %s";
        return String.format(defaultLocale, template, add, myAssetType, at, forThisPosition.getPeripheralPositionName());
    }

    /**
     * The number of FFTs marked as baseline that a sensor needs before it stops appearing in the
     * baseline map.
     */
    private Integer getMinimumCountOfFFTsMarkedAsBaseline() {
        return 3;
    }

    public boolean getMissingAssetTrainDetails() {
        return missingAssetTrainDetails;
    }

    private void setMissingAssetTrainDetails(boolean missingAssetTrainDetails) {
        this.missingAssetTrainDetails = missingAssetTrainDetails;
    }

    public boolean getShouldAddDriver() {
        return shouldAddDriver;
    }

    private void setShouldAddDriver(boolean shouldAddDriver) {
        this.shouldAddDriver = shouldAddDriver;
    }

    public boolean getShouldAddDriven() {
        return shouldAddDriven;
    }

    private void setShouldAddDriven(boolean shouldAddDriven) {
        this.shouldAddDriven = shouldAddDriven;
    }

    public boolean getCanAddOtherPeripheral() {
        return canAddOtherPeripheral;
    }

    private void setCanAddOtherPeripheral(boolean canAddOtherPeripheral) {
        this.canAddOtherPeripheral = canAddOtherPeripheral;
    }

    public boolean getCanAddGateway() {
        return canAddGateway;
    }

    private void setCanAddGateway(boolean canAddGateway) {
        this.canAddGateway = canAddGateway;
    }

    /**
     * The lazy getters from here on create their container on first access, and they are also the
     * path calculateSummary writes through.
     */
    public ArrayList<String> getProposedMissingSensorsDescriptionsList() {
        if(proposedMissingSensorsDescriptionsList == null) {
            proposedMissingSensorsDescriptionsList = new ArrayList<>();
        }
        return proposedMissingSensorsDescriptionsList;
    }

    public HashMap<String, String> getMissingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap() {
        if (missingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap == null) {
            missingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap = new HashMap<>();
        }
        return missingFFTBaselineDescriptionsPerIALERTMacAddressSensorHashMap;
    }

    public ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getMissingRequiredDetailsForAssetsList() {
        if (missingRequiredDetailsForAssetsList == null) {
            missingRequiredDetailsForAssetsList = new ArrayList<>();
        }
        return missingRequiredDetailsForAssetsList;
    }

    /**
     * Passing null makes the next getter call create a new empty list.
     */
    private void setMissingRequiredDetailsForAssetsList(ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> missingRequiredDetailsForAssetsList) {
        this.missingRequiredDetailsForAssetsList = missingRequiredDetailsForAssetsList;
    }

    public ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> getMissingDiagnosticsDetailsForAssetsList() {
        if (missingDiagnosticsDetailsForAssetsList == null) {
            missingDiagnosticsDetailsForAssetsList = new ArrayList<>();
        }
        return missingDiagnosticsDetailsForAssetsList;
    }

    /**
     * Public, so outside code can replace the list; the next calculateSummary resets it to null
     * again regardless.
     */
    public void setMissingDiagnosticsDetailsForAssetsList(ArrayList<ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset> missingDiagnosticsDetailsForAssetsList) {
        this.missingDiagnosticsDetailsForAssetsList = missingDiagnosticsDetailsForAssetsList;
    }

    public ArrayList<ITTPeripheral> getPeripheralsWithPositionOther() {
        if(peripheralsWithPositionOther == null) {
            peripheralsWithPositionOther = new ArrayList<>();
        }
        return peripheralsWithPositionOther;
    }

    /**
     * The list set here is the one clear() empties in place on the next calculation.
     */
    public void setPeripheralsWithPositionOther(ArrayList<ITTPeripheral> peripheralsWithPositionOther) {
        this.peripheralsWithPositionOther = peripheralsWithPositionOther;
    }

    public ArrayList<ITTPeripheral> getPeripheralsWithNoMountingOption() {
        if(peripheralsWithNoMountingOption == null) {
            peripheralsWithNoMountingOption = new ArrayList<>();
        }
        return peripheralsWithNoMountingOption;
    }

    /**
     * Like the position list, a list set here is emptied in place by the next calculateSummary.
     */
    public void setPeripheralsWithNoMountingOption(ArrayList<ITTPeripheral> peripheralsWithNoMountingOption) {
        this.peripheralsWithNoMountingOption = peripheralsWithNoMountingOption;
    }
}
