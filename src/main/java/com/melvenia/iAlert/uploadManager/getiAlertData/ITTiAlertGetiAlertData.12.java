package com.melvenia.iAlert.uploadManager.getiAlertData;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import java.util.HashMap;

/**
 * Response and data types for the iAlert upload manager's get-data calls:
 * the baseline FFT response, the account hierarchy response, the JWKS key
 * response, the user info response, and the shared base response type.
 */
public class ITTiAlertGetiAlertData {

    /**
     * The data map is untyped, so callers must cast whatever they read from it.
     */
    public static class GetBaselineFFTsResponse extends APIResponse {
        public HashMap data;

        public GetBaselineFFTsResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        public static class BaselineFFT {
            String assetID;
            public String baselineid;

            String devicename;


            String fftRecordAssetID;
            public int fftTypeId;
            String sensorID;
            public long baselineFftKey;
            public iAlertFFTRecord.FFTType fftType;
            public long fftRecordTs;
            public HashMap sensor;

            public BaselineFFT(){
            }

            /**
             * Only these four fields are set here. The derived fields stay at their defaults until
             * setOtherProperties runs.
             */
            public BaselineFFT(long baselineFftKey, iAlertFFTRecord.FFTType fftType, long fftRecordTs, HashMap sensor){
                this.baselineFftKey = baselineFftKey;
                this.fftType = fftType;
                this.fftRecordTs = fftRecordTs;
                this.sensor = sensor;

            }

            /**
             * Call this only after fftType is set, since getId() is called on it without a null
             * check. That rules out objects built with the no-argument constructor or after
             * clear(). Example: baselineFftKey 42 gives baselineid "42".
             */
            public void setOtherProperties(){
                this.baselineid = String.valueOf(this.baselineFftKey);
                this.fftTypeId = this.fftType.getId();

                // With no sensor map, devicename, sensorID and assetID keep their earlier values.
                // The casts throw ClassCastException if a value is not a String. A missing key
                // leaves the field null.
                if(this.sensor != null){
                    this.devicename = (String) this.sensor.get("macAddress");
                    this.sensorID = (String) this.sensor.get("sensorId");
                    this.assetID = (String) this.sensor.get("assetId");
                }

            }
            public String getBaselineid() {
                return baselineid;
            }

            public int getFftTypeId() {
                return fftTypeId;
            }

            public long getFftRecordTs() {
                return fftRecordTs;
            }

            public String getDevicename() {
                return devicename;
            }

            public String getSensorID() {
                return sensorID;
            }

            public String getAssetID() {
                return assetID;
            }

            public String getFftRecordAssetID() {
                return fftRecordAssetID;
            }

            public void setFftRecordAssetID(String fftRecordAssetID) {
                this.fftRecordAssetID = fftRecordAssetID;
            }

            /**
             * This empties the sensor map in place. The constructor stores the caller's map, so
             * the caller sees it emptied too. The reference itself is kept.
             */
            public void clear(){
                this.baselineFftKey = 0;
                this.fftType = null;
                this.fftRecordTs = 0;
                if(this.sensor!=null) {
                    this.sensor.clear();
                }
                this.baselineid = null;
                this.fftTypeId = 0;
                this.devicename = null;
                this.sensorID = null;
                this.assetID = null;
                // fftRecordAssetID is filled only by its setter, never from the sensor map, so
                // clearing is the only reset.
                this.fftRecordAssetID = null;
            }

        }
    }

    public static class GetAccountHierarchyResponse extends APIResponse {
        public Data data;

        public GetAccountHierarchyResponse(String status, String reason, String message, Data data) {
            super(status, reason, message);
            this.data = data;
        }

        public static class Data{
            public String name;
            public Hierarchy hierarchy;

            public Data(String name, Hierarchy hierarchy){
                this.name = name;
                this.hierarchy =hierarchy;
            }
        }
    }

    public static class JwksResponse extends APIResponse{
        public JwksResponse.Keys[] keys;

        /**
         * This uses the no-argument base constructor, so status, reason and message stay null.
         */
        public JwksResponse(JwksResponse.Keys[] keys) {
            super();
            this.keys = keys;
        }

        public static class Keys{
            public String alg;
            public String e;
            public String kid;
            public String kty;
            public String n;
            public String use;

            public Keys(String alg, String e, String kid, String kty, String n, String use){
                this.alg = alg;
                this.e = e;
                this.kid = kid;
                this.kty = kty;
                this.n = n;
                this.use = use;
            }
        }
    }

    public static class GetUserInfoResponse extends APIResponse{
        public Data data;

        public GetUserInfoResponse(String status, String reason, String message, Data data){
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Unlike the other Data types this is an inner class, so creating one needs an enclosing
         * GetUserInfoResponse instance.
         */
        public class Data{
            public MainActivity.Accounts[] accounts;
            public String emailAlternative;
            public String firstName;
            public String lastName;
            public String title;
            public String phone;
            public String phoneAlternative;
            public String companyName;
            public HashMap<String, Boolean> subscriptions;
            public String registeredIPAddress;
            public String lastLoginIPAddress;
            public String imageName;
            public String failedLoginAttempts;
            public HashMap<String, String> preferences;
            public String accountID;
            public String status;
            public String created;
            public String modified;

            /**
             * The accounts field is not set by this constructor and stays null unless assigned
             * directly.
             */
            public Data(String emailAlternative, String firstName, String lastName, String title, String phone, String phoneAlternative, String companyName, HashMap subscriptions, String registeredIPAddress, String lastLoginIPAddress, String imageName, String failedLoginAttempts, HashMap preferences, String accountID, String status, String created, String modified) {
                this.emailAlternative = emailAlternative;
                this.firstName = firstName;
                this.lastName = lastName;
                this.title = title;
                this.phone = phone;
                this.phoneAlternative = phoneAlternative;
                this.companyName = companyName;
                this.subscriptions = subscriptions;
                this.registeredIPAddress = registeredIPAddress;
                this.lastLoginIPAddress = lastLoginIPAddress;
                this.imageName = imageName;
                this.failedLoginAttempts = failedLoginAttempts;
                this.preferences = preferences;
                this.accountID = accountID;
                this.status = status;
                this.created = created;
                this.modified = modified;
            }
        }
    }

    public static class APIResponse{
        public String status;
        public String reason;
        public String message;

        /**
         * All three fields stay null when this constructor is used.
         */
        public APIResponse(){};

        public APIResponse(String status, String reason, String message){
            this.status = status;
            this.reason = reason;
            this.message = message;
        }
    }
}
