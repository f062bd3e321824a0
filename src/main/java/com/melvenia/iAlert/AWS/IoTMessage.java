/*
 * Builds one upload message from a sensor reading, a TWF/FFT record pair or an advertising packet,
 * and serializes it into a flat byte array of tagged fields. Each static factory fills the private
 * fields through the setters and calls getAppVersion only to set the version. tobyteArray then
 * reads those fields, plus the stored user ID, the OS string and the current Wi-Fi IP address. It
 * calls appendField once per field, and each field is written as a 4-byte code, a 4-byte length
 * and the raw bytes, all big-endian.
 */
package com.melvenia.iAlert.AWS;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.userdetails.KeyStoreController;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class IoTMessage {
    private long timestamp;
    private long rtstamp;
    private byte[] data;
    private int runtime;
    private String version;
    private String sensorID;
    private long sensorType;
    private long hwswRev;
    /**
     * Computed once when the class loads, so every message carries the same OS string.
     */
    private static String androidOS = "Android OS " + Build.VERSION.RELEASE;

    public static final String TOPIC_FFT_ALARM = "ialert/fft_alarm/";
    public static final String TOPIC_TWF = "ialert/twf/";

    /**
     * Ordinals are the codes written by tobyteArray, so reordering or inserting constants changes
     * what is sent: Runtime is 0, UserID 4, IPAddress 9, and ParsedData (8) is never written.
     */
    private enum FieldCode{
        ITTIoTFieldRuntime,
        ITTIoTFieldRuntimeTimestamp,
        ITTIoTFieldTimestamp,
        ITTIoTFieldMessage,
        ITTIoTFieldUserID,
        ITTIoTFieldSensorID,
        ITTIoTFieldAppVersion,
        ITTIoTFieldOperatingSystem,
        ITTIoTFieldParsedData,
        ITTIoTFieldIPAddress,
        ITTIoTFieldHWSWRev,
        ITTIoTFieldSensorType,
    }

    private IoTMessage(){

    }

    /**
     * The topic argument is stored as the sensor ID, and callers pass the device ID here. Both
     * timestamps are set to the current wall-clock time.
     */
    public static IoTMessage iotMessage(byte[] data, String topic, long hwswRev, long sensorType, int runtime, long ts){
        IoTMessage toret = new IoTMessage();
        toret.setTimestamp(System.currentTimeMillis());
        toret.setData(data);
        toret.setRuntime(runtime);
        toret.setSensorID(topic);

        toret.getAppVersion();
        toret.setRtstamp(System.currentTimeMillis());

        toret.setHwswRev(hwswRev);
        toret.setSensorType(sensorType);

        return toret;
    }

    public static IoTMessage iotFftMessage(FFTRecord fftRec, TWFRecord twfRec, String topic, long hwswRev, long sensorType, String tp){


        IoTMessage toret = new IoTMessage();

        // tp is compared by string content with this class's topic constants; any other value
        // takes the combined branch.
        if(tp.equals(TOPIC_FFT_ALARM)){
            //If only fft alarm
            toret.setData(fftRec.getFftBytes());
            toret.setRuntime(fftRec.getRuntime());
        }else if(tp.equals(TOPIC_TWF)){
            //If only twf
            toret.setData(twfRec.getTwfBytes());
            toret.setRuntime(twfRec.getRuntime());
        }else{
            //For both fft and twf

            //First remove the prefix of fft
            fftRec.setFftBytes(Arrays.copyOfRange(fftRec.getFftBytes(), 4,24580));

            //Concatenate twf and fft bytes
            byte[] retbytes = new byte[fftRec.getFftBytes().length + twfRec.getTwfBytes().length];
            // The combined payload is the TWF bytes followed by the trimmed FFT bytes. setFftBytes
            // above changes the caller's FFTRecord. copyOfRange keeps indices 4 to 24579 (24576
            // bytes), zero-pads a shorter source and throws if the source has fewer than 4 bytes.
            System.arraycopy(twfRec.getTwfBytes(), 0, retbytes, 0, twfRec.getTwfBytes().length);
            System.arraycopy(fftRec.getFftBytes(), 0, retbytes, twfRec.getTwfBytes().length, fftRec.getFftBytes().length);

            toret.setData(retbytes);
            toret.setRuntime(fftRec.getRuntime());

        }

        toret.setRtstamp(System.currentTimeMillis());

        toret.setSensorID(topic);

        toret.setTimestamp(System.currentTimeMillis());
        toret.getAppVersion();
        toret.setHwswRev(hwswRev);
        toret.setSensorType(sensorType);

        return toret;
    }

    /**
     * Advertising messages keep runtime at 0 and never set rtstamp, so it serializes as 0.
     */
    public static IoTMessage advMessage(LEPacket pkt){
        IoTMessage toret = new IoTMessage();

        toret.setTimestamp(System.currentTimeMillis());
        toret.setSensorID(pkt.getiAlertID());
        toret.setData(pkt.getAdvertisingPacketData());
        toret.getAppVersion();
        toret.setRuntime(0);

        toret.setHwswRev(pkt.getHardwareSoftwareRevision());
        toret.setSensorType(pkt.getDeviceType());

        return toret;
    }

    /**
     * Fields are appended in a fixed order and each value must be non-null: the stored userid,
     * sensorID and version (version stays null if the package lookup failed). For runtime 5 the
     * first field is 00 00 00 00, 00 00 00 04, 00 00 00 05, which is 12 bytes.
     */
    public byte[] tobyteArray(){
        byte[] bytes = new byte[0];

        bytes = appendField(bytes, FieldCode.ITTIoTFieldRuntime.ordinal(), ByteBuffer.allocate(4).putInt(runtime).array());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldRuntimeTimestamp.ordinal(), ByteBuffer.allocate(8).putLong(rtstamp).array());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldTimestamp.ordinal(), ByteBuffer.allocate(8).putLong(timestamp).array());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldMessage.ordinal(), data);
        String userid = KeyStoreController.getKeyStore().getString("userid",null);
        bytes = appendField(bytes, FieldCode.ITTIoTFieldUserID.ordinal(), userid.getBytes());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldSensorID.ordinal(), sensorID.getBytes());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldAppVersion.ordinal(), version.getBytes());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldOperatingSystem.ordinal(), androidOS.getBytes());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldIPAddress.ordinal(), getIPAddress().getBytes());

        // hwswRev and sensorType are narrowed to int, keeping only their low 32 bits.
        bytes = appendField(bytes, FieldCode.ITTIoTFieldHWSWRev.ordinal(), ByteBuffer.allocate(4).putInt((int) hwswRev).array());
        bytes = appendField(bytes, FieldCode.ITTIoTFieldSensorType.ordinal(), ByteBuffer.allocate(4).putInt((int) sensorType).array());
        return bytes;
    }

    /**
     * Copies the whole accumulated array into a new one that is 8 + data.length bytes longer, so
     * earlier fields are copied again for every later field. Appending 3 bytes to a 12-byte array
     * yields 23 bytes: the code at 12..15, the length at 16..19 and the data at 20..22.
     */
    private byte[] appendField(byte[] srcToapp, int code, byte[] data){
        byte[] outb = new byte[srcToapp.length + data.length + 8];//8 bytes for the code and length header

        byte[] codeb = ByteBuffer.allocate(4).putInt(code).array();
        byte[] lengthb = ByteBuffer.allocate(4).putInt(data.length).array();
        System.arraycopy(srcToapp, 0, outb, 0, srcToapp.length);
        System.arraycopy(codeb, 0, outb, srcToapp.length, codeb.length);
        System.arraycopy(lengthb, 0, outb, srcToapp.length + 4, lengthb.length);
        System.arraycopy(data, 0, outb, srcToapp.length + 8, data.length);
        return outb;
    }

    private long generateTSfromRT(long rt){
        return timestamp;
    }

    public void setRuntime(int r){
        runtime = r;
    }

    public int getRuntime(){
        return runtime;
    }

    public void setRtstamp(long ts){rtstamp= ts;}

    public long getRtstamp(){
        return rtstamp;
    }

    public void setTimestamp(long ts){
        timestamp = ts;
    }

    public void setData(byte[] d){
        data = d;
    }

    public byte[] getData(){
        return data;
    }

    public void setSensorID(String s){ sensorID = s;}

    public String getSensorID(){
        return  sensorID;
    }

    public long getTimestamp(){return timestamp;}

    /**
     * Reads the current Wi-Fi IPv4 address as an int and formats it as a dotted string. It needs
     * App.context to be set.
     */
    private String getIPAddress(){
        WifiManager wm = (WifiManager) App.context.getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Sets version to versionName, a dot and versionCode, so 1.4 and 12 give 1.4.12. On
     * NameNotFoundException the stack trace is printed and version keeps its previous value.
     */
    private String getAppVersion(){
        PackageInfo pInfo = null;
        try {
            pInfo = App.context.getPackageManager().getPackageInfo(App.context.getPackageName(), 0);
            version = pInfo.versionName+"."+pInfo.versionCode;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return version;
    }

    public void setHwswRev(long rev){
        hwswRev = rev;
    }

    public void setSensorType(long t){
        sensorType = t;
    }
}
