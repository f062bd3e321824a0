/*
 * Accumulates trend notifications from a device and decodes them into TrendRecord objects, so
 * parseBytes must receive the incoming chunks before insertTrends runs. Each record is laid out as
 * a big-endian four-byte timestamp, then a big-endian unsigned 16-bit temperature, then six
 * two-byte fields for rms and curtosis on X, Y and Z, which are passed through
 * ParserHelper.temperature. Every decoded record is stamped with the device name from the most
 * recent parseBytes call.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import android.content.Context;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Collects trend notifications in a byte buffer; insertTrends later splits the whole buffer into
 * 18-byte records held in trendlistrecord.
 */
public class TrendParser implements CharacteristicParser {
    static String TAG = "bluetoothLeService";
    private Context mycontext;
    private ArrayList<TrendRecord> trendlistrecord;
    private long laststamp;
    private ByteArrayOutputStream thebuffer;
    private String mydevice;
    private DBHelper myhelper;

    /**
     * Reads the first four bytes as a little-endian int, so {0x01, 0x00, 0x00, 0x00} gives 1.
     * Extra bytes are ignored, and fewer than four throw BufferUnderflowException.
     */
    public static int byteArrayToLeInt(byte[] b) {

        final ByteBuffer bb = ByteBuffer.wrap(b);

        bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();

    }

    @Override
    public void parseBytes(byte[] startbyte, String devicename) {
        this.mydevice = devicename;
        // Chunks are appended in arrival order and nothing in this class clears the buffer, so
        // each insertTrends call re-reads all data received so far.
        thebuffer.write(startbyte, 0, startbyte.length);
        Log.w(TAG, "tHE LENGTH IS " + thebuffer.size());

    }

    /**
     * Leaves the buffer, list and helper null, so parseBytes and insertTrends need an instance
     * made with the Context constructor.
     */
    public TrendParser() {
    }

    public TrendParser(Context mContext) {
        this.mycontext = mContext;
        thebuffer = new ByteArrayOutputStream();
        trendlistrecord = new ArrayList<TrendRecord>();
        myhelper = DBHelper.getInstance();
    }

    /**
     * The buffer length must be a whole number of records: a trailing partial record either reads
     * zero padding from copyOfRange or throws once an index or range start passes the end. The
     * list is never cleared, so a second call appends the earlier records again.
     */
    public void insertTrends() {
        byte[] thebytes = thebuffer.toByteArray();
        int mytimestam = -1;
        int i = 0;
        // each trend record is 18 bytes long
        while (i < thebytes.length) {
            TrendRecord mytrendrecord = new TrendRecord();
            byte[] temp = Arrays.copyOfRange(thebytes, i, i + 4);
            // ByteBuffer defaults to big-endian, unlike byteArrayToLeInt, so bytes 00 00 01 00
            // give 256 here.
            mytimestam = ByteBuffer.wrap(temp).getInt();
            ParserHelper.bytetoInt(thebytes, i, i + 4);
            // A timestamp with its top bit set reads as negative, and the whole record is skipped.
            // For example, FF FF FF FF (-1) drops that record while the loop still advances by 18.
            if (mytimestam > -1) {
                // Both bytes are masked, so the temperature is unsigned: 0x01 0x2C gives 300 and
                // 0xFF 0xF6 gives 65526, not -10.
                int temperature = (((thebytes[i + 4] & 0xFF) << 8) | (thebytes[i + 5] & 0xFF));
                mytrendrecord.setTemperature(temperature);
                mytrendrecord.setDevicename(mydevice);
                mytrendrecord.setTimestamp(mytimestam);
                Log.w(TAG, "The temperature id is " + String.valueOf(temperature));
                Log.w(TAG, "The xrms id is " + String.valueOf(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 6, i + 8))));
                mytrendrecord.setXrms(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 6, i + 8)));
                Log.w(TAG, "The yrms id is " + String.valueOf(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 8, i + 10))));
                mytrendrecord.setYrms(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 8, i + 10)));
                Log.w(TAG, "The Zrms id is " + String.valueOf(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 10, i + 12))));
                mytrendrecord.setZrms(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 10, i + 12)));
                Log.w(TAG, "The xcurtosisid is " + String.valueOf(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 12, i + 14))));
                mytrendrecord.setXcurtosis(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 12, i + 14)));
                Log.w(TAG, "The ycurtosis id is " + String.valueOf(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 14, i + 16))));
                mytrendrecord.setYcurtosis(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 14, i + 16)));
                Log.w(TAG, "The Zcurtosisid is " + String.valueOf(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 16, i + 18))));
                mytrendrecord.setZcurtosis(ParserHelper.temperature(Arrays.copyOfRange(thebytes, i + 16, i + 18)));
                trendlistrecord.add(mytrendrecord);
            }
            i = i + 18;
        }
    }
}
