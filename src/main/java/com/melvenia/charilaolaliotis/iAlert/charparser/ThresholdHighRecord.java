/*
 * Holds one set of high alarm thresholds for a sensor as raw device counts: velocity RMS per axis
 * and temperature, plus grms and kurtosis fields. It converts these counts to and from
 * inch-per-second and display units through a UnitsManager bound to a packet. A record is built
 * from a 20-byte block, copied from another record, or filled through setters, and toData writes
 * the same 20-byte layout back. setPacket must run with a non-null packet before the velocity
 * setters, because those setters ignore calls made without a packet. They also clamp against
 * per-axis minimums that setPacket computes into static fields shared by every instance.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import com.melvenia.android.myapplication.shichartfragment.MyFragment;
import com.melvenia.charilaolaliotis.iAlert.dummy.UnitsManager;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;

import java.nio.ByteBuffer;

public class ThresholdHighRecord {

    /**
     * Velocity sentinel 65535: the IPS setters store it for out-of-range input, and isEnabled
     * treats any count at or above it as disabled.
     */
    public static Integer MAX_VRMS_XYZ = 0xFFFF;
    /**
     * Upper IPS bound; the IPS setters and areVibrationThresholdsDisabled treat only values
     * strictly above 1.5 as disabled, so 1.5 itself is accepted.
     */
    static final Double MAX_VRMS_IPS = 1.5;
    /**
     * Static, so each setPacket call with a non-null packet overwrites this minimum for every
     * record; it stays null until the first such call.
     */
    public static Integer MIN_VRMS_XY;
    public static Integer MIN_VRMS_Z;
    static final Double MIN_VRMS_IPS = 0.1;

    /**
     * 38.1 is the 1.5 in/s limit multiplied by 25.4 mm per inch.
     */
    private static final Double MAX_VRMS_MMS = 38.1;
    private static final Double MIN_VRMS_MMS = 2.5;
    /**
     * Evaluated once at class load from UnitsManager's static fields, whereas
     * getMAX_VRMS_XY_COUNTS applies the same formula to the instance's packet-bound unitsManager.
     */
    public static Double MAX_VRMS_XY_COUNTS = (UnitsManager.vrmsXY_SUBTRACTION + 1.51) * UnitsManager.vrmsXY_Scale;
    public static Double MAX_VRMS_Z_COUNTS = (UnitsManager.vrmsZ_SUBTRACTION + 1.51) * UnitsManager.vrmsZ_Scale;
    /**
     * Compared against raw temperature values: anything above 94 counts as disabled in
     * areTemperatureThresholdsDisabled and setTemperatureFromAPI.
     */
    public static Double MAX_TEMP_COUNT = 94d;
    /**
     * Temperature sentinel 32767; isEnabled reports temperature as disabled at or above it.
     */
    public static Integer MAX_TEMP = 0x7fff;
    /**
     * Floor of 19: setTemperature raises anything at or below it to 19, while
     * setTemperatureFromAPI turns such input into the 0x7fff sentinel instead.
     */
    public static Integer MIN_TEMP = 0x13;
    protected int xvrms, yvrms, zvrms;
    protected int xkurtosis, ykurtosis, zkurtosis;
    protected int xgrms, ygrms, zgrms;
    protected int temperature;
    protected String deviceName;
    protected UnitsManager unitsManager;
    protected LEPacket packet;
    /**
     * Holds the same array the byte constructor was given, not a copy, and stays null for records
     * built any other way.
     */
    private byte[] thresholdBytes;

    /**
     * Re-expresses another record's velocities for a possibly different packet: values are read in
     * IPS through the source's unitsManager, then turned back into counts with the new packet's
     * scaling. setPacket has to run before the IPS setters, since they need unitsManager and pass
     * the packet guard in setXvrms. Temperature is passed as raw counts, so a source temperature
     * of 120 becomes 0x7fff here.
     */
    public static ThresholdHighRecord getRecordWithSameValuesInIPSUnit(ThresholdHighRecord thresholdRecord, String deviceName, LEPacket packet) {
        ThresholdHighRecord ret = new ThresholdHighRecord();
        ret.setDeviceName(deviceName);
        ret.setPacket(packet);
        ret.setXvrmsInIPSUnit(thresholdRecord.getXvrmsInIPSUnit());
        ret.setYvrmsInIPSUnit(thresholdRecord.getYvrmsInIPSUnit());
        ret.setZvrmsInIPSUnit(thresholdRecord.getZvrmsInIPSUnit());
        ret.setTemperatureFromAPI(thresholdRecord.getTemperature());
        return ret;
    }

    /**
     * For example, 1.6 returns true and 1.5 returns false.
     */
    public static boolean areVibrationThresholdsDisabled(Double vrmsIps) {
        return vrmsIps > MAX_VRMS_IPS;
    }

    public static boolean areTemperatureThresholdsDisabled(Double temperature) {
        return temperature > MAX_TEMP_COUNT;
    }


    /**
     * Copies the count fields directly, bypassing the setters' packet guard and clamping. packet,
     * unitsManager and thresholdBytes are not copied, so the copy needs setPacket before any unit
     * conversion.
     */
    public ThresholdHighRecord(ThresholdHighRecord thresholdRecord) {
        this.xvrms = thresholdRecord.getXvrms();
        this.yvrms = thresholdRecord.getYvrms();
        this.zvrms = thresholdRecord.getZvrms();
        this.xkurtosis = thresholdRecord.getXkurtosis();
        this.ykurtosis = thresholdRecord.getYkurtosis();
        this.zkurtosis = thresholdRecord.getZkurtosis();
        this.xgrms = thresholdRecord.getXgrms();
        this.ygrms = thresholdRecord.getYgrms();
        this.zgrms = thresholdRecord.getZgrms();
        this.temperature = thresholdRecord.getTemperature();
        if (thresholdRecord.getDeviceName() != null) {
            this.deviceName = new String(thresholdRecord.getDeviceName());
        }
    }

    public ThresholdHighRecord() {
    }

    /**
     * Reads ten consecutive two-byte values in the order grms X/Y/Z, vrms X/Y/Z, kurtosis X/Y/Z,
     * temperature. The array must hold at least 20 bytes, or ByteBuffer.get throws
     * BufferUnderflowException. Fields are assigned directly, so no packet is needed and no
     * minimum clamp applies.
     */
    public ThresholdHighRecord(byte[] bytesArr) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytesArr);
        byte[] buf = new byte[2];
        byteBuffer.get(buf, 0, 2);
        xgrms = ParserHelper.parseUnsignedShort(buf);
        byteBuffer.get(buf, 0, 2);
        ygrms = ParserHelper.parseUnsignedShort(buf);
        byteBuffer.get(buf, 0, 2);
        zgrms = ParserHelper.parseUnsignedShort(buf);


        byteBuffer.get(buf, 0, 2);
        xvrms = ParserHelper.parseUnsignedShort(buf);
        byteBuffer.get(buf, 0, 2);
        yvrms = ParserHelper.parseUnsignedShort(buf);
        byteBuffer.get(buf, 0, 2);
        zvrms = ParserHelper.parseUnsignedShort(buf);


        byteBuffer.get(buf, 0, 2);
        xkurtosis = ParserHelper.parseUnsignedShort(buf);
        byteBuffer.get(buf, 0, 2);
        ykurtosis = ParserHelper.parseUnsignedShort(buf);
        byteBuffer.get(buf, 0, 2);
        zkurtosis = ParserHelper.parseUnsignedShort(buf);

        byteBuffer.get(buf, 0, 2);
        temperature = ParserHelper.parseUnsignedShort(buf);

        thresholdBytes = bytesArr;
    }

    /**
     * Produces '#KEY;value' segments with raw counts rather than JSON, e.g.
     * '#THRES_HIGH_VRMS_X;120#THRES_HIGH_VRMS_Y;120#THRES_HIGH_VRMS_Z;130#THRES_HIGH_TEMPERATURE;60';
     * grms and kurtosis are left out.
     */
    public String toJsonString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("#");
        stringBuilder.append("THRES_HIGH_VRMS_X");
        stringBuilder.append(";");
        stringBuilder.append(xvrms);

        stringBuilder.append("#");
        stringBuilder.append("THRES_HIGH_VRMS_Y");
        stringBuilder.append(";");
        stringBuilder.append(yvrms);

        stringBuilder.append("#");
        stringBuilder.append("THRES_HIGH_VRMS_Z");
        stringBuilder.append(";");
        stringBuilder.append(zvrms);

        stringBuilder.append("#");
        stringBuilder.append("THRES_HIGH_TEMPERATURE");
        stringBuilder.append(";");
        stringBuilder.append(temperature);

        return stringBuilder.toString();
    }

    /**
     * Returns false only when all three velocities and the temperature are zero, as in a freshly
     * default-constructed record; grms and kurtosis are not checked.
     */
    public boolean existsInDatabase() {
        return !(this.xvrms == 0 && this.yvrms == 0 && this.zvrms == 0 && this.temperature == 0);
    }

    public int getXkurtosis() {
        return xkurtosis;
    }

    public void setXkurtosis(int xkurtosis) {
        this.xkurtosis = xkurtosis;
    }

    public int getYkurtosis() {
        return ykurtosis;
    }

    public void setYkurtosis(int ykurtosis) {
        this.ykurtosis = ykurtosis;
    }

    public int getZkurtosis() {
        return zkurtosis;
    }

    public void setZkurtosis(int zkurtosis) {
        this.zkurtosis = zkurtosis;
    }

    public int getXvrms() {

        return xvrms;
    }

    /**
     * Does nothing while packet is null, so setPacket must come first. Otherwise any count at or
     * below MIN_VRMS_XY is raised to it; with a minimum of 9, an input of 4 is stored as 9.
     */
    public void setXvrms(int xvrms) {
        if (packet != null) {
            this.xvrms = xvrms <= MIN_VRMS_XY ? MIN_VRMS_XY : xvrms;
        }
    }

    public int getYvrms() {
        return yvrms;
    }

    public void setYvrms(int yvrms) {
        if (packet != null) {
            this.yvrms = yvrms <= MIN_VRMS_XY ? MIN_VRMS_XY : yvrms;
        }
    }

    public int getZvrms() {
        return zvrms;
    }

    /**
     * Uses the same packet guard as setXvrms but clamps against the Z-axis minimum.
     */
    public void setZvrms(int zvrms) {
        if (packet != null) {
            this.zvrms = zvrms <= MIN_VRMS_Z ? MIN_VRMS_Z : zvrms;
        }
    }

    public int getTemperature() {
        return temperature;
    }

    /**
     * Has no packet guard, unlike the velocity setters, so it works on a record without a packet.
     */
    public void setTemperature(int temperature) {
        this.temperature = temperature <= MIN_TEMP ? MIN_TEMP : temperature;
    }

    public int getXgrms() {
        return xgrms;
    }

    public void setXgrms(int xgrms) {
        this.xgrms = xgrms;
    }

    public int getYgrms() {
        return ygrms;
    }

    public void setYgrms(int ygrms) {
        this.ygrms = ygrms;
    }

    public int getZgrms() {
        return zgrms;
    }

    public void setZgrms(int zgrms) {
        this.zgrms = zgrms;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Creates a fresh UnitsManager on every call. With a non-null packet it also recomputes the
     * shared static minimums, which then apply to every record's velocity setters.
     */
    public void setPacket(LEPacket packet) {
        this.packet = packet;
        unitsManager = new UnitsManager();
        unitsManager.setPacket(packet);
        if (packet != null) {
            setMIN_VRMS_XY();
            setMIN_VRMS_Z();
        }
    }

    public byte[] getThresholdBytes() {
        return thresholdBytes;
    }

    /**
     * Upper count bound from this record's scaling, (subtraction + 1.51) × scale; subtraction 0
     * and scale 100 give 151.0. It needs setPacket first, since unitsManager is created there.
     */
    public Double getMAX_VRMS_XY_COUNTS() {
        Double vrmsXY_SUBTRACTION = unitsManager.getVrmsXY_SUBTRACTION();
        Double vrmsXY_Scale = unitsManager.getVrmsXY_Scale();
        return (vrmsXY_SUBTRACTION + 1.51) * vrmsXY_Scale;
    }

    public Double getMAX_VRMS_Z_COUNTS() {
        Double vrmsZ_SUBTRACTION = unitsManager.getVrmsZ_SUBTRACTION();
        Double vrmsZ_Scale = unitsManager.getVrmsZ_Scale();
        return (vrmsZ_SUBTRACTION + 1.51) * vrmsZ_Scale;
    }

    //Max & Min Thresholds
    public static Double getMaxVrmsIps() {
        return MAX_VRMS_IPS;
    }

    public static Double getMaxVrmsMms() {
        return MAX_VRMS_MMS;
    }

    /**
     * Lower count bound, round((subtraction + 0.09) × scale − 0.1); with subtraction 0 and scale
     * 100 that is round(8.9) = 9. It writes the static field, so the result becomes the minimum
     * for all instances.
     */
    public void setMIN_VRMS_XY() {
        Double vrmsXY_SUBTRACTION = unitsManager.getVrmsXY_SUBTRACTION();
        Double vrmsXY_Scale = unitsManager.getVrmsXY_Scale();
        int x = (int) (Math.round((vrmsXY_SUBTRACTION + 0.09) * vrmsXY_Scale - 0.1d));
        MIN_VRMS_XY = x;
    }
    

    public Integer getMIN_VRMS_XY() {
        return MIN_VRMS_XY;
    }

    /**
     * Uses the same formula with the Z-axis subtraction and scale.
     */
    public void setMIN_VRMS_Z() {
        Double vrmsZ_SUBTRACTION = unitsManager.getVrmsZ_SUBTRACTION();
        Double vrmsZ_Scale = unitsManager.getVrmsZ_Scale();
        int x = (int) (Math.round((vrmsZ_SUBTRACTION + 0.09) * vrmsZ_Scale - 0.1d));
        MIN_VRMS_Z = x;
    }

    public Integer getMIN_VRMS_Z() {
        return MIN_VRMS_Z;
    }

    public static Double getMinVrmsIps() {
        return MIN_VRMS_IPS;
    }

    public static Double getMinVrmsMms() {
        return MIN_VRMS_MMS;
    }

    //Velocity X
    public void setXvrmsInDefaultUnit(double xvrms) {
        setXvrms(unitsManager.scaleFromDefault_VRMS_XYToCounts(xvrms));
    }

    /**
     * Values above 1.5 or below 0.1 store the 0xFFFF disabled sentinel, and null falls back to
     * defaultValue's English 0.5; anything else is scaled to counts. So 2.0 and 0.05 both give
     * 65535, while 0.8 gives the scaled count for 0.8.
     */
    public void setXvrmsInIPSUnit(Double xvrms) {
        if (xvrms != null && (xvrms > MAX_VRMS_IPS || xvrms < MIN_VRMS_IPS)) {
            setXvrms(MAX_VRMS_XYZ);
        } else {
            if (xvrms == null) {
                setXvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(defaultValue(MyFragment.SeriesType.VRMS_X, UnitsManager.UnitsType.ENGLISH)));
            } else {
                setXvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(xvrms));
            }
        }
    }

    /**
     * Converts the raw count back to IPS and does not treat the 65535 sentinel specially.
     */
    public Double getXvrmsInIPSUnit() {
        return unitsManager.scaleVRMS_XYToIPS((double) getXvrms());
    }

    //Velocity Y
    public void setYvrmsInDefaultUnit(double yvrms) {
        setYvrms(unitsManager.scaleFromDefault_VRMS_XYToCounts(yvrms));
    }

    /**
     * Follows the same rules as setXvrmsInIPSUnit, applied to the Y axis.
     */
    public void setYvrmsInIPSUnit(Double yvrms) {
        if (yvrms != null && (yvrms > MAX_VRMS_IPS || yvrms < MIN_VRMS_IPS)) {
            setYvrms(MAX_VRMS_XYZ);
        } else {
            if (yvrms == null) {
                setYvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(defaultValue(MyFragment.SeriesType.VRMS_Y, UnitsManager.UnitsType.ENGLISH)));
            } else {
                setYvrms(unitsManager.scaleFromIPS_VRMS_XYToCounts(yvrms));
            }
        }
    }

    public Double getYvrmsInIPSUnit() {
        return unitsManager.scaleVRMS_XYToIPS((double) getYvrms());
    }

    //Velocity Z
    public void setZvrmsInDefaultUnit(double zvrms) {
        setZvrms(unitsManager.scaleFromDefault_VRMS_ZToCounts(zvrms));
    }

    /**
     * Follows the same rules as the X axis, but uses the Z-axis conversion.
     */
    public void setZvrmsInIPSUnit(Double zvrms) {
        if (zvrms != null && (zvrms > MAX_VRMS_IPS || zvrms < MIN_VRMS_IPS)) {
            setZvrms(MAX_VRMS_XYZ);
        } else {
            if (zvrms == null) {
                setZvrms(unitsManager.scaleFromIPS_VRMS_ZToCounts(defaultValue(MyFragment.SeriesType.VRMS_Z, UnitsManager.UnitsType.ENGLISH)));
            } else {
                setZvrms(unitsManager.scaleFromIPS_VRMS_ZToCounts(zvrms));
            }
        }
    }

    public Double getZvrmsInIPSUnit() {
        return unitsManager.scaleVRMS_ZToIPS((double) getZvrms());
    }

    //Temperature
    public void setTemperatureFromAPI(Integer apiVal) {
        // Raw values above 94, or at or below 19, become 0x7fff and disable the threshold. So 50
        // is stored as 50, while 95 and 19 are both stored as 32767.
        if (apiVal > MAX_TEMP_COUNT || apiVal <= MIN_TEMP) {
            setTemperature(MAX_TEMP);
        } else {
            setTemperature(apiVal);
        }
    }

    public void setTemperatureInDefaultUnit(double temperature) {
        setTemperature(unitsManager.convertDefaultTemperatureToCelsius(temperature));

    }

    /**
     * Converts in two steps: counts to IPS, then IPS to the default velocity unit chosen by
     * unitsManager.
     */
    public Double getXvrmsInDefaultUnit() {
        return unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(getXvrms())));
    }

    public Double getYvrmsInDefaultUnit() {
        return unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_XYToIPS(Double.valueOf(getYvrms())));
    }

    public Double getZvrmsInDefaultUnit() {
        return unitsManager.convertToDefaultVelocity(unitsManager.scaleVRMS_ZToIPS(Double.valueOf(getZvrms())));
    }

    public Double getTemperatureInDefaultUnit() {
        return unitsManager.convertToDefaultTemperature(Double.valueOf(getTemperature()));
    }

    public Double getTemperatureInDefaultUnit(String deviceName) {
        return unitsManager.convertToDefaultTemperature(Double.valueOf(getTemperature()), deviceName);
    }

    /**
     * Returns null for any series type outside the four velocity and temperature pairs;
     * temperature is converted using this record's own deviceName.
     */
    public Double getValueInDefaultUnit(MyFragment.SeriesType seriesType) {
        Double result = null;
        switch (seriesType) {
            case VRMS_X:
            case REPORT_VRMS_X:
                result = getXvrmsInDefaultUnit();
                break;
            case VRMS_Y:
            case REPORT_VRMS_Y:
                result = getYvrmsInDefaultUnit();
                break;
            case VRMS_Z:
            case REPORT_VRMS_Z:
                result = getZvrmsInDefaultUnit();
                break;
            case TEMPERATURE:
            case REPORT_TEMPERATURE:
                result = getTemperatureInDefaultUnit(deviceName);
                break;
        }
        return result;
    }

    /**
     * A value at or above its sentinel means disabled; any other series type reports false.
     */
    public boolean isEnabled(MyFragment.SeriesType seriesType) {
        boolean result = false;
        switch (seriesType) {
            case VRMS_X:
            case REPORT_VRMS_X:
                result = getXvrms() >= MAX_VRMS_XYZ ? false : true;
                break;
            case VRMS_Y:
            case REPORT_VRMS_Y:
                result = getYvrms() >= MAX_VRMS_XYZ ? false : true;
                break;
            case VRMS_Z:
            case REPORT_VRMS_Z:
                result = getZvrms() >= MAX_VRMS_XYZ ? false : true;
                break;
            case TEMPERATURE:
            case REPORT_TEMPERATURE:
                result = getTemperature() >= MAX_TEMP ? false : true;
                break;
        }
        return result;
    }

    /**
     * The metric defaults are the English ones converted: 0.5 × 25.4 = 12.7, and 185 °F equals 85
     * °C. REPORT_* and all other series types return null.
     */
    public static Double defaultValue(MyFragment.SeriesType seriesType, UnitsManager.UnitsType unitsType) {
        Double result = null;
        switch (seriesType) {
            case VRMS_X:
            case VRMS_Y:
            case VRMS_Z:
                if (unitsType == UnitsManager.UnitsType.ENGLISH) {
                    result = 0.5d;
                } else {
                    result = 12.7d;
                }
                break;
            case TEMPERATURE:
                if (unitsType == UnitsManager.UnitsType.ENGLISH) {
                    result = 185.0;
                } else {
                    result = 85d;
                }
                break;
        }
        return result;
    }

    /**
     * Returns false only when the temperature is 80 and all three velocities are zero; any other
     * combination counts as valid.
     */
    public boolean isValid() {
        return !(this.temperature == 80 &&
                        this.xvrms == 0 &&
                        this.yvrms == 0 &&
                        this.zvrms == 0
        );
    }

    // [6 bytes 0xFF][2 bytes each X/Y/Z VRMS][6 bytes 0xFF][2 bytes temperature], big-endian
    public byte[] toData() {
        // Uses the same slot order that the byte constructor reads, but the grms and kurtosis
        // slots always get 0xFFFF instead of the stored values. Each (short) cast keeps the low 16
        // bits, so a count of 300 becomes the bytes 0x01, 0x2C.
        return new byte[]{
                ByteBuffer.allocate(2).putShort((short) 65535).array()[0],
                ByteBuffer.allocate(2).putShort((short) 65535).array()[1],
                ByteBuffer.allocate(2).putShort((short) 65535).array()[0],
                ByteBuffer.allocate(2).putShort((short) 65535).array()[1],
                ByteBuffer.allocate(2).putShort((short) 65535).array()[0],
                ByteBuffer.allocate(2).putShort((short) 65535).array()[1],
                ByteBuffer.allocate(2).putShort((short) xvrms).array()[0],
                ByteBuffer.allocate(2).putShort((short) xvrms).array()[1],
                ByteBuffer.allocate(2).putShort((short) yvrms).array()[0],
                ByteBuffer.allocate(2).putShort((short) yvrms).array()[1],
                ByteBuffer.allocate(2).putShort((short) zvrms).array()[0],
                ByteBuffer.allocate(2).putShort((short) zvrms).array()[1],
                ByteBuffer.allocate(2).putShort((short) 0xFFFF).array()[0],
                ByteBuffer.allocate(2).putShort((short) 0xFFFF).array()[1],
                ByteBuffer.allocate(2).putShort((short) 0xFFFF).array()[0],
                ByteBuffer.allocate(2).putShort((short) 0xFFFF).array()[1],
                ByteBuffer.allocate(2).putShort((short) 0xFFFF).array()[0],
                ByteBuffer.allocate(2).putShort((short) 0xFFFF).array()[1],
                ByteBuffer.allocate(2).putShort((short) temperature).array()[0],
                ByteBuffer.allocate(2).putShort((short) temperature).array()[1],
        };
    }
}
