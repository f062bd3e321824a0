/*
 * Queues sensor data for later MQTT upload. Each upload path wraps the data in an IoTMessage,
 * serializes it and stores the bytes with a topic in the local database through
 * DBHelper.addAWSMessage; nothing is published here. Topics are a base topic plus the device's
 * ANDROID_ID, a slash and the sensor's device type. getInstance must run before the instance
 * methods, because it fills the shared static state they use and loads the IoT keystore for the
 * stored certificate ID. Advertising packets are deduplicated per sensor ID against the last
 * packet seen.
 */
package com.melvenia.iAlert.AWS;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.amazonaws.AmazonClientException;
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.iAlertAndroidSDK.ITTSensorManager.Protocols.ITTAWSMqttConnectionStatusDelegate;
import com.melvenia.userdetails.KeyStoreController;

import java.security.KeyStore;
import java.util.HashMap;

public class MqttConnection {

    /**
     * Topic prefixes end in a slash so ANDROID_ID and the device type can be appended. TOPIC_TWF
     * and TOPIC_FFT_ALARM must equal the same-named constants in IoTMessage, which compares them
     * by content.
     */
    public static final String TOPIC_TWF = "ialert/twf/";
    public static final String TOPIC_FFT_SHORT = "ialert/fft_short/";
    public static final String TOPIC_FFT_LONG = "ialert/fft_long/";
    public static final String TOPIC_SYSTEMS_PARAMS = "ialert/system_params/";
    public static final String TOPIC_FFT_ALARM = "ialert/fft_alarm/";
    public static final String TOPIC_RUNNING_THRESHOLD = "ialert/threshold_running/";
    public static final String TOPIC_THRESHHOLD_HIGH = "ialert/threshold_high/";
    public static final String TOPIC_THRESHHOLD_LOW = "ialert/threshold_low/";
    public static final String TOPIC_LOCATION = "ialert/location/";
    public static final String TOPIC_COUNTERS = "ialert/counters/";
    public static final String TOPIC_ADV_PACKET = "ialert/advpacket/";
    public static final String TOPIC_DEVICE_INFO = "ialert/device_information/";
    public static final String TOPIC_BATTERY = "ialert/battery/";
    public static final String TOPIC_TRENDS_HOURLY_ALARM = "ialert/trends_hourly_alarm/";
    public static final String TOPIC_PRESSURE_TRENDS_ALARM = "ialert/pressure_trends_alarm/";
    public static final String TOPIC_TRENDS_HOURLY = "ialert/trends_hourly/";
    public static final String TOPIC_PRESSURE_TRENDS = "ialert/pressure_trends/";
    public static final String TOPIC_TRENDS_WEEKLY = "ialert/trends_weekly/";
    public static final String TOPIC_PRESSURE_THRESHOLDS = "ialert/pressure_thresholds/";
    public static final String TOPIC_PRESSURE_PART_NUMBER = "ialert/pressure_part_number/";
    public static final String TOPIC_PRESSURE_ADV_PACKET = "ialert/pressure_advpacket/";
    public static final String TOPIC_PRESSURE_ACQUISITION_RATE = "ialert/pressure_acquisition_rate/";

    private static String keystorePath;
    private static String keystoreName = "keystore";
    private static String keystorePassword = "password";
    private static KeyStore clientKeyStore = null;
    private static String certId;

    private static DBHelper db;

    private static String androidID;

    private static String clientId;
    private static MqttConnection instance = null;

    /**
     * Last advertising packet seen for each iAlert ID, used by mqttUpload(LEPacket) to skip
     * unchanged packets.
     */
    private static HashMap<String, LEPacket> mPacketMap;

    private MqttConnection(){}

    /**
     * Static state is set up only on the first call, and later calls return the same instance.
     * When no certificate ID is stored, the string "null" is passed to the keystore lookup. A
     * failed lookup leaves clientKeyStore null.
     */
    public static MqttConnection getInstance(){
        if (instance == null){
            instance = new MqttConnection();
            androidID = Settings.Secure.getString(App.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            clientId = Settings.Secure.getString(App.context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            certId = KeyStoreController.getKeyStore().getString("certificateid","null");
            keystorePath = App.context.getFilesDir().getPath();
            try {
                clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certId,
                        keystorePath, keystoreName, keystorePassword);
            }catch(AmazonClientException ex){
                clientKeyStore = null;
            }

            mPacketMap = new HashMap<String, LEPacket>();

            //Initiate the IoTManager
            IoTManager.getInstance();

            db = DBHelper.getInstance();
        }

        return instance;
    }

    public void setMqttConnectionStatusDelegate(ITTAWSMqttConnectionStatusDelegate delegate){
        IoTManager.setMqttConnectionStatusDelegate(delegate);
    }

    /**
     * Reloads clientKeyStore for a new certificate ID from the app's files directory. A lookup
     * failure sets it to null instead of throwing.
     */
    public static void setCertId(String id){
        certId = id;
        keystorePath = App.context.getFilesDir().getPath();
        try {
            clientKeyStore = AWSIotKeystoreHelper.getIotKeystore(certId,
                    keystorePath, keystoreName, keystorePassword);
        }catch(AmazonClientException ex){
            clientKeyStore = null;
        }
    }

    /**
     * ScanScreenHelper must already know the peripheral for id, because its packet supplies the
     * revision and device type. With ANDROID_ID X and device type 3, the topic ialert/twf/ becomes
     * ialert/twf/X/3. Null data stores nothing.
     */
    public void mqttUpload(byte[] data, String topic, String id, int runtime, long timestamp, Context appContext){
        //Get the versions(HW/SW) of the device
        LEPacket pkt = ScanScreenHelper.getPeripheral(id).getPacket();
        int hwswrev = pkt.getHardwareSoftwareRevision();
        int sensType = pkt.getDeviceType();

        final String updatedTopic = topic + androidID + "/" + String.valueOf(sensType);
        if (data == null){
            return;
        }
        IoTMessage msg = IoTMessage.iotMessage(data, id, hwswrev, sensType, runtime, timestamp);
        byte[] bytes = msg.tobyteArray();
        storeAWSMessage(bytes, updatedTopic);
    }

    /**
     * Works like the overload above, but takes the packet directly instead of looking the
     * peripheral up by ID.
     */
    public void mqttUpload(byte[] data, String topic, String id, int runtime, long timestamp, LEPacket pkt){
        //Get the versions(HW/SW) of the device
        int hwswrev = pkt.getHardwareSoftwareRevision();
        int sensType = pkt.getDeviceType();

        final String updatedTopic = topic + androidID + "/" + String.valueOf(sensType);
        if (data == null){
            return;
        }


        IoTMessage msg = IoTMessage.iotMessage(data, id, hwswrev, sensType, runtime, timestamp);

        byte[] bytes = msg.tobyteArray();
        storeAWSMessage(bytes, updatedTopic);
    }

    //Used for the double message upload (TWF/FFT)
    public  void  mqttUpload(FFTRecord fftRec, TWFRecord twfRec, String topic, String id, Activity messageHandler){
        //Get the versions(HW/SW) of the device
        LEPacket pkt = ScanScreenHelper.getPeripheral(id).getPacket();
        int hwswrev = pkt.getHardwareSoftwareRevision();
        int sensType = pkt.getDeviceType();

        final String updatedTopic = topic + androidID + "/" + String.valueOf(sensType);
        // topic is both the base of the stored topic and the selector passed to iotFftMessage.
        // Only ialert/fft_alarm/ and ialert/twf/ send a single record; any other topic sends TWF
        // and FFT combined and trims the caller's FFTRecord.
        IoTMessage msg = IoTMessage.iotFftMessage(fftRec, twfRec, id, hwswrev, sensType, topic);
        byte[] bytes = msg.tobyteArray();
        storeAWSMessage(bytes, updatedTopic);
    }


    /**
     * Packets with no peripheral type are ignored and do not update the map.
     */
    public void mqttUpload(LEPacket pkt){
        ITTPeripheral.SensorType period_type = pkt.getPeripheralType();
        if(period_type == null)
            return;

        int sensType = pkt.getDeviceType();

        String TOPIC;
        LEPacket previousPacket = mPacketMap.get(pkt.getiAlertID());

        // The map is overwritten on every call, so each packet is compared with the most recent
        // one for its ID, and LEPacket.equals decides what counts as a change.
        Boolean isNewPacket = previousPacket == null || !(previousPacket.equals(pkt));
        mPacketMap.put(pkt.getiAlertID(), pkt);
        if (isNewPacket) {
            //adv packet has changed, so it needs to be stored
            IoTMessage msg = IoTMessage.advMessage(pkt);
            byte[] bytes = msg.tobyteArray();
            // iAlert2 sensors go to the advertising topic; every other non-null type goes to the
            // pressure advertising topic.
            if(period_type.ordinal() == ITTPeripheral.SensorType.iAlert2.ordinal())
                TOPIC = TOPIC_ADV_PACKET;
            else
                TOPIC = TOPIC_PRESSURE_ADV_PACKET;

            storeAWSMessage(bytes, TOPIC + androidID + "/" + String.valueOf(sensType));
        }
    }



    /**
     * db is set by getInstance, so this depends on getInstance having run first.
     */
    private void storeAWSMessage(byte[] bytes, String topic){
        db.addAWSMessage(bytes, topic);
    }

}
