package com.melvenia.iAlert.equipactivities;

import android.widget.RadioGroup;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.RegisterLocatorFragment;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.SelectAssetScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dialog.SimpleDialog;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsListController;
import com.melvenia.charilaolaliotis.iAlert.form.AssetComponentsSectionController;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.ThresholdAdapter;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.ialert.sensor.model.ITTAxialValues;
import com.melvenia.ialert.sensor.model.ITTStringUtils;
import com.melvenia.ialert.sensor.model.ITTiAlert3AdvertisingPacketInterface;
import com.melvenia.ialert.sensor.model.ITTiAlert3MutableSystemStructure;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class RegistrationStepFragment extends Fragment implements RegisterLocatorFragment.OnRegistrationNewPlantMapListener, RadioGroup.OnCheckedChangeListener, FieldController.ITTFieldSelectedOptionDelegate, AssetComponentsSectionController.OnClickListener, AssetComponentsListController.OnItemClickListener, SelectAssetScreenHelper.OnSelectAssetListener, ScanScreenHelper.ScanScreenAPIsDelegate {
    private String deviceName;
    private LEPacket packet;
    public OnFragmentInteractionListener mListener;
    public SimpleDialog dialog;
    public SensorRegistrationActivity myActivity;

    /**
     * Fetches the stored record of the old sensor and turns it into the settings used when
     * replacing it with the connected sensor. The spinner dialog is dismissed first on every
     * response.
     */
    private void getSensorSettings() {
        SensorRegistrationCommands.SensorSettings mySettings = myActivity.commands.getSettings();
        String sensorId = mySettings.getOldSensorID();
        // Both peripherals are captured before the request. On a successful response they are
        // dereferenced without a null check, so neither lookup may return null.
        ITTPeripheral oldPeripheral = ScanScreenHelper.getOldPeripheral((mySettings.getOldMacAddress()));
        ITTPeripheral currentPeripheral = ScanScreenHelper.getPeripheral(deviceName);
        ITTiAlertGetiAlertData.getUserSensor(sensorId, new OnUserInfoCompletionHandler() {
            @Override
            public void onCompletion(String message, JSONObject responseBody) {
            }

            @Override
            public void onResponse(String error, Object response) {
                // kill spinner
                dialog.dismiss();

                // The step number is read when the response arrives, not when the request is sent.
                // It decides both the packet source and where navigation goes.
                int stepNumber = AssetSettings.getInstance().getPreviousStepNumber();

                if (error == null && response instanceof ITTiAlertGetiAlertData.GetSensorResponse.Data) {

                    ITTiAlertGetiAlertData.GetSensorResponse.Data trimmedSensor = (ITTiAlertGetiAlertData.GetSensorResponse.Data) response;

                    String updateTag = trimmedSensor.tag;

                    // A missing tag, the literal text "null", or an empty string is all replaced
                    // by a run of spaces before it is stored as the new tag and written in Step 1.
                    if(updateTag == null || updateTag.equals("null") || updateTag.isEmpty()){
                        updateTag = "            ";
                    }

                    int updatePosition = trimmedSensor.position;
                    HashMap updateOrientation = trimmedSensor.sensorOrientation;
                    boolean updateLocked = trimmedSensor.locked;

                    SensorOpenSpace temp = new SensorOpenSpace();

                    temp.positionId = updatePosition;
                    // Only Number values in the orientation map are used. A missing map, a missing
                    // axis or a non-numeric value becomes 0, and 0 is then treated as unset and
                    // replaced by the default below.
                    temp.orientationTransformationOfXId = (updateOrientation != null && updateOrientation.get("x") instanceof Number) ? (((Number) updateOrientation.get("x")).intValue()) : 0;
                    temp.orientationTransformationOfYId = (updateOrientation != null && updateOrientation.get("y") instanceof Number) ? (((Number) updateOrientation.get("y")).intValue()) : 0;
                    temp.orientationTransformationOfZId = (updateOrientation != null && updateOrientation.get("z") instanceof Number) ? (((Number) updateOrientation.get("z")).intValue()) : 0;
                    temp.locked = updateLocked;

                    // A position or orientation id of 0 counts as not set and takes the
                    // SensorOpenSpace default.
                    if (temp.positionId == 0) {
                        temp.positionId = SensorOpenSpace.getDefaultPositionId();
                    }

                    if (temp.orientationTransformationOfXId == 0) {
                        temp.orientationTransformationOfXId = SensorOpenSpace.getDefaultOrientationTransformationOfXId();
                    }

                    if (temp.orientationTransformationOfYId == 0) {
                        temp.orientationTransformationOfYId = SensorOpenSpace.getDefaultOrientationTransformationOfYId();
                    }

                    if (temp.orientationTransformationOfZId == 0) {
                        temp.orientationTransformationOfZId = SensorOpenSpace.getDefaultOrientationTransformationOfZId();
                    }

                    String updateMountingType = trimmedSensor.mountingType;
                    int updateAcquisitionRateSeconds = trimmedSensor.acquisitionRateInSeconds;
                    int updateAlarmWakeUpRateSeconds = trimmedSensor.alarmWakeUpRateInSeconds;

                    // missing rates mean the remaining settings fall back to defaults as well
                    boolean useDefault = updateAcquisitionRateSeconds == 0 || updateAlarmWakeUpRateSeconds == 0;

                    // useDefault was computed above from the raw response values, before these
                    // replacements. It has to stay ahead of them, because once both rates are
                    // filled with defaults it would always be false.
                    if (updateAcquisitionRateSeconds == 0) {
                        updateAcquisitionRateSeconds = ITTiAlert3MutableSystemStructure.getDefaultTrendIntervalInSeconds().intValue();
                    }

                    if (updateAlarmWakeUpRateSeconds == 0) {
                        updateAlarmWakeUpRateSeconds = ITTiAlert3MutableSystemStructure.getDefaultAlarmCheckIntervalInSeconds().intValue();
                    }

                    // The settings are read again from the activity when the response arrives.
                    SensorRegistrationCommands.SensorSettings mySettings = myActivity.commands.getSettings();

                    mySettings.setOldMountingType(updateMountingType);
                    mySettings.setAcquisitionRateInSeconds(updateAcquisitionRateSeconds);
                    mySettings.setAlarmWakeUpRateInSeconds(updateAlarmWakeUpRateSeconds);

                    Gson gson = new Gson();

                    // The typed response is serialized back to JSON so that nested keys
                    // (sensorThreshold, deviceStatus, m4Status) can be read as raw JsonObjects. If
                    // parsing fails, json stays null and the whole block below is skipped. Nothing
                    // is then written to the settings beyond the rates and mounting type, and no
                    // listener call is made.
                    String jsonT = gson.toJson(response);
                    JsonParser parser = new JsonParser();
                    JsonObject json = null;

                    try {
                        json = parser.parse(jsonT).getAsJsonObject();
                    } catch (Exception e) {
                        // do nothing
                    }

                    if (json != null) {
                        JsonObject jsonVibration = (json.get("sensorThreshold") != null && json.get("sensorThreshold").isJsonObject()) ? json.getAsJsonObject("sensorThreshold").getAsJsonObject("vibration") : null;
                        JsonObject jsonTemperature = (json.get("sensorThreshold") != null && json.get("sensorThreshold").isJsonObject()) ? json.getAsJsonObject("sensorThreshold").getAsJsonObject("temperature") : null;

                        // A missing key and an explicit JSON null both give null rather than 0.
                        // This lets the default and disable logic below tell an absent threshold
                        // apart from a real value. A missing sensorThreshold object leaves all
                        // eight thresholds null.
                        Double updateHighThresholdX = jsonVibration != null && jsonVibration.get("highX") != null && !jsonVibration.get("highX").isJsonNull() ? jsonVibration.get("highX").getAsDouble() : null;
                        Double updateHighThresholdY = jsonVibration != null && jsonVibration.get("highY") != null && !jsonVibration.get("highY").isJsonNull() ? jsonVibration.get("highY").getAsDouble() : null;
                        Double updateHighThresholdZ = jsonVibration != null && jsonVibration.get("highZ") != null && !jsonVibration.get("highZ").isJsonNull() ? jsonVibration.get("highZ").getAsDouble() : null;
                        Double updateLowThresholdX = jsonVibration != null && jsonVibration.get("lowX") != null && !jsonVibration.get("lowX").isJsonNull() ? jsonVibration.get("lowX").getAsDouble() : null;
                        Double updateLowThresholdY = jsonVibration != null && jsonVibration.get("lowY") != null && !jsonVibration.get("lowY").isJsonNull() ? jsonVibration.get("lowY").getAsDouble() : null;
                        Double updateLowTrendThresholdZ = jsonVibration != null && jsonVibration.get("lowZ") != null && !jsonVibration.get("lowZ").isJsonNull() ? jsonVibration.get("lowZ").getAsDouble() : null;

                        Double updateHighTemperatureThreshold = jsonTemperature != null && jsonTemperature.get("high") != null && !jsonTemperature.get("high").isJsonNull() ? jsonTemperature.get("high").getAsDouble() : null;
                        Double updateLowTemperatureThreshold = jsonTemperature != null && jsonTemperature.get("low") != null && !jsonTemperature.get("low").isJsonNull() ? jsonTemperature.get("low").getAsDouble() : null;

                        // Unlike the thresholds, a missing temperature offset becomes 0, so it is
                        // always applied as a number.
                        double updateOffset = jsonTemperature != null && jsonTemperature.get("offSet") != null && !jsonTemperature.get("offSet").isJsonNull() ? jsonTemperature.get("offSet").getAsDouble() : 0;

                        LEPacket packetForAPI = null;

                        // Steps 43 and 44 build the new settings from this fragment's packet.
                        // Every other step number uses the new packet kept in the settings.
                        if (stepNumber == 43 || stepNumber == 44) {
                            packetForAPI = packet;
                        } else {
                            packetForAPI = mySettings.getNewPacket();
                        }

                        temp.temperatureOffset = (float) updateOffset;
                        mySettings.setOpenSpace(temp);
                        mySettings.setNewTag(updateTag);
                        // Sensor types are compared by enum ordinal. Targets other than iAlert2
                        // and iAlert3 get no threshold records or mutable structure, but still
                        // reach the flags and navigation below.
                        if (currentPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                            // When converting from an iAlert3, its temperature offset is taken
                            // off the temperature thresholds.
                            boolean converting3To2 = oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal();
                            // An iAlert3 offset is subtracted from both temperature thresholds
                            // when moving to an iAlert2. The result is truncated to int. For
                            // example, a high threshold of 80.0 with an offset of 2.5 is stored as
                            // (int) 77.5 = 77. For any other source type the offset used here is
                            // 0.
                            double iAlert3TemperatureOffset = converting3To2 ? updateOffset : 0;
                            ThresholdHighRecord hr = new ThresholdHighRecord();
                            hr.setDeviceName(deviceName);
                            hr.setPacket(packetForAPI);

                            ThresholdLowRecord lr = new ThresholdLowRecord();
                            lr.setDeviceName(deviceName);
                            lr.setPacket(packetForAPI);

                            // Vibration thresholds may be null here. Only the temperature
                            // thresholds get a default on the iAlert2 path.
                            hr.setXvrmsInIPSUnit(updateHighThresholdX);
                            hr.setYvrmsInIPSUnit(updateHighThresholdY);
                            hr.setZvrmsInIPSUnit(updateHighThresholdZ);
                            hr.setTemperatureFromAPI((int) ((updateHighTemperatureThreshold != null ? updateHighTemperatureThreshold : ThresholdHighRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH)) - iAlert3TemperatureOffset));

                            lr.setXvrmsInIPSUnit(updateLowThresholdX);
                            lr.setYvrmsInIPSUnit(updateLowThresholdY);
                            lr.setZvrmsInIPSUnit(updateLowTrendThresholdZ);
                            lr.setTemperatureFromAPI((int) ((updateLowTemperatureThreshold != null ? updateLowTemperatureThreshold : ThresholdLowRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH)) - iAlert3TemperatureOffset));

                            mySettings.setmRecordHigh(hr);
                            mySettings.setmRecordLow(lr);
                        }

                        // For all sensor conversions going to iAlert3
                        if (currentPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                            // Each mutable-structure step catches its own IllegalArgumentException
                            // and keeps going. This way the dialog lists every rejected setting at
                            // once instead of only the first one.
                            List<String> errorList = new ArrayList<>();
                            // packetForAPI must be non-null and carry an iAlert3 advertising
                            // packet here, or this cast and call throw.
                            ITTiAlert3MutableSystemStructure mss = ITTiAlert3MutableSystemStructure.recordWithPacket((ITTiAlert3AdvertisingPacketInterface) packetForAPI.getIttlePacket());

                            // Step 1: Tag
                            try {
                                mss.setTag(mySettings.getNewTag());
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 2: Device Settings
                            try {
                                mss.setDeviceSettings(temp.getPositionId(),
                                        temp.getOrientationTransformationOfXId(),
                                        temp.getOrientationTransformationOfYId(),
                                        temp.getOrientationTransformationOfZId(),
                                        temp.getLocked(),
                                        temp.isClaimed(),
                                        true);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 3: Alarm/Warning Thresholds
                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal()) {
                                // iAlert2 to iAlert3 conversion
                                if (updateHighThresholdX == null) {
                                    // Going from iAlert2 to iAlert3, any missing threshold first
                                    // takes the iAlert2 record default in English units. This must
                                    // run before the disabled checks below, which test these
                                    // filled-in values.
                                    updateHighThresholdX = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.VRMS_X, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateHighThresholdY == null) {
                                    updateHighThresholdY = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.VRMS_Y, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateHighThresholdZ == null) {
                                    updateHighThresholdZ = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.VRMS_Z, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowThresholdX == null) {
                                    updateLowThresholdX = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.VRMS_X, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowThresholdY == null) {
                                    updateLowThresholdY = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.VRMS_Y, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowTrendThresholdZ == null) {
                                    updateLowTrendThresholdZ = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.VRMS_Z, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateHighTemperatureThreshold == null) {
                                    updateHighTemperatureThreshold = ThresholdHighRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH);
                                }
                                if (updateLowTemperatureThreshold == null) {
                                    updateLowTemperatureThreshold = ThresholdLowRecord.defaultValue(MyFragment.SeriesType.TEMPERATURE, UnitsManager.UnitsType.ENGLISH);
                                }

                                // if thresholds are disabled, convert it to null
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateHighThresholdX)) {
                                    // A threshold holding the disabled value is passed on as null,
                                    // so setThresholds receives it as absent. The low vibration
                                    // thresholds are checked with the same high-record test.
                                    updateHighThresholdX = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateHighThresholdY)) {
                                    updateHighThresholdY = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateHighThresholdZ)) {
                                    updateHighThresholdZ = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateLowThresholdX)) {
                                    updateLowThresholdX = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateLowThresholdY)) {
                                    updateLowThresholdY = null;
                                }
                                if (ThresholdHighRecord.areVibrationThresholdsDisabled(updateLowTrendThresholdZ)) {
                                    updateLowTrendThresholdZ = null;
                                }

                                if (ThresholdHighRecord.areTemperatureThresholdsDisabled(updateHighTemperatureThreshold)) {
                                    updateHighTemperatureThreshold = null;
                                }
                                if (ThresholdHighRecord.areTemperatureThresholdsDisabled(updateLowTemperatureThreshold)) {
                                    updateLowTemperatureThreshold = null;
                                }

                                // where alarm and warning thresholds are equal, move the warning threshold below the alarm threshold
                                UnitsManager unit = new UnitsManager();
                                // An equal alarm and warning pair is pulled apart by lowering the
                                // warning by one delta. If both values still compare equal or
                                // inverted after metric conversion, it is lowered by a second
                                // delta, so the worst case is a warning of high minus 2 × delta.
                                // The -= unboxing cannot see a null here: equals() is only true
                                // when the low value is non-null.
                                if (updateHighThresholdX != null && updateHighThresholdX.equals(updateLowThresholdX)) {
                                    updateLowThresholdX -= ThresholdAdapter.getVrmsDeltaIps();
                                    if (unit.convertToMetricVelocity(updateHighThresholdX) <= unit.convertToMetricVelocity(updateLowThresholdX)) {
                                        updateLowThresholdX -= ThresholdAdapter.getVrmsDeltaIps();
                                    }
                                }
                                if (updateHighThresholdY != null && updateHighThresholdY.equals(updateLowThresholdY)) {
                                    updateLowThresholdY -= ThresholdAdapter.getVrmsDeltaIps();
                                    if (unit.convertToMetricVelocity(updateHighThresholdY) <= unit.convertToMetricVelocity(updateLowThresholdY)) {
                                        updateLowThresholdY -= ThresholdAdapter.getVrmsDeltaIps();
                                    }
                                }
                                if (updateHighThresholdZ != null && updateHighThresholdZ.equals(updateLowTrendThresholdZ)) {
                                    updateLowTrendThresholdZ -= ThresholdAdapter.getVrmsDeltaIps();
                                    if (unit.convertToMetricVelocity(updateHighThresholdZ) <= unit.convertToMetricVelocity(updateLowTrendThresholdZ)) {
                                        updateLowTrendThresholdZ -= ThresholdAdapter.getVrmsDeltaIps();
                                    }
                                }
                                if (updateHighTemperatureThreshold != null && updateHighTemperatureThreshold.equals(updateLowTemperatureThreshold)) {
                                    updateLowTemperatureThreshold -= ThresholdAdapter.getTemperatureDeltaCelsius();
                                    if (unit.convertToMetricTemperature(updateHighTemperatureThreshold) <= unit.convertToMetricTemperature(updateLowTemperatureThreshold)) {
                                        updateLowTemperatureThreshold -= ThresholdAdapter.getTemperatureDeltaCelsius();
                                    }
                                }
                            }

                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                                // iAlert3 to iAlert3 conversion: missing thresholds get defaults only
                                // when the rates were missing as well

                                if (updateHighThresholdX == null && useDefault) {
                                    updateHighThresholdX = ITTiAlert3MutableSystemStructure.getDefaultAlarmThresVibIps();
                                }
                                if (updateHighThresholdY == null && useDefault) {
                                    updateHighThresholdY = ITTiAlert3MutableSystemStructure.getDefaultAlarmThresVibIps();
                                }
                                if (updateHighThresholdZ == null && useDefault) {
                                    updateHighThresholdZ = ITTiAlert3MutableSystemStructure.getDefaultAlarmThresVibIps();
                                }
                                if (updateLowThresholdX == null && useDefault) {
                                    updateLowThresholdX = ITTiAlert3MutableSystemStructure.getDefaultWarningThresVibIps();
                                }
                                if (updateLowThresholdY == null && useDefault) {
                                    updateLowThresholdY = ITTiAlert3MutableSystemStructure.getDefaultWarningThresVibIps();
                                }
                                if (updateLowTrendThresholdZ == null && useDefault) {
                                    updateLowTrendThresholdZ = ITTiAlert3MutableSystemStructure.getDefaultWarningThresVibIps();
                                }

                                if (updateHighTemperatureThreshold == null && useDefault) {
                                    updateHighTemperatureThreshold = ITTiAlert3MutableSystemStructure.getDefaultAlarmTemperatureThresholdC();
                                }
                                if (updateLowTemperatureThreshold == null && useDefault) {
                                    updateLowTemperatureThreshold = ITTiAlert3MutableSystemStructure.getDefaultWarningTemperatureThresholdC();
                                }
                            }

                            // Either axial value may hold nulls, which setThresholds receives as
                            // absent thresholds.
                            ITTAxialValues alarmThresholds = new ITTAxialValues(updateHighThresholdX, updateHighThresholdY, updateHighThresholdZ);
                            ITTAxialValues warningThresholds = new ITTAxialValues(updateLowThresholdX, updateLowThresholdY, updateLowTrendThresholdZ);

                            // This mirrors the subtraction in the iAlert2 branch. Going from
                            // iAlert2 to iAlert3, the old offset is added back onto the
                            // temperature thresholds, so 77.0 with an offset of 2.5 becomes 79.5.
                            // An iAlert3 source adds 0.
                            double iAlert2ToiAlert3TemperatureOffset = oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal() ? updateOffset : 0;

                            // A null temperature threshold stays null. The offset is only added to
                            // a present value.
                            Double temperatureAlarmThreshold = updateHighTemperatureThreshold != null ? (updateHighTemperatureThreshold + iAlert2ToiAlert3TemperatureOffset) : updateHighTemperatureThreshold;
                            Double temperatureWarningThreshold = updateLowTemperatureThreshold != null ? (updateLowTemperatureThreshold + iAlert2ToiAlert3TemperatureOffset) : updateLowTemperatureThreshold;

                            try {
                                mss.setThresholds(alarmThresholds,
                                        warningThresholds,
                                        temperatureAlarmThreshold,
                                        temperatureWarningThreshold);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 4: Temperature Offset
                            try {
                                mss.setTemperatureOffsetInCelsius(updateOffset);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                                errorList.add(e.getMessage());
                            }

                            // Step 5: Intervals
                            try {
                                mss.setIntervalsInSeconds((double) updateAcquisitionRateSeconds, (double) updateAlarmWakeUpRateSeconds);
                            } catch (IllegalArgumentException e) {
                                // The fallback call sits outside the try, so an exception from it
                                // is not caught here.
                                e.printStackTrace();
                                // fall back to the default intervals without reporting an error
                                mss.setIntervalsInSeconds(ITTiAlert3MutableSystemStructure.getDefaultTrendIntervalInSeconds(), ITTiAlert3MutableSystemStructure.getDefaultAlarmCheckIntervalInSeconds());
                            }

                            // For iAlert3 to iAlert3 conversion
                            if (oldPeripheral.getSensorType().ordinal() == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                                // Step 6: Band Configuration
                                long startBand1Hz = trimmedSensor.startBand1;
                                long stopBand1Hz = trimmedSensor.stopBand1;
                                Double band1Threshold = trimmedSensor.band1ThresholdInIps;
                                long startBand2Hz = trimmedSensor.startBand2;
                                long stopBand2Hz = trimmedSensor.stopBand2;
                                Double band2Threshold = trimmedSensor.band2ThresholdInG;

                                // Going from iAlert3 to iAlert3, a band value of 0 (or a null or
                                // 0.0 threshold) is only replaced by a default when the rates were
                                // also missing. Otherwise the 0 or null is passed through as it
                                // is.
                                if (startBand1Hz == 0 && useDefault) {
                                    startBand1Hz = ITTiAlert3MutableSystemStructure.getDefaultStartBand1InHz().longValue();
                                }
                                if (stopBand1Hz == 0 && useDefault) {
                                    stopBand1Hz = ITTiAlert3MutableSystemStructure.getDefaultStopBand1InHz().longValue();
                                }
                                if ((band1Threshold == null || band1Threshold.equals(0d)) && useDefault) {
                                    band1Threshold = ITTiAlert3MutableSystemStructure.getDefaultBand1VelocityThresholdIps();
                                }
                                if (startBand2Hz == 0 && useDefault) {
                                    startBand2Hz = ITTiAlert3MutableSystemStructure.getDefaultStartBand2InHz().longValue();
                                }
                                if (stopBand2Hz == 0 && useDefault) {
                                    stopBand2Hz = ITTiAlert3MutableSystemStructure.getDefaultStopBand2InHz().longValue();
                                }
                                if ((band2Threshold == null || band2Threshold.equals(0d)) && useDefault) {
                                    band2Threshold = ITTiAlert3MutableSystemStructure.getDefaultBand2AccelerationThresholdG();
                                }

                                try {
                                    // The band frequencies are read as long and narrowed to int
                                    // here.
                                    mss.setBandConfiguration((int) startBand1Hz,
                                            (int) stopBand1Hz,
                                            band1Threshold,
                                            (int) startBand2Hz,
                                            (int) stopBand2Hz,
                                            band2Threshold);
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                    errorList.add(e.getMessage());
                                }

                                // Step 7: Advanced Settings
                                Double smartAlertThreshold = trimmedSensor.runMinInG;
                                Boolean enableWiredMode = null;
                                Boolean enableSmartAlert = null;
                                Double runningThreshold = trimmedSensor.runningThreshold;
                                Boolean disableFlux = null;
                                Boolean enableHighResolutionRunSpeedCalculation = trimmedSensor.highResolutionRunSpeed;
                                Boolean enableAutoRunSpeedCalculation = null;
                                // These option ids are the fallbacks written when m4Status, or the
                                // matching key in it, is absent: low band 1, high band 0, flux 1.
                                Integer lowBandVibrationFftOptionId = 1;
                                Integer highBandVibrationFftOptionId = 0;
                                Integer fluxFftOptionId = 1;

                                // As with the bands, 0 or null only takes the default when
                                // useDefault is set.
                                if ((smartAlertThreshold == null || smartAlertThreshold.equals(0d)) && useDefault) {
                                    smartAlertThreshold = ITTiAlert3MutableSystemStructure.getDefaultSmartTrendThresholdInG();
                                }

                                try {
                                    mss.setRunMinInG(smartAlertThreshold);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorList.add(e.getMessage());
                                }

                                if ((runningThreshold == null || runningThreshold.equals(0d)) && useDefault) {
                                    runningThreshold = ITTiAlert3MutableSystemStructure.getDefaultRunningThresholdInCounts();
                                }

                                try {
                                    mss.setRunningThreshold(runningThreshold);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    errorList.add(e.getMessage());
                                }

                                if (enableHighResolutionRunSpeedCalculation == null) {
                                    enableHighResolutionRunSpeedCalculation = false;
                                }
                                mss.setSetHighResolutionRunSpeedCalculation(enableHighResolutionRunSpeedCalculation);

                                // wired mode and smart trend flags are read from the raw JSON, defaulting to false
                                if (json.get("deviceStatus") != null && json.get("deviceStatus").isJsonObject()) {
                                    // Each flag is written as false when its key is missing or not
                                    // a primitive. A missing deviceStatus object writes false for
                                    // both flags.
                                    JsonObject deviceStatus = json.getAsJsonObject("deviceStatus");

                                    if(deviceStatus.get("isWiredModeEnabled") != null && deviceStatus.get("isWiredModeEnabled").isJsonPrimitive()){
                                        enableWiredMode = deviceStatus.getAsJsonPrimitive("isWiredModeEnabled").getAsBoolean();
                                        mss.setEnableWiredMode(enableWiredMode);
                                    }
                                    else{
                                        mss.setEnableWiredMode(false);
                                    }

                                    if(deviceStatus.get("isSmartTrendEnabled") != null && deviceStatus.get("isSmartTrendEnabled").isJsonPrimitive()){
                                        enableSmartAlert = deviceStatus.getAsJsonPrimitive("isSmartTrendEnabled").getAsBoolean();
                                        mss.setEnableSmartTrend(enableSmartAlert);
                                    }
                                    else{
                                        mss.setEnableSmartTrend(false);
                                    }
                                }
                                else{
                                    mss.setEnableWiredMode(false);
                                    mss.setEnableSmartTrend(false);
                                }

                                // When m4Status is missing, every flux, run-speed and FFT setting
                                // is written with false or the fallback ids above.
                                if (json.get("m4Status") != null && json.get("m4Status").isJsonObject()) {
                                    JsonObject m4Status = json.getAsJsonObject("m4Status");

                                    if(m4Status.get("fluxDisabled") != null && m4Status.get("fluxDisabled").isJsonPrimitive()){
                                        disableFlux = m4Status.getAsJsonPrimitive("fluxDisabled").getAsBoolean();
                                        mss.setDisableFlux(disableFlux);
                                    }else{
                                        mss.setDisableFlux(false);
                                    }

                                    if(m4Status.get("highResolutionRunSpeed") != null && m4Status.get("highResolutionRunSpeed").isJsonPrimitive()){
                                        enableHighResolutionRunSpeedCalculation = m4Status.getAsJsonPrimitive("highResolutionRunSpeed").getAsBoolean();
                                        mss.setSetHighResolutionRunSpeedCalculation(enableHighResolutionRunSpeedCalculation);
                                    }else{
                                        mss.setSetHighResolutionRunSpeedCalculation(false);
                                    }

                                    if(m4Status.get("autoRunSpeedEnabled") != null && m4Status.get("autoRunSpeedEnabled").isJsonPrimitive()){
                                        enableAutoRunSpeedCalculation = m4Status.getAsJsonPrimitive("autoRunSpeedEnabled").getAsBoolean();
                                        mss.setEnableAutoRunSpeedCalculation(enableAutoRunSpeedCalculation);
                                    }else{
                                        mss.setEnableAutoRunSpeedCalculation(false);
                                    }

                                    if(m4Status.get("fftVibrationLowOption") != null && m4Status.get("fftVibrationLowOption").isJsonPrimitive()){
                                        try {
                                            // A non-numeric option value makes getAsInt throw.
                                            // That is caught here and reported through errorList,
                                            // like a value the setter rejects.
                                            lowBandVibrationFftOptionId = m4Status.getAsJsonPrimitive("fftVibrationLowOption").getAsInt();
                                            // option 3 falls back to 1 on hardware/software revisions below 16
                                            lowBandVibrationFftOptionId =  lowBandVibrationFftOptionId == 3 &&  packetForAPI.getHardwareSoftwareRevision() < 16 ? 1 : lowBandVibrationFftOptionId;
                                            mss.setLowBandVibrationFftOptionId(lowBandVibrationFftOptionId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            errorList.add(e.getMessage());
                                        }
                                    }else{
                                        mss.setLowBandVibrationFftOptionId(lowBandVibrationFftOptionId);
                                    }

                                    if(m4Status.get("fftVibrationHighOption") != null && m4Status.get("fftVibrationHighOption").isJsonPrimitive()){
                                        try {
                                            highBandVibrationFftOptionId = m4Status.getAsJsonPrimitive("fftVibrationHighOption").getAsInt();
                                            mss.setHighBandVibrationFftOptionId(highBandVibrationFftOptionId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            errorList.add(e.getMessage());
                                        }
                                    }else{
                                        mss.setHighBandVibrationFftOptionId(highBandVibrationFftOptionId);
                                    }

                                    if(m4Status.get("fftFluxOption") != null && m4Status.get("fftFluxOption").isJsonPrimitive()){
                                        try {
                                            fluxFftOptionId = m4Status.getAsJsonPrimitive("fftFluxOption").getAsInt();
                                            mss.setFluxFftOptionId(fluxFftOptionId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            errorList.add(e.getMessage());
                                        }
                                    }else{
                                        mss.setFluxFftOptionId(fluxFftOptionId);
                                    }
                                }else{
                                    mss.setDisableFlux(false);
                                    mss.setSetHighResolutionRunSpeedCalculation(false);
                                    mss.setEnableAutoRunSpeedCalculation(false);
                                    mss.setLowBandVibrationFftOptionId(lowBandVibrationFftOptionId);
                                    mss.setHighBandVibrationFftOptionId(highBandVibrationFftOptionId);
                                    mss.setFluxFftOptionId(fluxFftOptionId);
                                }
                            }

                            // The structure is only stored when every step was accepted. On any
                            // error the dialog is shown and the method returns. That return also
                            // skips the replacement flags and the step navigation below.
                            if (errorList.isEmpty()) {
                                mySettings.setMutableSystemStructure(mss);
                            } else {
                                showReplaceSensorErrorDialog(ITTStringUtils.joinStringList("\n", errorList));
                                return;
                            }
                        }

                        // These flags are set for every target type once the structure (if any)
                        // was accepted.
                        mySettings.setSetFromBaseline(false);
                        mySettings.setUseExisting(false);
                        mySettings.setReplacingOldSensor(true);


                        if (mListener != null) {
                            // Success moves steps 43 and 44 to 111, and steps 4300 and 4400 to
                            // 1110000. Each step is first removed from the activity's lists. Any
                            // other step number, or a null listener, leaves the screen where it
                            // is.
                            if (stepNumber == 43 || stepNumber == 44) {
                                myActivity.removeFromLists(stepNumber, 111);
                                mListener.onFragmentInteraction(111);
                            }

                            if (stepNumber == 4300 || stepNumber == 4400) {
                                myActivity.removeFromLists(stepNumber, 1110000);
                                mListener.onFragmentInteraction(1110000);
                            }
                        }
                    }
                } else {
                    // Failure covers both a returned error and a response that is not a Data
                    // object. Steps 43 and 44 go to 44, and steps 4300 and 4400 go to 4400.
                    Toast.makeText(myActivity, error, Toast.LENGTH_LONG).show();

                    if (mListener != null) {
                        if (stepNumber == 43 || stepNumber == 44) {
                            myActivity.removeFromLists(stepNumber, 44);
                            mListener.onFragmentInteraction(44);
                        }

                        if (stepNumber == 4300 || stepNumber == 4400) {
                            myActivity.removeFromLists(stepNumber, 4400);
                            mListener.onFragmentInteraction(4400);
                        }
                    }
                }
            }
        });
    }

}
