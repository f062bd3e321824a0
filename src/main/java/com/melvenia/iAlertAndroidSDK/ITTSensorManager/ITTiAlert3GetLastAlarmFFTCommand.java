package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

/**
 * This command is used to get the last alarm FFT stored in the iAlert 3 sensor
 */
public class ITTiAlert3GetLastAlarmFFTCommand extends ITTiAlert3GetAlarmFFTsCommand {

    public ITTiAlert3GetLastAlarmFFTCommand() {
        super();

        // The start timestamp is replaced with the superclass's last-alarm flag value.
        setFromiAlertTimestamp(getLastAlarmFFTTimestampHardcodedFlag());
    }

}
