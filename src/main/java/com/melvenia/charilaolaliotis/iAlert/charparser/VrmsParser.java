/*
 * Collects raw VRMS notification bytes for one device in an in-memory buffer. parseBytes only
 * appends the bytes in arrival order and logs the running size. Nothing in this class decodes,
 * drains or clears that buffer, and the record list and DBHelper are created in the constructor
 * alongside it.
 */
package com.melvenia.charilaolaliotis.iAlert.charparser;

import android.content.Context;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class VrmsParser implements CharacteristicParser {
    static String TAG = "VRMSPARSER";
    private Context mycontext;
    private ArrayList<TrendRecord> trendlistrecord;
    private long laststamp;
    private ByteArrayOutputStream thebuffer;
    private String mydevice;
    private DBHelper myhelper;

    /**
     * Performs the same little-endian four-byte read as TrendParser.byteArrayToLeInt, taking the
     * first four bytes least significant first.
     */
    public static int byteArrayToLeInt(byte[] b) {

        final ByteBuffer bb = ByteBuffer.wrap(b);

        bb.order(ByteOrder.LITTLE_ENDIAN);

        return bb.getInt();

    }

    @Override
    public void parseBytes(byte[] bytes, String devicename) {
        thebuffer.write(bytes, 0, bytes.length);
        Log.w(TAG, "tHE LENGTH FOR TREND PARSER IS " + thebuffer.size());

    }

    /**
     * Device name is fixed here; parseBytes ignores its devicename argument.
     */
    public VrmsParser(Context mContext, String devicename) {
        this.mycontext = mContext;
        thebuffer = new ByteArrayOutputStream();
        trendlistrecord = new ArrayList<TrendRecord>();
        this.mydevice = devicename;
        myhelper = DBHelper.getInstance();
    }


}
