/*
 * Models one sensor entry in the device lists, and subclasses supply its status, colours and
 * icons. It stores the entry's identity (title, tag, an id taken from the title's hash), its
 * latest advertising packet, and a display date that takes the later of the Bluetooth date and the
 * current account's cloud trend date. It also holds ownership, activation, mounting option, sync
 * state and asset lookups, each group guarded by its own lock. Two static caches are shared by all
 * instances: diagnostics keyed by sensor ID and then FFT timestamp, and baselines keyed by device
 * name and then FFT timestamp. Each cache only takes data for the peripheral set as active by its
 * setter, so that setter must be called before adding. The static strings, colours and date format
 * are read from App.context when the class loads, so the application context must exist before the
 * class is first used.
 */
package com.melvenia.charilaolaliotis.iAlert.models;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ObjectBox;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.DiagnosticsOutput;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.OutputAssetSensor;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.equipactivities.AssetSettings;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.ITTiAlertGetiAlertData;
import com.melvenia.userdetails.KeyStoreController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class ITTPeripheral {

    /**
     * These Drawable constants are declared null, and the matching *AsDrawable getters at the end
     * return them as they are; the int getters there return drawable resource IDs instead.
     */
    public static final Drawable normal = null;
    public static final Drawable listgreenoffline = null;
    public static final Drawable warning = null;
    public static final Drawable list_yellow_offline = null;
    public static final Drawable alarm1 = null;
    public static final Drawable listredoffline = null;

    public static final Drawable status_skipped = null;
    public static final Drawable status_locked = null;
    public static final Drawable routesdownload = null;
    public static final Drawable notselected = null;

    public static final Drawable ialert_orientation_guide = null;
    public static final Drawable ialert3_orientation_guide = null;
    public static final Drawable registered = null;
    public static final Drawable ialert3_registered_and_time_sync_needed = null;

    /**
     * Colours are resolved once, when the class loads, and shared by every instance.
     */
    public static final int scan_offline = ContextCompat.getColor(App.context, R.color.scan_offline);
    @ColorInt
    public static final int primary_dark_material_light = ContextCompat.getColor(App.context, androidx.appcompat.R.color.primary_dark_material_light);
    public static final int scan_red = ContextCompat.getColor(App.context, R.color.scan_red);

    /**
     * Label strings are read once, when the class loads, in whatever locale is active then; later
     * resource changes are not picked up by these fields.
     */
    public final static String battery_title = App.context.getResources().getString(R.string.battery_title);
    public final static String vibration = App.context.getResources().getString(R.string.vibration);

    public final static String temperature = App.context.getResources().getString(R.string.temperature);
    public final static String temp_warning = App.context.getResources().getString(R.string.temp_warning);
    public final static String vib_warniing = App.context.getResources().getString(R.string.vib_warniing);
    public final static String last_alarm_two_days = App.context.getResources().getString(R.string.last_alarm_two_days);
    public final static String last_alarm_week = App.context.getResources().getString(R.string.last_alarm_week);
    public final static String last_alarm_month = App.context.getResources().getString(R.string.last_alarm_month);

    public static final String pressure_high = App.context.getResources().getString(R.string.pressure_high);
    public static final String pressure_low = App.context.getResources().getString(R.string.pressure_low);
    public static final String temperature_high = App.context.getResources().getString(R.string.temperature_high);
    public static final String temperature_low = App.context.getResources().getString(R.string.temperature_low);
    public static final String pressure_high_warn = App.context.getResources().getString(R.string.pressure_high_warn);
    public static final String pressure_low_warn = App.context.getResources().getString(R.string.pressure_low_warn);
    public static final String temperature_high_warn = App.context.getResources().getString(R.string.temperature_high_warn);
    public static final String temperature_low_warn = App.context.getResources().getString(R.string.temperature_low_warn);
    public static final String oil_level_high = App.context.getResources().getString(R.string.oil_level_high);
    public static final String oil_level_low = App.context.getResources().getString(R.string.oil_level_low);
    public static final String oil_level_high_warn = App.context.getResources().getString(R.string.oil_level_high_warn);
    public static final String oil_level_low_warn = App.context.getResources().getString(R.string.oil_level_low_warn);

    public static final String RH = App.context.getResources().getString(R.string.RH);
    public static final String RH_warn = App.context.getResources().getString(R.string.RH_warn);
    public static final String oil_temperature = App.context.getResources().getString(R.string.oil_temperature);
    public static final String oil_temperature_warn = App.context.getResources().getString(R.string.oil_temperature_warn);
    public static final String dielectric = App.context.getResources().getString(R.string.dielectric);
    public static final String dielectric_warn = App.context.getResources().getString(R.string.dielectric_warn);

    /**
     * One formatter shared by every instance; setFormattedDate uses it to build the list's date
     * text from _date, with a pattern taken from a string resource.
     */
    private final static SimpleDateFormat scanScreenFormat = new SimpleDateFormat(App.context.getResources().getString(R.string.date_format_device_list));
    /**
     * Static, so one value applies to all peripherals; getMaxTrendDate uses it to choose which
     * entry of datesByAccount counts toward _date.
     */
    @Nullable
    private static String accountID;

    public String routeLabel = "";

    /**
     * Code throughout compares ordinals of these values; setPacket uses the type to decide which
     * subclass `this` is cast to.
     */
    public enum SensorType {
        iAlert2,
        PressureSensor,
        Unknown,
        iAlert3,
        iAlert3OHS
    }

    /**
     * Ownership values 0 to 4 passed to setOwnership map to these constants in declaration order.
     */
    public enum ITTPeripheralStatus {

        DeviceStatusGood,
        DeviceStatusPastAlarm,
        DeviceStatusAttention,
        DeviceStatusFailure,
        DeviceStatusUknown
    }

    public enum OwnershipStatus {
        NoInfo,
        Unregistered,
        Claimed,
        Registered,
        NotMine
    }

    /**
     * Only NotSynced lets canSensorBeSynced return true.
     */
    public enum AwsSyncStatus {
        NotSynced,
        IsSyncing,
        HasSynced
    }

    /**
     * Sensor ID → (FFT record timestamp → diagnostics output). cacheDiagnosticsOutput only fills
     * the entry for activePeripheralSensorID, so in practice this holds one sensor's results. Null
     * until the first add, and set back to null by clearAllDiagnostics.
     */
    @Nullable
    private static HashMap<String, HashMap<Long, DiagnosticsOutput>> allDiagnosticsPerITTPeripheral;
    private static final Object diagnosticsLock = new Object();
    /**
     * Filter for the diagnostics cache. While it is null, addAllDiagnostics does nothing. It is
     * also checked by addAllBaselines.
     */
    @Nullable
    private static String activePeripheralSensorID;

    public static boolean hasDataDownloadingFromDashboardCompleted = true;

    /**
     * Device name (item title) → (FFT record timestamp → baseline). Unlike the diagnostics map,
     * this one is keyed by title, not by sensor ID.
     */
    @Nullable
    private static HashMap<String, HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT>> allBaselinesPerITTPeripheral;
    private static final Object baselinesLock = new Object();
    /**
     * When a peripheral's title equals this value, getNumberOfBaselinesForITTPeripheral reads
     * baselines from the static map instead of the database, and addAllBaselines only stores data
     * for this name.
     */
    @Nullable
    private static String activePeripheralDeviceName;

    public String tag;
    /**
     * Equal titles give equal ids, because the id is the title's hash code and nothing else.
     */
    public long id;
    public String itemTitle;
    /**
     * Date last set from Bluetooth discovery. _date is never earlier than this.
     */
    public long bleDate;
    public long lastdiscovered;
    /**
     * The later of bleDate and the current account's cloud date; getDate and formattedDate come
     * from this value.
     */
    public long _date;
    public String formattedDate;
    public boolean selection;
    public boolean isSalesAward;
    public boolean hasDefaultThresholds = false;
    /**
     * Read through getSensorID, which turns null into an empty string and stores it.
     */
    @Nullable
    public String sensorID;
    private final Object sensorIdLock = new Object();
    @Nullable
    public String assetID;
    private final Object assetLock = new Object();
    public SensorOpenSpace sensorOpenSpace;

    /**
     * Null until getOwnership first runs, and getOwnership then makes it NoInfo.
     */
    public OwnershipStatus ownership;
    @Nullable
    public String mountingOptionTitle;
    public int activation;
    public boolean professionalAccount;
    private final Object settingsLock = new Object();
    /**
     * Account ID → cloud trend date in milliseconds. Only the entry for the static accountID
     * affects _date.
     */
    public HashMap<String, Long> datesByAccount;
    private final Object syncLock = new Object();
    /**
     * Read and written only under syncLock.
     */
    private AwsSyncStatus syncStatus = AwsSyncStatus.NotSynced;

    public BluetoothDevice device;
    public LEPacket packet;
    public SensorType sensorType;

    /**
     * Subclasses supply status text, status level, colours and icons. The showOffline flag lets an
     * implementation pick its offline variants.
     */
    public abstract String getStatusWord();

    public abstract ITTPeripheralStatus getStatus();

    public abstract int getStatusLabelColor(boolean showOffline);

    public abstract int getStatusResourceImage(boolean showOffline);

    public abstract Drawable getStatusResourceImageAsDrawable(boolean showOffline);

    public abstract int getAlarmMode();

    public abstract boolean hasConnectedOnce();

    public abstract String getDescriptionOfHierarchyLocation();

    /**
     * Sets id from the title's hash before the tag, and setTag falls back to the title when the
     * tag is blank. sensorType is not set here, so a subclass must set it before setPacket or the
     * sync checks are called.
     */
    public ITTPeripheral(@NonNull String itemTitle, @NonNull String tag) {

        this.itemTitle = itemTitle;
        this.id = itemTitle.hashCode();
        setTag(tag);
        this.selection = false;
        isSalesAward = ScanScreenHelper.isSalesAward(itemTitle);
    }

    /**
     * Builds a list-header row. Both headers get fixed ids from hashes of constant text, so each
     * one keeps the same id across rebuilds. Tag and sensorType stay unset.
     */
    public ITTPeripheral(@NonNull String itemTitle, boolean isHeaderInRangeList) {
        this.itemTitle = itemTitle;
        this.id = isHeaderInRangeList ? "Header of the in-range-list".hashCode() : "Header of the out-of-range-list".hashCode();
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    /**
     * Returns null for a null or Unknown type, so callers must be ready for a missing label.
     */
    @Nullable
    public static String getSensorTypeLabel(@Nullable SensorType type) {
        if (type != null && type.ordinal() != SensorType.Unknown.ordinal()) {
            if (type.ordinal() == SensorType.iAlert2.ordinal()) {
                return App.context.getString(R.string.ialert2);
            } else if (type.ordinal() == SensorType.iAlert3.ordinal()) {
                return App.context.getString(R.string.ialert3);
            } else if (type.ordinal() == SensorType.iAlert3OHS.ordinal()) {
                return App.context.getString(R.string.ialert3_OHS);
            } else if (type.ordinal() == SensorType.PressureSensor.ordinal()) {
                return App.context.getString(R.string.pressure_type_label);
            }
        }
        return null;
    }

    /**
     * Same mapping as the static overload but reads this entry's sensorType. Unknown gives null.
     */
    public String getSensorTypeLabel() {
        if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {
            return App.context.getString(R.string.ialert2);
        } else if (sensorType.ordinal() == SensorType.iAlert3.ordinal()) {
            return App.context.getString(R.string.ialert3);
        } else if (sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {
            return App.context.getString(R.string.ialert3_OHS);
        } else if (sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {
            return App.context.getString(R.string.pressure_type_label);
        }
        return null;
    }

    public LEPacket getPacket() {
        return this.packet;
    }

    /**
     * Delegates to getPacket, so subclasses that override getPacket also change what this returns.
     */
    public LEPacket mostRecentPacket() {
        return getPacket();
    }

    /**
     * Sends the packet to the concrete subclass named by sensorType. The packet must be of that
     * type's packet class (iAlert3 packets for both iAlert3 types, AdvertisingPacket for iAlert2,
     * PressureAdvertisingPacket for pressure), or the casts throw ClassCastException. An Unknown
     * type stores nothing. iAlert3 packets from a device in bootloader mode go to a separate
     * setter, so they do not overwrite the normal advertising data.
     */
    public void setPacket(boolean redraw, LEPacket packet) {

        if (sensorType.ordinal() == SensorType.iAlert3.ordinal() ||
                sensorType.ordinal() == SensorType.iAlert3OHS.ordinal()) {
            if (!packet.isInBootloaderMode()) {
                ((ITTiAlert3Sensor) this).setAdvertisingPacket((iAlert3AdvertisingPacket) packet);
            } else {
                ((ITTiAlert3Sensor) this).setBootloaderAdvertisingPacket((iAlert3AdvertisingPacket) packet);
            }
        } else if (sensorType.ordinal() == SensorType.iAlert2.ordinal()) {

            ((ExampleListItem) this).setAdvertisingPacket((AdvertisingPacket) packet);

            // Battery recalculation runs only on a redraw, so packets received without one keep
            // the earlier battery figures.
            if (redraw) {
                ((ExampleListItem) this).applyBatteryCalculation();
            }

        } else if (sensorType.ordinal() == SensorType.PressureSensor.ordinal()) {

            ((ITTPressureSensor) this).setAdvertisingPacket((PressureAdvertisingPacket) packet);

        }

        // The tag shown in the list is refreshed from the packet only when redrawing. If the
        // packet's tag is blank, setTag falls back to the title.
        if (redraw) {
            setTag(packet.getTag());
        }
    }

    public long getId() {
        return id;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    /**
     * A null tag, or one made of exactly twelve spaces, is replaced by itemTitle, so the list
     * never shows a blank name. Tags of any other length are kept as given.
     */
    public void setTag(@NonNull String tag) {
        if (tag == null || tag.equals("            ")) {
            this.tag = itemTitle;
        } else {
            this.tag = tag;
        }
    }

    public String getTag() {
        return tag;
    }

    public long getDate() {
        return _date;
    }

    /**
     * Example: date_in 1000, datesByAccount {A: 1500}, accountID A → bleDate 1000, _date 1500, and
     * formattedDate is the text for 1500.
     */
    public void setDate(long date_in) {
        bleDate = date_in;
        _date = getMaxTrendDate(accountID, bleDate, datesByAccount);
        setFormattedDate();
    }

    /**
     * The map is created on first use. The date is stored under the accountId passed in, but _date
     * uses the static accountID. Example: storing 1500 under B while accountID is A leaves _date
     * equal to bleDate.
     */
    public void setAwsDate(String accountId, long trendDate) {

        if (datesByAccount == null) {
            datesByAccount = new HashMap<>();
        }

        datesByAccount.put(accountId, trendDate);
        _date = getMaxTrendDate(accountID, bleDate, datesByAccount);
        setFormattedDate();
    }

    /**
     * Keeps the caller's map object itself, so later changes the caller makes to that map affect
     * the next recalculation.
     */
    public void setAwsDates(HashMap<String, Long> trendDates) {
        datesByAccount = trendDates;
        _date = getMaxTrendDate(accountID, bleDate, datesByAccount);
        setFormattedDate();
    }

    /**
     * Call on each instance after setAccountID, because changing the static account does not
     * recompute any stored _date.
     */
    public void setDateAfterAccountChange() {
        _date = getMaxTrendDate(accountID, bleDate, datesByAccount);
        setFormattedDate();
    }

    /**
     * A null map or no entry for the account gives bleDate. Otherwise the larger value wins.
     * Example: bleDate 2000 and cloud date 1800 → 2000.
     */
    private long getMaxTrendDate(String currentAccount, long bleDate, HashMap<String, Long> trendDatesByAccount) {
        Long awsDate = (trendDatesByAccount != null) ? trendDatesByAccount.get(currentAccount) : null;
        return (awsDate == null) ? bleDate : Math.max(bleDate, awsDate);
    }

    /**
     * Must run after _date changes; each date setter above calls it last.
     */
    private void setFormattedDate() {
        formattedDate = scanScreenFormat.format(new Date(getDate()));
    }

    public String getFormattedDate() {
        return formattedDate;
    }

    public long getLastdiscovered() {
        return lastdiscovered;
    }

    public void setLastdiscovered(long lastDiscovered) {
        this.lastdiscovered = lastDiscovered;
    }

    public boolean getSelection() {
        return this.selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
    }

    public String getRouteLabel() {
        return routeLabel;
    }

    public void setRouteLabel(String textToAddToolTipTextTo) {
        this.routeLabel = textToAddToolTipTextTo;
    }

    public boolean isSalesAward() {
        return isSalesAward;
    }

    public boolean isHasDefaultThresholds() {
        return hasDefaultThresholds;
    }

    public void setHasDefaultThresholds(boolean hasDefaultThresholds) {
        this.hasDefaultThresholds = hasDefaultThresholds;
    }

    /**
     * Looks up by getSensorID, so an entry without a sensor ID queries the key "" and normally
     * gets null.
     */
    public HashMap<Long, DiagnosticsOutput> getAllITTPeripheralDiagnostics() {
        synchronized (diagnosticsLock) {
            return (allDiagnosticsPerITTPeripheral != null) ? allDiagnosticsPerITTPeripheral.get(getSensorID()) : null;
        }
    }

    /**
     * getCalculatedRunSpeed
     *
     * @param fftRingBufferRecord - The FFT ring buffer record the run speed is associated with.
     * @return - Return an RPM value as a Double object, or null if no speed has been set.
     */
    @Nullable
    public Double getCalculatedRunSpeed(@Nullable iAlertFFTRecord fftRingBufferRecord) {
        // Locking the same monitor again inside getAllITTPeripheralDiagnostics is allowed because
        // Java monitors are re-entrant.
        synchronized (diagnosticsLock) {
            DiagnosticsOutput diagnostics = null;
            HashMap<Long, DiagnosticsOutput> allAssetDiagnostics = getAllITTPeripheralDiagnostics();

            // The record's timestamp is the key that cacheDiagnosticsOutput used when storing the
            // result.
            if (fftRingBufferRecord != null && allAssetDiagnostics != null) {
                long ts = fftRingBufferRecord.getTimestamp();  // get the timestamp key
                diagnostics = allAssetDiagnostics.get(ts); // get the diagnostics output object for this timestamp
            }

            Double calculatedRunSpeed = null;
            String assetId = getAssetID();
            // A speed is returned only when this entry has an asset, and the record either has no
            // asset or the same one. Example: entry asset X, record asset Y → null even if
            // diagnostics exist for that timestamp.
            if (!assetId.isEmpty() && fftRingBufferRecord != null &&
                    (fftRingBufferRecord.getAssetID() == null || fftRingBufferRecord.getAssetID().equals(assetId)) &&
                    diagnostics != null) {
                calculatedRunSpeed = diagnostics.getCalculatedRunSpeed(); // get the speed for this record and asset
            }

            return calculatedRunSpeed;
        }
    }

    /**
     * Each cached output is cleared before the maps are emptied. The top map is then set to null
     * and the active sensor ID reset, so diagnostics are not cached again until a sensor is made
     * active.
     */
    public static void clearAllDiagnostics() {

        synchronized (diagnosticsLock) {
            if (allDiagnosticsPerITTPeripheral != null) {
                Set<String> sensorIds = allDiagnosticsPerITTPeripheral.keySet();

                if (!sensorIds.isEmpty()) {
                    for (String sensorId : sensorIds) {
                        HashMap<Long, DiagnosticsOutput> diagnostics = allDiagnosticsPerITTPeripheral.get(sensorId);

                        if (diagnostics != null) {
                            for (DiagnosticsOutput oneDiagnostics : diagnostics.values()) {
                                clearDiagnosticsOutput(oneDiagnostics);
                            }

                            diagnostics.clear();
                        }
                    }
                }

                allDiagnosticsPerITTPeripheral.clear();
                allDiagnosticsPerITTPeripheral = null;
            }

            activePeripheralSensorID = null;
        }
    }

    /**
     * Does nothing until an active sensor is set. Otherwise each output goes through the same
     * filter and replacement rules as a single add.
     */
    public static void addAllDiagnostics(@NonNull ArrayList<DiagnosticsOutput> allDiagnostics) {

        synchronized (diagnosticsLock) {
            if (activePeripheralSensorID == null) {
                return;

            } else if (allDiagnosticsPerITTPeripheral == null) {
                allDiagnosticsPerITTPeripheral = new HashMap<>();
            }

            for (DiagnosticsOutput oneDiagnostics : allDiagnostics) {
                cacheDiagnosticsOutput(oneDiagnostics);
            }
        }
    }

    /**
     * Unlike addAllDiagnostics, this does not check for an active sensor first. Filtering is left
     * to cacheDiagnosticsOutput.
     */
    public static void addDiagnostics(DiagnosticsOutput diagnostics) {

        synchronized (diagnosticsLock) {
            if (allDiagnosticsPerITTPeripheral == null) {
                allDiagnosticsPerITTPeripheral = new HashMap<>();
            }

            cacheDiagnosticsOutput(diagnostics);
        }
    }

    /**
     * Keeps the output only under the active sensor's entry, once for each of its pairings with
     * that sensor's FFT records. An output that names another sensor, has no pairing list, or wins
     * no slot is cleared at once, so callers must not use it after handing it in.
     */
    private static void cacheDiagnosticsOutput(DiagnosticsOutput diagnostics) {

        synchronized (diagnosticsLock) {
            if (!diagnostics.containsSensor(activePeripheralSensorID)) {
                clearDiagnosticsOutput(diagnostics);
                return;
            }

            List<OutputAssetSensor> outputAssetSensors = diagnostics.getOutputAssetSensors();

            if (outputAssetSensors != null) {
                boolean cachedDiagnostics = false;
                DiagnosticsOutput existingDiagnostics;

                for (OutputAssetSensor onePairing : outputAssetSensors) {
                    String sensorID = onePairing.getFftSensorId();
                    long fftTimestamp = onePairing.getFftRecordTs();

                    if (sensorID != null && sensorID.equals(activePeripheralSensorID)) {
                        // A new per-sensor map is created on demand and saved back at the end of
                        // this pass.
                        HashMap<Long, DiagnosticsOutput> allSensorsDiagnostics = allDiagnosticsPerITTPeripheral.get(sensorID);

                        if (allSensorsDiagnostics == null) {
                            allSensorsDiagnostics = new HashMap<>();
                            allSensorsDiagnostics.put(fftTimestamp, diagnostics);
                            cachedDiagnostics = true;

                        } else {
                            existingDiagnostics = allSensorsDiagnostics.get(fftTimestamp);

                            // A slot is replaced when it is empty, when the existing output has no
                            // date, or when the new date is strictly later. Example: existing
                            // 10:00 and new 11:00 → replace and clear the old one. Existing 10:00
                            // and an undated new one → keep the old one.
                            if (existingDiagnostics == null ||
                                    existingDiagnostics.getDate() == null ||
                                    (diagnostics.getDate() != null && existingDiagnostics.getDate().before(diagnostics.getDate()))) {

                                allSensorsDiagnostics.put(fftTimestamp, diagnostics);
                                cachedDiagnostics = true;
                                clearDiagnosticsOutput(existingDiagnostics);
                            }
                        }

                        allDiagnosticsPerITTPeripheral.put(sensorID, allSensorsDiagnostics);
                    }
                }

                // The output is cleared only if none of its pairings took a slot.
                if (!cachedDiagnostics) {
                    clearDiagnosticsOutput(diagnostics);
                }

            } else {
                clearDiagnosticsOutput(diagnostics);
            }
        }
    }

    /**
     * Accepts null, so callers can pass a replaced entry that might not have existed.
     */
    private static void clearDiagnosticsOutput(@Nullable DiagnosticsOutput diagnostics) {

        synchronized (diagnosticsLock) {
            if (diagnostics != null) {
                diagnostics.clear();
            }
        }
    }

    @Nullable
    public static String getActivePeripheralSensorID() {
        synchronized (diagnosticsLock) {
            return activePeripheralSensorID;
        }
    }

    /**
     * Only changes the filter. Entries already cached for an earlier sensor stay until
     * clearAllDiagnostics.
     */
    public static void setActivePeripheralSensorID(@Nullable String sensorID) {
        synchronized (diagnosticsLock) {
            activePeripheralSensorID = sensorID;
        }
    }

    /**
     * Uses the title as the key, matching addBaseline and addAllBaselines.
     */
    @Nullable
    public HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> getAllITTPeripheralBaselines() {
        synchronized (baselinesLock) {
            return (allBaselinesPerITTPeripheral != null) ? allBaselinesPerITTPeripheral.get(getItemTitle()) : null;
        }
    }

    /**
     * Counts the baselines that belong to this entry's asset. With includeRecords it first ties
     * each stored FFT record to its baseline ID and marks each baseline with the asset of its
     * record. The account ID here comes from the key store, not from the static accountID field.
     */
    public int getNumberOfBaselinesForITTPeripheral(boolean includeRecords) {

        synchronized (baselinesLock) {
            int baselineCount = 0;
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            String identifier = getItemTitle();
            HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allBaselines;

            // The active device reads the in-memory cache; any other device reads its baselines
            // from the database for the key-store account.
            if (identifier.equals(activePeripheralDeviceName)) {
                allBaselines = getAllITTPeripheralBaselines();
            } else {
                allBaselines = DBHelper.getInstance().getAllBaselineFFTs(accountID, identifier);
            }

            if (allBaselines != null && !allBaselines.isEmpty()) {
                String assetID = getAssetID();

                // Linking has to happen before counting, because it sets the record asset IDs that
                // the counting loops filter on.
                if (includeRecords) {
                    List<iAlertFFTRecord> allFftRecords = new ArrayList<>();

                    // iAlert2 records are either the long or the short FFTs, chosen by the FFT
                    // length setting, plus the valid alarm FFTs. A pressure sensor gets an empty
                    // list, so its records are not linked.
                    if (getSensorType().ordinal() == SensorType.iAlert2.ordinal()) {

                        List<FFTRecord> allLongFftRecords = UnitsManager.getFftLength() == UnitsManager.FFTLength.longLength ?
                                DBHelper.getInstance().getAllLongFFTs(identifier) :
                                DBHelper.getInstance().getAllShortFFTs(identifier);

                        List<FFTRecord> allAlarmFftRecords = DBHelper.getInstance().getAllValidAlarmFFTs(identifier);

                        if (allLongFftRecords != null) {
                            allFftRecords.addAll(allLongFftRecords);
                        }

                        if (allAlarmFftRecords != null) {
                            allFftRecords.addAll(allAlarmFftRecords);
                        }

                    } else if (getSensorType().ordinal() == SensorType.iAlert3.ordinal() ||
                            getSensorType().ordinal() == SensorType.iAlert3OHS.ordinal()) {

                        allFftRecords = new ArrayList<>(ObjectBox.getAlliAlert3FFTRecords(identifier));
                    }

                    for (iAlertFFTRecord oneFftRecord : allFftRecords) {
                        // A record matches when this entry has an asset and the record has no
                        // asset or the same one.
                        boolean isRecordForThisAsset = (!assetID.isEmpty() &&
                                (oneFftRecord.getAssetID() == null || oneFftRecord.getAssetID().equals(assetID)));

                        long fftTimestamp = oneFftRecord.getTimestamp();
                        ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT oneBaseline = allBaselines.get(fftTimestamp);
                        // A record that does not match, or has no baseline at its timestamp, has
                        // its baseline ID set to null, which removes any earlier link.
                        String baselineID = oneBaseline != null && isRecordForThisAsset ? oneBaseline.getBaselineid() : null;

                        if (oneBaseline != null) {
                            // This is done even when the record does not match, so the counting
                            // below can leave out baselines whose record belongs to another asset.
                            oneBaseline.setFftRecordAssetID(oneFftRecord.getAssetID());
                        }

                        oneFftRecord.setBaselineid(baselineID);
                    }
                }

                Collection<ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allBaselineArray = allBaselines.values();

                if (getSensorType().ordinal() == SensorType.iAlert2.ordinal()) {
                    for (ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT oneBaseline : allBaselineArray) {
                        // Baselines with no record asset set are always counted. Only those tied
                        // to a different asset are skipped.
                        if (oneBaseline.getFftRecordAssetID() != null && !assetID.equals(oneBaseline.getFftRecordAssetID())) {
                            continue;
                        }

                        baselineCount++;
                    }
                }

                if (getSensorType().ordinal() == SensorType.iAlert3.ordinal() ||
                        getSensorType().ordinal() == SensorType.iAlert3OHS.ordinal()) {
                    for (ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT oneBaseline : allBaselineArray) {

                        if (oneBaseline.getFftRecordAssetID() != null && !assetID.equals(oneBaseline.getFftRecordAssetID())) {
                            continue;
                        }
                        // An iAlert3 baseline is not counted when another key one millisecond
                        // earlier exists. Example: keys 500 and 501 → the baseline at 501 is
                        // skipped and the count is 1. A pressure sensor never reaches either
                        // counting loop, so it always gets 0.
                        if (!allBaselines.containsKey(oneBaseline.getFftRecordTs() - 1L)) {
                            baselineCount++;
                        }
                    }
                }
            }

            return baselineCount;
        }
    }

    /**
     * Clears every baseline, empties and nulls the map, and resets the active device name, so
     * addAllBaselines stores nothing until a name is set again.
     */
    public static void clearAllBaselines() {

        synchronized (baselinesLock) {
            if (allBaselinesPerITTPeripheral != null) {
                Set<String> sensorIDs = allBaselinesPerITTPeripheral.keySet();

                if (!sensorIDs.isEmpty()) {
                    for (String sensorID : sensorIDs) {
                        HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allSensorBaselines = allBaselinesPerITTPeripheral.get(sensorID);

                        if (allSensorBaselines != null) {
                            for (ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT oneBaseline : allSensorBaselines.values()) {
                                clearBaselineFFT(oneBaseline);
                            }

                            allSensorBaselines.clear();
                        }
                    }
                }

                allBaselinesPerITTPeripheral.clear();
                allBaselinesPerITTPeripheral = null;
            }

            activePeripheralDeviceName = null;
        }
    }

    /**
     * Returns early when no active sensor ID is set; that ID belongs to the diagnostics cache.
     * Only the active device name is stored, and other names are ignored. A null map is stored as
     * null for that name.
     */
    public static void addAllBaselines(@NonNull String deviceName, @Nullable HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allBaselines) {
        synchronized (baselinesLock) {
            if (activePeripheralSensorID == null) {
                return;

            } else if (allBaselinesPerITTPeripheral == null) {
                allBaselinesPerITTPeripheral = new HashMap<>();
            }

            if (deviceName.equals(activePeripheralDeviceName)) {
                HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> oldBaselines = allBaselinesPerITTPeripheral.get(activePeripheralDeviceName);

                // Copies the record asset ID from each old baseline to the new one with the same
                // timestamp, so links made by getNumberOfBaselinesForITTPeripheral survive a
                // refresh. Example: old 700 had asset X and new 700 exists → new 700 gets X.
                if (oldBaselines != null && allBaselines != null) {
                    for (Long timestamp : oldBaselines.keySet()) {
                        ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT newBaseline = allBaselines.get(timestamp);

                        if (newBaseline != null) {
                            ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT oldBaseline = oldBaselines.get(timestamp);
                            newBaseline.setFftRecordAssetID((oldBaseline != null) ? oldBaseline.getFftRecordAssetID() : null);
                        }
                    }
                }

                allBaselinesPerITTPeripheral.put(activePeripheralDeviceName, allBaselines);

                // The old baselines are cleared only after the new map is in place, so the copy
                // above reads the old data first.
                if (oldBaselines != null) {
                    for (ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT oneBaseline : oldBaselines.values()) {
                        clearBaselineFFT(oneBaseline);
                    }

                    oldBaselines.clear();
                }
            }
        }
    }

    private static void clearBaselineFFT(@Nullable ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baseline) {

        synchronized (baselinesLock) {
            if (baseline != null) {
                baseline.clear();
            }
        }
    }

    /**
     * Has no active-device check. The key is the baseline's own FFT record timestamp, so adding
     * one with the same timestamp replaces the earlier baseline in the map.
     */
    public static void addBaseline(@NonNull String deviceName, @NonNull ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baseline) {
        synchronized (baselinesLock) {
            if (allBaselinesPerITTPeripheral == null) {
                allBaselinesPerITTPeripheral = new HashMap<>();
            }

            HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allBaselines = allBaselinesPerITTPeripheral.get(deviceName);

            if (allBaselines == null) {
                allBaselines = new HashMap<>();
            }

            allBaselines.put(baseline.getFftRecordTs(), baseline);
            allBaselinesPerITTPeripheral.put(deviceName, allBaselines);
        }
    }

    /**
     * Creating the top map here only ensures it is not null. A device with no entry is left
     * unchanged, and a removed baseline is cleared.
     */
    public static void removeBaseline(@NonNull String deviceName, long fftRecordTs) {
        synchronized (baselinesLock) {
            if (allBaselinesPerITTPeripheral == null) {
                allBaselinesPerITTPeripheral = new HashMap<>();
            }

            HashMap<Long, ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT> allBaselines = allBaselinesPerITTPeripheral.get(deviceName);

            if (allBaselines != null) {
                ITTiAlertGetiAlertData.GetBaselineFFTsResponse.BaselineFFT baselineToRemove = allBaselines.remove(fftRecordTs);

                if (baselineToRemove != null) {
                    clearBaselineFFT(baselineToRemove);
                }

                allBaselinesPerITTPeripheral.put(deviceName, allBaselines);
            }
        }
    }

    public static String getActivePeripheralDeviceName() {
        synchronized (baselinesLock) {
            return activePeripheralDeviceName;
        }
    }

    public static void setActivePeripheralDeviceName(@Nullable String deviceName) {
        synchronized (baselinesLock) {
            activePeripheralDeviceName = deviceName;
        }
    }

    /**
     * Changing the account also drops the asset settings cache. Existing instances keep their
     * _date until setDateAfterAccountChange runs on each.
     */
    public static void setAccountID(String newAccountID) {
        accountID = newAccountID;
        AssetSettings.clearCachedData();
    }

    public static boolean isHasDataDownloadingFromDashboardCompleted() {
        return hasDataDownloadingFromDashboardCompleted;
    }

    public static void setHasDataDownloadingFromDashboardCompleted(boolean hasDataDownloadingFromDashboardCompleted) {
        ITTPeripheral.hasDataDownloadingFromDashboardCompleted = hasDataDownloadingFromDashboardCompleted;
    }

    /**
     * Never returns null. The first call on an unset ID stores "".
     */
    public String getSensorID() {

        synchronized (sensorIdLock) {
            if (sensorID == null) {
                sensorID = "";
            }

            return sensorID;
        }
    }

    /**
     * Null, empty and the literal text "null" are all stored as "", so checking isEmpty is enough
     * to detect no sensor.
     */
    public void setSensorID(@Nullable String sensorID) {

        synchronized (sensorIdLock) {
            if (sensorID == null || sensorID.isEmpty() || sensorID.equals("null")) {
                this.sensorID = "";
            } else {
                this.sensorID = sensorID;
            }
        }
    }

    /**
     * Never returns null, like getSensorID.
     */
    public String getAssetID() {

        synchronized (assetLock) {
            if (assetID == null) {
                assetID = "";
            }

            return assetID;
        }
    }

    /**
     * Same rules as setSensorID: null, empty and "null" become "".
     */
    public void setAssetID(@Nullable String assetID) {

        synchronized (assetLock) {
            if (assetID == null || assetID.isEmpty() || assetID.equals("null")) {
                this.assetID = "";
            } else {
                this.assetID = assetID;
            }
        }
    }

    /**
     * No asset ID means no lookup. Otherwise AssetSettings resolves the asset for this peripheral
     * and ID.
     */
    @Nullable
    public ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset getAsset() {

        synchronized (assetLock) {
            if (assetID == null || assetID.isEmpty() || assetID.equals("null")) {
                return null;
            }

            return AssetSettings.getAssetForPeripheral(this, assetID);
        }
    }

    @Nullable
    public AssetTrain getAssetTrain() {

        synchronized (assetLock) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = getAsset();
            return asset != null ? asset.assetTrain : null;
        }
    }

    @Nullable
    public String getEquipmentTypeName() {

        synchronized (assetLock) {
            return AssetTrainScreenHelper.getEquipmentTypeName(getAsset());
        }
    }

    /**
     * True only for an asset with equipment type code 20 and a manufacturer that contains the
     * fixed text, compared in upper case, so the case the user typed does not matter.
     */
    public boolean isAssetGouldsPump() {

        synchronized (assetLock) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = getAsset();
            return (asset != null && asset.equipmentType != null &&
                    asset.equipmentType == 20 && asset.manufacturer != null &&
                    asset.manufacturer.toUpperCase().contains("GOULDS PUMPS"));
        }
    }

    /**
     * When the manufacturer is "Other", returns the free-text manufacturerOther, which can itself
     * be null.
     */
    @Nullable
    public String getManufacturer() {

        synchronized (assetLock) {
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = getAsset();

            String manufacturer = asset != null && asset.manufacturer != null ? asset.manufacturer : null;

            if (manufacturer != null && manufacturer.equals("Other")) {
                manufacturer = asset.manufacturerOther;
            }

            return manufacturer;
        }
    }

    /**
     * Returns "" rather than null when there is no asset or no number.
     */
    @NonNull
    public String getManufacturerNumber() {

        synchronized (assetLock) {
            String number = "";
            ITTiAlertGetiAlertData.GetAccountAssetsResponse.Asset asset = getAsset();

            if (asset != null && asset.manufacturerNumber != null) {
                number = asset.manufacturerNumber;
            }

            return number;
        }
    }

    /**
     * Created on first use, so callers always get a non-null value.
     */
    public SensorOpenSpace getSensorOpenSpace() {

        if (sensorOpenSpace == null) {
            sensorOpenSpace = new SensorOpenSpace();
        }

        return sensorOpenSpace;
    }

    /**
     * A null argument is replaced with a new default instance, which keeps getSensorOpenSpace
     * non-null.
     */
    public void setSensorOpenSpace(@Nullable SensorOpenSpace sensorOpenSpace) {
        this.sensorOpenSpace = sensorOpenSpace != null ? sensorOpenSpace : new SensorOpenSpace();
    }

    /**
     * Builds one line per reason: the position is the default's "other position", or no mounting
     * option is set. An empty result means there is no reason not to request diagnostics.
     */
    public String reasonsNotToRequestDiagnostics(@NonNull Context context) {

        StringBuilder builder = new StringBuilder();

        if (getSensorOpenSpace() != null && getSensorOpenSpace().getPosition() != null &&
                getSensorOpenSpace().getPosition().equals(new SensorOpenSpace().getPosition().getOtherPosition())) {

            builder.append(String.format(Locale.getDefault(), "%s %s %s %s\n",
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_sensor_message1),
                    getTag().trim(),
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_sensor_message2),
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_sensor_message3)
            ));
        }

        if (!hasMountingOption()) {
            builder.append(String.format(Locale.getDefault(), "%s %s %s %s\n",
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_sensor_message1),
                    getTag().trim(),
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_sensor_message4),
                    context.getString(R.string.diagnostics_screen_not_to_request_diagnostics_dialog_sensor_message5)
            ));
        }

        return builder.toString();
    }

    /**
     * A null ownership is stored as NoInfo on first read, so the is-status checks below never see
     * null.
     */
    public OwnershipStatus getOwnership() {

        synchronized (settingsLock) {
            if (ownership == null) {
                ownership = OwnershipStatus.NoInfo;
            }

            return ownership;
        }
    }

    public void setOwnership(int ownershipValue) {

        synchronized (settingsLock) {
            // Values outside 0..4 leave the ownership unchanged
            switch (ownershipValue) {
                case 0:
                    ownership = OwnershipStatus.NoInfo;
                    break;

                case 1:
                    ownership = OwnershipStatus.Unregistered;
                    break;

                case 2:
                    ownership = OwnershipStatus.Claimed;
                    break;

                case 3:
                    ownership = OwnershipStatus.Registered;
                    break;

                case 4:
                    ownership = OwnershipStatus.NotMine;
                    break;
            }
        }
    }

    public boolean isSensorNoInfo() {
        return (getOwnership().ordinal() == OwnershipStatus.NoInfo.ordinal());
    }

    public boolean isSensorUnregistered() {
        return (getOwnership().ordinal() == OwnershipStatus.Unregistered.ordinal());
    }

    public boolean isSensorClaimed() {
        return (getOwnership().ordinal() == OwnershipStatus.Claimed.ordinal());
    }

    public boolean isSensorRegistered() {
        return (getOwnership().ordinal() == OwnershipStatus.Registered.ordinal());
    }

    public boolean isSensorForeign() {
        return (getOwnership().ordinal() == OwnershipStatus.NotMine.ordinal());
    }

    /**
     * True only while reviewing the sensor setup and the sensor is unregistered or only claimed.
     */
    public boolean sensorHasNoAsset(boolean isSensorSetupReview) {
        return isSensorSetupReview && (isSensorUnregistered() || isSensorClaimed());
    }

    @Nullable
    public String getMountingOptionTitle() {
        synchronized (settingsLock) {
            return mountingOptionTitle;
        }
    }

    /**
     * Turns the stored title back into an ID through ITTField. Returns null when no title has been
     * set.
     */
    @Nullable
    public String getMountingOptionId() {

        synchronized (settingsLock) {
            return mountingOptionTitle != null ? ITTField.getMountingOptionId(getMountingOptionTitle()) : null;
        }
    }

    /**
     * An empty title counts as no mounting option, and reasonsNotToRequestDiagnostics reports it.
     */
    public boolean hasMountingOption() {

        synchronized (settingsLock) {
            return getMountingOptionTitle() != null && !getMountingOptionTitle().isEmpty();
        }
    }

    public void setMountingOptionTitle(@Nullable String mountingOptionId) {

        synchronized (settingsLock) {
            // A non-null id is converted to a title. A null id stores the title of the default
            // mounting option.
            this.mountingOptionTitle = mountingOptionId != null ?
                    ITTField.getMountingOptionTitle(mountingOptionId) : ITTField.getMountingOptionTitle(ITTField.getDefaultMountingOptionId());
        }
    }

    public int getActivation() {
        synchronized (settingsLock) {
            return activation;
        }
    }

    public void setActivation(int activation) {
        synchronized (settingsLock) {
            this.activation = activation;
        }
    }

    /**
     * Only the value 1 counts as active. Any other value, including 0 or a negative one, is
     * inactive.
     */
    public boolean isSensorActive() {
        synchronized (settingsLock) {
            return getActivation() == 1;
        }
    }

    public boolean isProfessionalAccount() {
        synchronized (settingsLock) {
            return this.professionalAccount;
        }
    }

    public void setProfessionalAccount(boolean isProfessional) {
        synchronized (settingsLock) {
            this.professionalAccount = isProfessional;
        }
    }

    /**
     * Pressure and Unknown sensors can never sync. The other types need permission and a NotSynced
     * status; syncLock is taken inside settingsLock here.
     */
    public boolean canSensorBeSynced() {
        boolean can = false;

        if (getSensorType().ordinal() == SensorType.iAlert2.ordinal() ||
                getSensorType().ordinal() == SensorType.iAlert3.ordinal() ||
                getSensorType().ordinal() == SensorType.iAlert3OHS.ordinal()) {

            synchronized (settingsLock) {
                if (isSensorAllowedToBeSynced() && sensorHasNotSynced()) {
                    can = true;
                }
            }
        }

        return can;
    }

    /**
     * Syncing needs a claimed or registered sensor that is active. Unregistered, NoInfo and
     * NotMine sensors are refused.
     */
    public boolean isSensorAllowedToBeSynced() {
        boolean allowed = false;

        if (getSensorType().ordinal() == SensorType.iAlert2.ordinal() ||
                getSensorType().ordinal() == SensorType.iAlert3.ordinal() ||
                getSensorType().ordinal() == SensorType.iAlert3OHS.ordinal()) {

            synchronized (settingsLock) {
                if ((isSensorClaimed() || isSensorRegistered()) && isSensorActive()) {
                    allowed = true;
                }
            }
        }

        return allowed;
    }

    private boolean sensorHasNotSynced() {

        synchronized (syncLock) {
            return syncStatus == AwsSyncStatus.NotSynced;
        }
    }

    public boolean isSensorSyncing() {

        synchronized (syncLock) {
            return syncStatus == AwsSyncStatus.IsSyncing;
        }
    }

    /**
     * Setting NotSynced makes canSensorBeSynced return true again for a sensor that is allowed to
     * sync.
     */
    public void setSyncStatus(AwsSyncStatus syncStatus) {

        synchronized (syncLock) {
            this.syncStatus = syncStatus;
        }
    }

    /**
     * These int getters return resource IDs for views that load the image themselves, unlike the
     * Drawable getters below.
     */
    public static int getNormalDrawable() {
        return R.drawable.normal;
    }

    public static int getWarningDrawable() {
        return R.drawable.warning;
    }

    public static int getAlarmDrawable() {
        return R.drawable.alarm1;
    }

    public static Drawable getNormalDrawableAsDrawable() {
        return normal;
    }

    public static Drawable getWarningDrawableAsDrawable() {
        return warning;
    }

    public static Drawable getAlarmDrawableAsDrawable() {
        return alarm1;
    }

    public static int getStatus_skipped() {
        return R.drawable.status_skipped;
    }

    public static int getStatus_locked() {
        return R.drawable.status_locked;
    }

    public static int getRoutesdownload() {
        return R.drawable.routesdownload;
    }

    public static int getNotselected() {
        return R.drawable.notselected;
    }

    public static int getiAlert3_orientation_guide() {
        return R.drawable.ialert3_orientation_guide;
    }

    public static int getRegistered() {
        return R.drawable.plus_icon_small;
    }

    public static int getIAlert3_registered_and_time_sync_needed() {
        return R.drawable.reg_and_time_sync_needed_button;
    }

    public static Drawable getStatus_skippedAsDrawable() {
        return status_skipped;
    }

    public static Drawable getStatus_lockedAsDrawable() {
        return status_locked;
    }

    public static Drawable getRoutesdownloadAsDrawable() {
        return routesdownload;
    }

    public static Drawable getNotselectedAsDrawable() {
        return notselected;
    }

    public static Drawable getiAlert3_orientation_guideAsDrawable() {
        return ialert3_orientation_guide;
    }

    public static Drawable getRegisteredAsDrawable() {
        return registered;
    }

    public static Drawable getIAlert3_registered_and_time_sync_neededAsDrawable() {
        return ialert3_registered_and_time_sync_needed;
    }
}
