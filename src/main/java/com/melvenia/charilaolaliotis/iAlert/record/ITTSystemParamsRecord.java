package com.melvenia.charilaolaliotis.iAlert.record;

import com.melvenia.charilaolaliotis.iAlert.charparser.ParserHelper;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class that contains the data provided from the System parameters characteristic
 */
public class ITTSystemParamsRecord {
    private byte[] paramsData = null;

    /**
     * Empty constructor
     */
    private ITTSystemParamsRecord(){

    }

    /**
     * Keeps the array by reference. The getters need at least 134 bytes, or copyOfRange throws.
     */
    public static ITTSystemParamsRecord recordWithData(byte[] data){
        ITTSystemParamsRecord readRecord = new ITTSystemParamsRecord();
        readRecord.paramsData = data;
        return readRecord;
    }

    public static ITTSystemParamsRecord recordWithRates(int acquisition, int alarmCheck){
        // 140 bytes, all zero except two big-endian shorts: alarm check at 132-133 and acquisition
        // at 134-135.
        byte[] dataToWrite = new byte[140];
        // Inputs are minutes and become 5-second intervals, so 60 gives 720. The short cast keeps
        // 16 bits, so inputs above 5461 overflow.
        byte[] alarmCheckByteArray = ByteBuffer.allocate(2).putShort((short) (alarmCheck * 12)).array();
        byte[] acquisitionsByteArray = ByteBuffer.allocate(2).putShort((short) (acquisition * 12)).array();

        dataToWrite[132] = alarmCheckByteArray[0];
        dataToWrite[133] = alarmCheckByteArray[1];
        dataToWrite[134] = acquisitionsByteArray[0];
        dataToWrite[135] = acquisitionsByteArray[1];

        ITTSystemParamsRecord writeRecord = new ITTSystemParamsRecord();
        writeRecord.paramsData = dataToWrite;

        return writeRecord;
    }

    public byte[] getParamsData() {
        return paramsData;
    }

    public int getAcquisitionRateInSeconds(){
        // E.g. 720 intervals give 3600 seconds.
        return this.getAcquisitionRateIn5SecondsInterval() * 5;
    }

    public int getAlarmCheckIntervalInSeconds(){
        return this.getAlarmCheckIntervalIn5SecondsInterval() * 5;
    }

    /**
     * Temperature check interval. E.g. 1 is every 5 seconds, 2 is every 10 seconds, 12 is every
     * minute, 720 is every hour, 8640 is every day
     */
    public int getAlarmCheckIntervalIn5SecondsInterval(){
        int alarmCheckByteArray = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(paramsData, 132, 134));
        return alarmCheckByteArray;
    }

    /**
     * Returns the acquisition rate in 5 seconds intervals, stored as an unsigned short in
     * bytes 134-135 of the parameters data.
     * @return the acquisition rate in 5 seconds intervals
     */
    public int getAcquisitionRateIn5SecondsInterval(){
        int acquisitionRateByteArray = ParserHelper.parseUnsignedShort(Arrays.copyOfRange(paramsData, 134, 136));
        return acquisitionRateByteArray;
    }
}
