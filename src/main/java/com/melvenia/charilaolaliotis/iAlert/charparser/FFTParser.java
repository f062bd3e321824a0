/*
 * Gathers a multi-part value in a growing byte buffer, then decodes it as a big-endian timestamp,
 * three sections of unsigned 16-bit samples and three sections of big-endian floats. Only the
 * Context constructor creates the buffer and helper, so parseBytes and insertfft throw
 * NullPointerException on an instance built without it. insertfft expects at least 49156 buffered
 * bytes and puts only the float lists into its FFTRecord.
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
 * parseBytes collects chunks in arrival order. insertfft then decodes the whole accumulated buffer.
 */
public class FFTParser implements CharacteristicParser {

	static String TAG = "bluetoothLeService";

	private Context mycontext;
	private ByteArrayOutputStream thebuffer;
	private DBHelper myhelper;
	private ArrayList<TrendRecord> fftlistrecord;
	
	
	private ArrayList<Integer> dataxhri;
	private ArrayList<Integer> datayxhr1;
	private ArrayList<Integer> datazhr1;
	private ArrayList<Float> datafxr2;
	private ArrayList<Float> datafyr2;
	private ArrayList<Float> datafzr2;
	
	private long laststamp;

	/**
	 * Reads the first four bytes little-endian, so {1, 0, 0, 0} gives 1; fewer than four bytes
	 * throw BufferUnderflowException.
	 */
	public static int byteArrayToLeInt(byte[] b) {
		final ByteBuffer bb = ByteBuffer.wrap(b);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}

	/**
	 * Reverses in place and returns the same array, so the caller's data changes: {1, 2, 3}
	 * becomes {3, 2, 1}.
	 */
	public static byte[] reverse(byte[] a) {
		if (a == null)
			return a;
		for (int i = a.length - 1, j = 0; i > j; i--, j++) {
			byte temp = a[i];
			a[i] = a[j];
			a[j] = temp;
		}
		return a;
	}

	public static double[] convertFloatsToDoubles(float[] input) {
		if (input == null) {
			return null;
		}
		double[] output = new double[input.length];
		for (int i = 0; i < input.length; i++) {
			output[i] = input[i];
		}
		return output;
	}

	/**
	 * Appends each chunk with no framing, so chunks must arrive in order and belong to one
	 * transfer; an empty array adds nothing.
	 */
	@Override
	public void parseBytes(byte[] value, String mac) {
		
		// write everything to output stream
		thebuffer.write(value, 0, value.length);

		Log.w(TAG, "tHE LENGTH IS " + thebuffer.size());

	}

	public FFTParser() {
	}

	public FFTParser(Context context) {

		this.mycontext = context;
		thebuffer = new ByteArrayOutputStream();
		fftlistrecord = new ArrayList<TrendRecord>();
		myhelper = DBHelper.getInstance();
		
	}

	/**
	 * Shorter buffered data throws ArrayIndexOutOfBoundsException in the sample loops, and the
	 * buffer is then not reset.
	 */
	public  void insertfft(){
		
		// Must run first, since the six lists start null.
		resetlist();
		FFTRecord rec = new FFTRecord();
		myhelper=DBHelper.getInstance();
		
		// The buffer is cleared once the decode completes, so the next call decodes only newer
		// chunks.
		byte[] wholepacket = thebuffer.toByteArray();

		
		
		// Layout: a 4-byte timestamp, then three 8192-byte sections of 16-bit values
		// followed by three 8192-byte sections of 32-bit floats

		int timestampSize = 4;

		int length = 0;
		int xdata_Start = length;
		// The x section also spans the 4-byte timestamp, so the six sections end at 8196, 16388,
		// 24580, 32772, 40964 and 49156.
		int xdata_End = xdata_Start + timestampSize + 2048 * 4;

		int ydata_Start = xdata_End;
		int ydata_End = ydata_Start + 2048 * 4;

		int zdata_Start = ydata_End;
		int zdata_End = zdata_Start + 2048 * 4;

		int xpdata_Start = zdata_End;
		int xpdata_End = xpdata_Start + 2048 * 4;

		int ypdata_Start = xpdata_End;
		int ypdata_End = ypdata_Start + 2048 * 4;

		int zpdata_Start = ypdata_End;
		int zpdata_End = zpdata_Start + 2048 * 4;
		
		int timestampstart=0;
		int timestampend=4;
		
		
		byte[] thetimestamp=Arrays.copyOfRange(wholepacket, timestampstart, timestampend);
		ByteBuffer buffer=ByteBuffer.wrap(thetimestamp);
		// ByteBuffer defaults to big-endian, so bytes 00 00 01 02 give 258.
		int thestamp=buffer.getInt();
		
		
		for(int x=xdata_Start+timestampSize;x<xdata_End;x+=2){
			
			// Both bytes are masked, so each value is unsigned 0 to 65535 (FF 38 gives 65336);
			// each 8192-byte section yields 4096 values.
			int  datax = ((wholepacket[x] & 0x000000FF) << 8)
					| (wholepacket[x + 1] & 0x000000FF);
			
			Log.w("DATAX", "The DataX IS "+datax);
			dataxhri.add(datax);
		}
		
		for(int y=ydata_Start;y<ydata_End;y+=2){
			
			int  datay = ((wholepacket[y] & 0x000000FF) << 8)
					| (wholepacket[y + 1] & 0x000000FF);
			
			datayxhr1.add(datay);
			Log.w(TAG, "The Datay IS "+datay);
		}
		
		for(int z=zdata_Start;z<zdata_End;z+=2){
			
			int  dataz = ((wholepacket[z] & 0x000000FF) << 8)
					| (wholepacket[z + 1] & 0x000000FF);
			
			datazhr1.add(dataz);
			Log.w(TAG, "The Dataz IS "+dataz);
		}
		
		// x and y and z iteration!
		
		for(int xf=xpdata_Start;xf<xpdata_End;xf+=4){
			
			// Each float section yields 2048 values; BIG_ENDIAN matches ByteBuffer's default.
			ByteBuffer bufi=ByteBuffer.wrap(Arrays.copyOfRange(wholepacket, xf, xf+4));
			bufi.order(ByteOrder.BIG_ENDIAN);
			float f=bufi.getFloat();
			
			 datafxr2.add(f);
			Log.w(TAG, "The first float f is "+f);
			
		}
		
		for(int yf=ypdata_Start;yf<ypdata_End;yf+=4){
			
			ByteBuffer bufi=ByteBuffer.wrap(Arrays.copyOfRange(wholepacket, yf, yf+4));
			bufi.order(ByteOrder.BIG_ENDIAN);
			float f=bufi.getFloat();
			
			datafyr2.add(f);
			
			Log.w(TAG, "The second float f is "+f);
		}
		
		for(int zf=zpdata_Start;zf<zpdata_End;zf+=4){
			
			ByteBuffer bufi=ByteBuffer.wrap(Arrays.copyOfRange(wholepacket, zf, zf+4));
			bufi.order(ByteOrder.BIG_ENDIAN);
			float f=bufi.getFloat();
			
			
			datafzr2.add(f);
			Log.w(TAG, "The third float f is "+f);
		}
		
		// Runs only after every read, so a decode that throws leaves the accumulated bytes in
		// place.
		thebuffer.reset();
		
		
		
		
		
		rec.setDatatx(datafxr2);
		rec.setDataty(datafyr2);
		rec.setDatatz(datafzr2);
		
		
		
		Log.w(TAG, "The timestamp id is "+thestamp);

	}
	
	/**
	 * Allocates new lists instead of clearing the old ones, so lists already placed in an
	 * FFTRecord keep their contents.
	 */
	public void resetlist(){
		
		dataxhri = new ArrayList<Integer>();
		datayxhr1 = new ArrayList<Integer>();
		datazhr1 = new ArrayList<Integer>();
		datafxr2 = new ArrayList<Float>();
		datafyr2 = new ArrayList<Float>();
		datafzr2 = new ArrayList<Float>();
		
		
	}


}
