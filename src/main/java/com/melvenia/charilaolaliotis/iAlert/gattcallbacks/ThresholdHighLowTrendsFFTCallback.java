/*
 * Downloads threshold, open-space, trend, alarm-trend and FFT/TWF data from one sensor over BLE in
 * a fixed chain of steps. After service discovery, the counters read leads to reads of threshold
 * high, threshold low and open space, each result parsed into the shared result object. Once every
 * tracked read has completed, three bulk transfers run one after another: trends, then alarm
 * trends, then FFT/TWF. Each transfer starts with a delayed command write, collects notification
 * packets until an empty one arrives, and then starts the next step. The last step disconnects and
 * passes the filled result to dataCompletionHandler.
 */
package com.melvenia.charilaolaliotis.iAlert.gattcallbacks;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdHighRecord;
import com.melvenia.charilaolaliotis.iAlert.charparser.ThresholdLowRecord;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.record.FFTRecord;
import com.melvenia.charilaolaliotis.iAlert.record.Record;
import com.melvenia.charilaolaliotis.iAlert.record.TWFRecord;
import com.melvenia.charilaolaliotis.iAlert.record.TrendRecord;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.routes.RouteDeviceProgressUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance carries a single download: the buffers, remaining list and result object are
 * per-instance and never cleared here.
 */
public class ThresholdHighLowTrendsFFTCallback extends GattCallback {

	
	
	/**
	 * Characteristic UUIDs inside the sensor service, matched against incoming reads and
	 * notifications to route each callback to its step.
	 */
	private static final UUID THRESHOLD_LOW = UUID
			.fromString("8c3bff10-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
	private static final UUID THRESHOLD_HIGH = UUID
			.fromString("8c3bff11-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
	private static final UUID TRENDS = UUID
			.fromString("8c3bff21-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
	private static final UUID ALARM_TRENDS = UUID
			.fromString("8c3bff24-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
	private static final UUID VRMS = UUID
			.fromString("8c3bff25-d143-40b5-85d2-86dda1e2cb28".toUpperCase());
	private static final UUID OPENSPACE = UUID
			.fromString("8c3bff17-d143-40b5-85d2-86dda1e2cb28".toUpperCase());

	/**
	 * Resolved once in onServicesDiscovered and reused by every later read, write and notification
	 * toggle.
	 */
	private BluetoothGattCharacteristic countersCharacteristic;
	private BluetoothGattCharacteristic thresHighCharacteristic;
	private BluetoothGattCharacteristic thresLowCharacteristic;
	private BluetoothGattCharacteristic trendsCharacteristic;
	private BluetoothGattCharacteristic alarmTrendsCharacteristic;
	private BluetoothGattCharacteristic vrmsCharacteristic;
	private BluetoothGattCharacteristic openSpaceCharacteristic;

	/**
	 * Device name from discovery, stamped onto both threshold records when they are built.
	 */
	private String iAlertName;

	
	/**
	 * Shared accumulator filled step by step by the read and notification handlers and handed over
	 * whole in disconnect.
	 */
	public class ThresholdHighLowTrendsFFTCallbackResult
	{
		private SensorOpenSpace openSpace;	
		private ThresholdHighRecord thresholdHigh;
		private ThresholdLowRecord thresholdLow;
		private ArrayList<TrendRecord> trends;
		private ArrayList<TrendRecord> alarmTrends;
		/**
		 * Set only from onCharacteristicRead of the counters characteristic, so it has no setter.
		 */
		private int runtime;
		/**
		 * Replaced by a fresh map in handleFFTTWFBulkData, holding "FFT" and/or "TWF" entries; the
		 * map stays empty when the FFT block is rejected.
		 */
		private HashMap<String,Record> returnVal = new HashMap<String,Record>();
		/**
		 * Raw bulk bytes kept next to the parsed trend lists.
		 */
		private byte[] trendsBytes;
		private byte[] alTrendsBytes;
		
		public SensorOpenSpace getOpenSpace() {
			return openSpace;
		}
		public void setOpenSpace(SensorOpenSpace openSpace) {
			this.openSpace = openSpace;
		}		
		public ThresholdHighRecord getThresholdHigh() {
			return thresholdHigh;
		}
		public void setThresholdHigh(ThresholdHighRecord thresholdHigh) {
			this.thresholdHigh = thresholdHigh;
		}
		public ThresholdLowRecord getThresholdLow() {
			return thresholdLow;
		}
		public void setThresholdLow(ThresholdLowRecord thresholdLow) {
			this.thresholdLow = thresholdLow;
		}
		public ArrayList<TrendRecord> getTrends() {
			return trends;
		}
		public void setTrends(ArrayList<TrendRecord> trends) {
			this.trends = trends;
		}
		public ArrayList<TrendRecord> getAlarmTrends() {
			return alarmTrends;
		}
		public void setAlarmTrends(ArrayList<TrendRecord> alarmTrends) {
			this.alarmTrends = alarmTrends;
		}
		public byte[] getTrendBytes() {
			return trendsBytes;
		}
		public byte[] getAlTrendsBytes() {
			return alTrendsBytes;
		}
		public void setTrendsBytes(byte[] trendsBytes) {
			this.trendsBytes = trendsBytes;
		}
		public void setAlTrendsBytes(byte[] alTrendsBytes) {
			this.alTrendsBytes = alTrendsBytes;
		}
		public int getRuntime() {
			return runtime;
		}
		public HashMap<String, Record> getReturnVal() {
			return returnVal;
		}
		public void setReturnVal(HashMap<String, Record> returnVal) {
			this.returnVal = returnVal;
		}
		
		
	};	
	
	private ThresholdHighLowTrendsFFTCallbackResult result = new ThresholdHighLowTrendsFFTCallbackResult();
	/**
	 * Reads still pending before the trends transfer may start; entries are dropped as each read
	 * completes.
	 */
	private ArrayList<BluetoothGattCharacteristic> remainingCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

	public ThresholdHighLowTrendsFFTCallback(BluetoothGattStatusUpdate statusUpdate, BulkGattCallback.BulkGattProgressUpdate progressUpdate, LEPacket packet) {
		super(statusUpdate);
		mProgressListener = progressUpdate;
		this.packet = packet;
	}

	/**
	 * Each buffer grows for the life of the instance; their combined size drives the progress
	 * figures.
	 */
	private ByteArrayOutputStream mTrendsBuffer = new ByteArrayOutputStream();
	private ByteArrayOutputStream mAlarmTrendsBuffer = new ByteArrayOutputStream();
	private ByteArrayOutputStream mBulkFFTTWFDataBuffer = new ByteArrayOutputStream();

	protected LEPacket packet;
	protected BulkGattCallback.BulkGattProgressUpdate mProgressListener;

	/**
	 * Reports received bytes as a share of getBulkDataSize. For example, 38402 bytes received with
	 * an empty alarm buffer gives 38402 / 76804 = 50 percent, and 500 on the per-mille smooth
	 * scale.
	 */
	protected void notifyProgressListener() {
		if (mProgressListener != null && this.getBulkDataSize() != null) {
			mProgressListener
					.onProgressUpdate((int) ((mTrendsBuffer.size()
							+ mAlarmTrendsBuffer.size() + mBulkFFTTWFDataBuffer
								.size()) * 1. / this.getBulkDataSize() * 100));
			// Only route listeners get the finer per-mille value, computed with the same ratio
			// times 1000.
			if (mProgressListener instanceof RouteDeviceProgressUpdate) {
				((RouteDeviceProgressUpdate) mProgressListener)
						.onSmoothProgressUpdate((int) ((mTrendsBuffer.size()
								+ mAlarmTrendsBuffer.size() + mBulkFFTTWFDataBuffer
									.size()) * 1. / this.getBulkDataSize() * 1000));
			}
		}
	}

	/**
	 * Overriding super class methods
	 */

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		// The read chain is counters, threshold high, threshold low, then open space; each branch
		// starts the next read, because GATT handles one request at a time.
		if (characteristic.getUuid().equals(COUNTERS_UUID)) {
			// Takes bytes 8 to 20, but getInt uses only the first four of them, read big-endian,
			// as the runtime.
			this.mIAlertRuntime = ByteBuffer.wrap(Arrays.copyOfRange(characteristic.getValue(), 8, 21)).getInt();
			result.runtime = this.mIAlertRuntime;
			mGatt.readCharacteristic(thresHighCharacteristic);
		} else if (characteristic.getUuid().equals(THRESHOLD_HIGH)) {
			handleThresholdHigh(characteristic.getValue());
			mGatt.readCharacteristic(thresLowCharacteristic);
		} else if (characteristic.getUuid().equals(THRESHOLD_LOW)) {
			handleThresholdLow(characteristic.getValue());
			mGatt.readCharacteristic(openSpaceCharacteristic);
		}
		else if(characteristic.getUuid().equals(OPENSPACE))
		{
			handleOpenSpaceCharacteristic(characteristic.getValue());
		}

		// Removal goes by equality, so a characteristic that is not in the list leaves it
		// unchanged. The trends transfer starts only after all four tracked reads have returned.
		remainingCharacteristics.remove(characteristic);
		if(remainingCharacteristics.size() == 0)
			handleCharacteristic(trendsCharacteristic);

	}

	@Override
	public UUID getCharacteristicUUID() {
		return COUNTERS_UUID;
	}

	@Override
	public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
		super.onServicesDiscovered(gatt, status);

		// Looks up the service through mGatt rather than the gatt parameter, so it depends on the
		// superclass having set mGatt.
		BluetoothGattService iAlertService = mGatt
				.getService(IALERT_SERVICE_UUID);
		iAlertName = mGatt.getDevice().getName();
		countersCharacteristic = iAlertService.getCharacteristic(COUNTERS_UUID);
		openSpaceCharacteristic = iAlertService.getCharacteristic(OPENSPACE);
		thresHighCharacteristic = iAlertService
				.getCharacteristic(THRESHOLD_HIGH);
		thresLowCharacteristic = iAlertService
				.getCharacteristic(THRESHOLD_LOW);

		vrmsCharacteristic = iAlertService
				.getCharacteristic(VRMS);
		trendsCharacteristic = iAlertService
				.getCharacteristic(TRENDS);
		alarmTrendsCharacteristic = iAlertService
				.getCharacteristic(ALARM_TRENDS);

		// Only these four reads gate the start of the bulk transfers; the bulk characteristics are
		// not tracked here.
		remainingCharacteristics.add(countersCharacteristic);
		remainingCharacteristics.add(thresHighCharacteristic);
		remainingCharacteristics.add(thresLowCharacteristic);
		remainingCharacteristics.add(openSpaceCharacteristic);

	}

	@Override
	public void handleCharacteristic(final BluetoothGattCharacteristic characteristic)
	{
		// The write is delayed by 100 ms on a new Timer thread, so the callback that triggered it
		// returns first.
		new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
            			mStatus = ConnectionStatus.Sending;
            			mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DEVICE_SENDING_COMMAND");
            			final byte[] value = intToByteArray(getCommand(characteristic));
        				// Notifications are switched on before the command is written, so packets
        				// sent in reply can be delivered.
        				mGatt.setCharacteristicNotification(characteristic, true);
        				characteristic.setValue(value);
        				mGatt.writeCharacteristic(characteristic);
                    }
                }, 
                100 
        );
	}
	
	/**
	 * Maps the bulk characteristic to its start command: "1" for trends and "249" for FFT/TWF.
	 */
	public String getCommand(BluetoothGattCharacteristic characteristic)
	{
		if(characteristic.getUuid().equals(TRENDS))
		{
			Log.w(TAG, "Starting Trends");
			return "1";
		}
		else if(characteristic.getUuid().equals(VRMS))
		{
			Log.w(TAG, "Starting FFT/TWF");
			return "249";
		}
		// Any other characteristic gets an empty command string.
		return "";
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);

		// Each bulk stream follows the same pattern: non-empty packets are appended to a buffer,
		// and a zero-length packet marks the end of the transmission.
		if(characteristic.getUuid().equals(TRENDS)) {
			if (characteristic.getValue().length > 0) {
				notifyProgressListener();
				mStatus = ConnectionStatus.Receiving;
				mTrendsBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
				Log.w(TAG,
						"Bulk Trends Data: "
								+ bytesToHex(characteristic.getValue()));
			} else {
				Log.w(TAG,
						"Bulk Trends Data: Did finish transmission "
								+ bytesToHex(characteristic.getValue()));
				// Notifications are turned off before parsing, so no late packet can be added to
				// the finished buffer.
				mGatt.setCharacteristicNotification(characteristic, false);
				handleTrendsBulkData(mTrendsBuffer.toByteArray());
			}
		}
		else if(characteristic.getUuid().equals(ALARM_TRENDS)) {
			// Alarm trends are handled in a separate method, which finishes by starting the
			// FFT/TWF request.
			handleAlarmTrends(characteristic.getValue());
		}
		else if(characteristic.getUuid().equals(VRMS)) {
			if (characteristic.getValue().length > 0) {
				notifyProgressListener();
				mStatus = ConnectionStatus.Receiving;
				mBulkFFTTWFDataBuffer.write(characteristic.getValue(), 0, characteristic.getValue().length);
				Log.w(TAG,
						"Bulk FFT/TWF Data: "
								+ bytesToHex(characteristic.getValue()));
			} else {
				Log.w(TAG,
						"Bulk FFT/TWF Data: Did finish transmission "
								+ bytesToHex(characteristic.getValue()));
				mGatt.setCharacteristicNotification(characteristic, false);
				handleFFTTWFBulkData(mBulkFFTTWFDataBuffer.toByteArray());
			}
		}
	}



	/**
	 * The fixed 76804 bytes plus 10 percent of the alarm data received so far is the progress
	 * denominator; the estimate therefore grows while alarm trends arrive.
	 */
	public Integer getBulkDataSize()
	{
		return (int) (mAlarmTrendsBuffer.size() * 1.1) + 76804;
		
	}

	/**
	 * Parses trends against the runtime read earlier, so the counters read has to complete first.
	 */
	public void handleTrendsBulkData(final byte[] data) {
		ArrayList<TrendRecord> trendArray = TrendsCallback.parseTrends(data, mIAlertRuntime);
		result.trends = trendArray;
		result.trendsBytes = data;
		startAlarmTrends();
	}

	private void startAlarmTrends()
	{
		Log.w(TAG, "Starting Alarm Trends");
		// Writes the start command "1" to alarm trends after the same 100 ms delay used in
		// handleCharacteristic.
		new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                		final byte[] value = intToByteArray("1");
        				alarmTrendsCharacteristic.setValue(value);
        				mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, true);

        				mGatt.writeCharacteristic(alarmTrendsCharacteristic);
                    }
                }, 
                100 
        );		
	}
	
	private void handleAlarmTrends(byte[] value) {

		if (value.length > 0) {
			notifyProgressListener();
			mStatus = ConnectionStatus.Receiving;
			mAlarmTrendsBuffer.write(value, 0, value.length);
			Log.w(TAG, "Bulk Alarm Trends Data:" + bytesToHex(value));
		} 
		else {
			Log.w(TAG,
					"Bulk Alarm Trends Data: Did finish transmission"
							+ bytesToHex(value));
			mGatt.setCharacteristicNotification(alarmTrendsCharacteristic, false);

			// Parses the finished alarm buffer with the same trend parser and runtime as the
			// regular trends.
			ArrayList<TrendRecord> trendArray = TrendsCallback.parseTrends(mAlarmTrendsBuffer.toByteArray(), mIAlertRuntime);
	
			result.alarmTrends = trendArray;
			result.alTrendsBytes = mAlarmTrendsBuffer.toByteArray();
			
			// Alarm trends completing is the only place the FFT/TWF request is started.
			handleCharacteristic(vrmsCharacteristic);
			
		}

	}

	/**
	 * Splits the FFT/TWF stream. TWF is bytes 0 to 24579. FFT is the first 4 bytes followed by
	 * bytes 24580 to 49155, so both records start with the same 4-byte header.
	 */
	private void handleFFTTWFBulkData(byte[] data)
	{
		byte[] tempTWF = Arrays.copyOfRange(data, 0, 4);
		byte[] twf = Arrays.copyOfRange(data, 0, 24580);
		byte[] fft = concat(tempTWF, Arrays.copyOfRange(data, 24580, 24580 + 24576));
		
		HashMap<String, Record> returnVal = new HashMap<String, Record>();		
		// Both records share one upload time. Each record is stored only if its own timestamp
		// check passes, and nothing is stored if the FFT block is invalid.
		if(FFTRecord.isRecordValid(fft)) {
			Date uploadDate = new Date();
			TWFRecord twfRec = new TWFRecord(twf, this.mIAlertRuntime, uploadDate);
			FFTRecord fftRec = new FFTRecord(fft, this.mIAlertRuntime, uploadDate);
			if(fftRec.isTimestampValid())
				returnVal.put("FFT", fftRec);
			if(twfRec.isTimestampValid())
				returnVal.put("TWF", twfRec);
		}
		result.returnVal = returnVal;
		// Finishes the chain; the result is delivered from disconnect.
		disconnect();
	}
	
	
	/**
	 * Returns a new array holding all of a followed by all of b.
	 */
	public byte[] concat(byte[] a, byte[] b) {
		 int aLen = a.length;
		 int bLen = b.length;
		 byte[] c= new byte[aLen+bLen];
		 System.arraycopy(a, 0, c, 0, aLen);
		 System.arraycopy(b, 0, c, aLen, bLen);
		 return c;
		}	
	
	/*
	 * Disconnect and hand the collected result to dataCompletionHandler
	 */
	private void disconnect() {
			
		mGatt.disconnect();
		setmStatus(ConnectionStatus.Disconnected);
		mStatusDelegate.onStatusChanged("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");

		// Runs after the status update, so the handler sees a disconnected status along with the
		// complete result.
		dataCompletionHandler(result);
	}

	/**
	 * Threshold records take the raw bytes and are tagged with the device name and packet passed
	 * to the constructor.
	 */
	private void handleThresholdHigh(byte[] data) {
		result.thresholdHigh = new ThresholdHighRecord(data);
		result.thresholdHigh.setDeviceName(iAlertName);
		result.thresholdHigh.setPacket(packet);
	};

	private void handleThresholdLow(byte[] data) {
		result.thresholdLow = new ThresholdLowRecord(data);
		result.thresholdLow.setDeviceName(iAlertName);
		result.thresholdLow.setPacket(packet);;
	};
	
	/**
	 * If deserializing fails, an empty open-space object that holds only the raw bytes is stored
	 * instead, so the result never lacks an open-space entry after this read.
	 */
	private void handleOpenSpaceCharacteristic(byte[] data) {
		SensorOpenSpace openSpace = new SensorOpenSpace();
		try
		{
			SensorOpenSpace deserialized = openSpace.deSerializeData(data);
			deserialized.setOpenSpaceBytes(data);
			result.setOpenSpace(deserialized);
		} catch(Exception e){
			e.printStackTrace();
			openSpace.setOpenSpaceBytes(data);
			result.setOpenSpace(openSpace);
		}
		
	}

	/**
	 * Left empty: this class delivers its data through dataCompletionHandler instead.
	 */
	@Override
	public void completionHandler(Object o) {		
	}
	
	/**
	 * Empty hook for subclasses to receive the finished result after disconnect.
	 */
	protected void dataCompletionHandler(ThresholdHighLowTrendsFFTCallbackResult result) {		
	}

	
};
