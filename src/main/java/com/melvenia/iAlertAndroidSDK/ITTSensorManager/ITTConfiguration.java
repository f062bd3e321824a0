package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

/**
 * The purpose of the ITTConfiguration class is to provide some general settings.
 * This class provide either default values for both development (dev) and
 * production (prod) environments. This is a POJO and does not require
 * access beyond package-private methods.
 */
class ITTConfiguration {

    /**
     * Instances come only from initWithDefaultConfiguration, and there are no setters.
     */
    private ITTConfiguration() {
        //Configuration can only be instantiated through package-private static method.
    }

    /**
     * The static method will instantiate the ITTConfiguration. This is a default configuration
     * and cannot be modified.
     */
    static ITTConfiguration initWithDefaultConfiguration(ITTSensorManager.ITTIoTDataEnvironment environment) {

        ITTConfiguration ittConfiguration = new ITTConfiguration();

        // Matched by ordinal. Any other environment leaves every string null and showDebugMessages
        // false; a null environment throws NullPointerException.
        if (environment.ordinal() == ITTSensorManager.ITTIoTDataEnvironment.ITTProd.ordinal()) {

            ittConfiguration.apiVersion = ITT_SETTINGS_PROD.apiVersion;
            ittConfiguration.baseURL = ITT_SETTINGS_PROD.baseURL;
            ittConfiguration.iotEndPointURL = ITT_SETTINGS_PROD.iotEndPointURL;
            ittConfiguration.FulliotEndPointURL = ITT_SETTINGS_PROD.FulliotEndPointURL;
            ittConfiguration.poolID = ITT_SETTINGS_PROD.poolID;
            // Debug messages are off in both environments.
            ittConfiguration.showDebugMessages = false;

        } else if (environment.ordinal() == ITTSensorManager.ITTIoTDataEnvironment.ITTDev.ordinal()) {

            ittConfiguration.apiVersion = ITT_SETTINGS_DEV.apiVersion;
            ittConfiguration.baseURL = ITT_SETTINGS_DEV.baseURL;
            ittConfiguration.iotEndPointURL = ITT_SETTINGS_DEV.iotEndPointURL;
            ittConfiguration.FulliotEndPointURL = ITT_SETTINGS_DEV.FulliotEndPointURL;
            ittConfiguration.poolID = ITT_SETTINGS_DEV.poolID;
            ittConfiguration.showDebugMessages = false;
        }

        return ittConfiguration;
    }

    String getApiVersion() {
        return apiVersion;
    }

    String getBaseURL() {
        return baseURL;
    }

    String getIotEndPointURL() {
        return iotEndPointURL;
    }

    String getFulliotEndPointURL() {
        return FulliotEndPointURL;
    }

    String getPoolID() {
        return poolID;
    }

    boolean isShowDebugMessages() {
        return showDebugMessages;
    }

    /**
     * Set only by the factory, so values never change after creation.
     */
    private String apiVersion;
    private String baseURL;
    private String iotEndPointURL;
    private String FulliotEndPointURL;
    private String poolID;
    private boolean showDebugMessages;

    /**
     * Per-environment constants, copied field by field. A new field must be added to both classes
     * and to both branches.
     */
    private static class ITT_SETTINGS_PROD {
        static final String apiVersion = "1.0";
        static final String baseURL = "https://www.sensor-vendor.example";
        static final String iotEndPointURL = "YOUR_PROD_IOT_ENDPOINT-ats.iot.us-east-1.amazonaws.com";
        static final String FulliotEndPointURL = "https://YOUR_PROD_IOT_ENDPOINT-ats.iot.us-east-1.amazonaws.com";
        static final String poolID = "us-east-1:YOUR_PROD_IDENTITY_POOL_ID";
    }

    private static class ITT_SETTINGS_DEV {
        static final String apiVersion = "1.0";
        static final String baseURL = "https://dev.sensor-vendor.example";
        static final String iotEndPointURL = "YOUR_DEV_IOT_ENDPOINT-ats.iot.us-east-1.amazonaws.com";
        static final String FulliotEndPointURL = "https://YOUR_DEV_IOT_ENDPOINT-ats.iot.us-east-1.amazonaws.com";
        static final String poolID = "us-east-1:YOUR_DEV_IDENTITY_POOL_ID";
    }
}
