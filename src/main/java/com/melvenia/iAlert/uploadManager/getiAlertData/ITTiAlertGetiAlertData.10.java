package com.melvenia.iAlert.uploadManager.getiAlertData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import java.util.ArrayList;
import java.util.HashMap;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

// Request interfaces and response holder classes for the iAlert asset, sensor, hierarchy and image endpoints.
public class ITTiAlertGetiAlertData{

    /**
     * Every response carries status, reason and message from APIResponse. data is null when the
     * server omits it.
     */
    public static class GetAssetResponse extends APIResponse {
        public GetAssetResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }
        /**
         * Raw map values are parsed as generic JSON. Numbers come back as Double, so an id sent as
         * 5 reads as 5.0, and nested objects come back as maps.
         */
        public HashMap data;
    }

    public static class GetAssetPairResponse extends APIResponse {
        public GetAssetPairResponse(String status, String reason, String message, ArrayList<HashMap> data) {
            super(status, reason, message);
            this.data = data;
        }
        public ArrayList<HashMap> data;
    }

    /**
     * A private nested interface can only be handed to Retrofit.create from code inside this
     * class.
     */
    private interface GetAssetPair {
        /**
         * Relative URL with no leading slash, so it resolves under the base URL's path. The base
         * URL must end in '/' or Retrofit refuses it.
         */
        @GET("api/v1/account/assets/pair/{assetID}")
        Call<ITTiAlertGetiAlertData.GetAssetPairResponse> getAssetPair(@Path("assetID") String assetID,
                                                                       @Header("Authorization") String authorization,
                                                                       @Header("accountid") String accountid,
                                                                       @Header("locale")  String locale,
                                                                       @Header("appversion") String appVersion,
                                                                       @Header("platform") String platform,
                                                                       @Header("platformversion") String platformVersion
        );
    }


    private interface GetAsset {

        /**
         * The placeholder is matched by the annotation value "deviceName", not by the Java
         * parameter name. Renaming one side without the other makes Retrofit reject the method.
         */
        @GET("api/v1/account/assets/bysensor/{deviceName}")
        Call<ITTiAlertGetiAlertData.GetAssetResponse> getAsset(@Path("deviceName") String assetNum,
                                                               @Header("Authorization") String authorization,
                                                               @Header("accountid") String accountid,
                                                               @Header("locale")  String locale,
                                                               @Header("appversion") String appVersion,
                                                               @Header("platform") String platform,
                                                               @Header("platformversion") String platformVersion
        );
    }


    private interface UpdateAccountHierarchy {

        /**
         * accountID goes into the path and accountid into a header. These are two separate
         * arguments, so the caller must pass the account id twice.
         */
        @PUT("api/v1/account/hierarchy/{accountID}")
        Call<ITTiAlertGetiAlertData.UpdateAccountHierarchyResponse> updateAccountHierarchy(@Path("accountID") String accountID,
                                                                                           @Header("Authorization") String authorization,
                                                                                           @Header("accountid") String accountid,
                                                                                           @Header("locale")  String locale,
                                                                                           @Header("appversion") String appVersion,
                                                                                           @Header("platform") String platform,
                                                                                           @Header("platformversion") String platformVersion,
                                                                                           @Body ITTiAlertGetiAlertData.UpdateAccountHierarchyResponse.UpdateAccountHierarchyBody body
        );

    }
    private interface UploadAssetImage {

        @POST("api/v1/account/{accountID}/assets/{assetID}/image")
        @Multipart
        Call<ResponseBody> uploadAssetImage(@Path("accountID") String accountID,
                                            @Path("assetID") String assetID,
                                            @Header("Authorization") String authorization,
                                            @Header("accountid") String accountid,
                                            @Header("locale")  String locale,
                                            @Header("appversion") String appVersion,
                                            @Header("platform") String platform,
                                            @Header("platformversion") String platformVersion,
                                            @Part("file") RequestBody file,
                                            @Part MultipartBody.Part body);

        Call<ResponseBody> uploadAssetImage1(@Path("accountID") String accountID,
                                             @Path("assetID") String assetID,
                                             @Header("Authorization") String authorization,
                                             @Header("accountid") String accountid,
                                             @Header("locale")  String locale,
                                             @Part("file") RequestBody file);

        Call<ResponseBody> uploadAssetImage2(@Path("accountID") String accountID,
                                             @Path("assetID") String assetID,
                                             @Header("Authorization") String authorization,
                                             @Header("accountid") String accountid,
                                             @Header("locale")  String locale,
                                             @Part("file") MultipartBody.Part filePart);
    }

    /**
     * data is a plain String, so only a JSON string or a number fits it. An object there makes the
     * parse fail.
     */
    public static class UpdateAccountHierarchyResponse extends APIResponse {
        public UpdateAccountHierarchyResponse(String status, String reason, String message, String data){
            super(status, reason, message);
            this.data = data;
        }

        public String data;

        /**
         * Serialised as {"hierarchy": ...}. The field name is the key the PUT sends.
         */
        public static class UpdateAccountHierarchyBody{
            public UpdateAccountHierarchyBody(Hierarchy hierarchy){
                this.hierarchy = hierarchy;
            }

            public Hierarchy hierarchy;
        }
    }



    public static class UpdateAssetResponse1 extends APIResponse{
        public UpdateAssetResponse1(String status, String reason, String message, JsonElement data){
            super(status, reason, message);
            this.data = data;
        }

        /**
         * JsonElement accepts an object, an array or a primitive, so callers must check its kind
         * before reading it.
         */
        public JsonElement data;
    }

    private interface DownloadAssetImage {

        @GET("api/v1/account/{accountID}/assets/{assetID}/image")
        Call<ResponseBody> downloadAssetImage(@Path("accountID") String accountID,
                                              @Path("assetID") String assetID,
                                              @Header("Authorization") String authorization,
                                              @Header("accountid") String accountid,
                                              @Header("locale")  String locale,
                                              @Header("appversion") String appVersion,
                                              @Header("platform") String platform,
                                              @Header("platformversion") String platformVersion
        );
    }

    /**
     * Public, unlike the other request interfaces, so code outside this class can create it.
     */
    public interface SensorDetails {
        @GET("api/v1/account/{accountID}/sensors/list?filter=all")    // Expects response from the server with a list of all the registered sensors.
        Call<ITTiAlertGetiAlertData.ListRegisteredSensorsResponse> getAllSensors(@Path("accountID") String accountID,
                                                                                 @Header("Authorization") String authorization,
                                                                                 @Header("accountid") String accountid,
                                                                                 @Header("locale")  String locale,
                                                                                 @Header("appversion") String appVersion,
                                                                                 @Header("platform") String platform,
                                                                                 @Header("platformversion") String platformVersion
        );

        /**
         * Path values are percent-encoded, so a value containing '/' or '?' stays a single segment
         * instead of changing the route. A null path value makes Retrofit throw.
         */
        @GET("api/v1/account/{accountID}/sensors/bymacaddress/{macAddress}") // Expects the details of the sensor with the given MAC address.
        Call<ITTiAlertGetiAlertData.ListSensorDetails> getSensorByID(@Path("accountID") String accountID,
                                                                     @Path("macAddress") String macID,
                                                                     @Header("Authorization") String authorization,
                                                                     @Header("accountid") String accountid,
                                                                     @Header("locale")  String locale,
                                                                     @Header("appversion") String appVersion,
                                                                     @Header("platform") String platform,
                                                                     @Header("platformversion") String platformVersion

        );
    }


    public static class ListSensorDetails extends APIResponse{
        public ListSensorDetails(String status, String reason, String message, Sensor data){
            super(status, reason, message);
            this.data = data;
        }


        public Sensor data;

        public static class Sensor{
            /**
             * ownershipClaimed and ownershipClaimedByThisAccount are Boolean, so they can be null
             * when the key is absent. professionalAccount is a primitive and falls back to false.
             */
            public Sensor(String id, int activation, Boolean ownershipClaimed, Boolean ownershipClaimedByThisAccount, boolean professionalAccount, String assetID, String mountingType){
                this.id = id;
                this.activation = activation;
                this.ownershipClaimed = ownershipClaimed;
                this.ownershipClaimedByThisAccount = ownershipClaimedByThisAccount;
                this.professionalAccount = professionalAccount;
                this.assetID = assetID;
                this.mountingType = mountingType;
            }

            public String id;
            public int activation;
            public Boolean ownershipClaimed;
            public Boolean ownershipClaimedByThisAccount;
            public boolean professionalAccount;
            public String assetID;
            public String mountingType;
        }
    }

    public static class ListRegisteredSensorsResponse extends APIResponse{
        public ListRegisteredSensorsResponse(String status, String reason, String message, ArrayList<Data> data){
            super(status, reason, message);
            this.data = data;
        }
        /**
         * Null, not an empty list, when the response has no data key. Callers must check before
         * iterating.
         */
        public ArrayList<Data> data;
        public static class Data{
            public Data(String id, String accountID, String assetID, int activation, int hardwareSoftwareRevision, double latitude, double longitude, boolean locked, String macAddress, boolean ownershipClaimed, int position, int sensitivity, String created, String mountingType, String tag, int type, boolean defaultThresholds, boolean watching){
                this.id = id;
                this.accountID = accountID;
                this.assetID = assetID;
                this.activation = activation;
                this.hardwareSoftwareRevision = hardwareSoftwareRevision;
                this.latitude = latitude;
                this.longitude = longitude;
                this.locked = locked;
                this.macAddress = macAddress;
                this.ownershipClaimed = ownershipClaimed;
                this.position = position;
                this.sensitivity = sensitivity;
                this.tag = tag;
                this.type = type;
                this.defaultThresholds = defaultThresholds;
                this.watching = watching;
                this.created = created;
                this.mountingType = mountingType;

            }

            public String id;
            public String accountID;
            public String assetID;
            public int activation;
            public int hardwareSoftwareRevision;
            public double latitude;
            public double longitude;
            public boolean locked;
            public String macAddress;
            public boolean ownershipClaimed;
            public int position;
            public int sensitivity;
            public String tag;
            public int type;
            public boolean defaultThresholds;
            public boolean watching;
            public String created;
            public String mountingType;
        }
    }


    private interface GetSensor {
        /**
         * No account segment in this path. The account is conveyed only by the accountid header.
         */
        @GET("api/v1/account/sensors/{sensorID}")
        Call<ITTiAlertGetiAlertData.GetSensorResponse> getSensorBySensorID(@Path("sensorID") String sensorID,
                                                                           @Header("Authorization") String authorization,
                                                                           @Header("accountid") String accountid,
                                                                           @Header("locale")  String locale,
                                                                           @Header("appversion") String appVersion,
                                                                           @Header("platform") String platform,
                                                                           @Header("platformversion") String platformVersion
        );

    }

    public static class GetSensorResponse extends APIResponse{
        public GetSensorResponse(String status, String reason, String message, Data data){
            super(status, reason, message);
            this.data = data;
        }

        public Data data;

        public static class Data{

            /**
             * Gson does not run a constructor that takes arguments. On parsing, any key missing
             * from the JSON leaves an int or boolean at 0 or false, which looks the same as a real
             * 0 or false.
             */
            public Data(String id, String accountID, String assetID, int activation, HashMap sensorBattery, int hardwareSoftwareRevision, HashMap sensorLocation, boolean locked, String macAddress, boolean ownershipClaimed, HashMap sensorOrientation, int position, int alarmWakeUpRateInSeconds, int acquisitionRateInSeconds, double runMinInG, int priority, int sensitivity, String tag, boolean defaultThresholds, HashMap sensorThreshold, int type, boolean watching, String created, String mountingType){
                this.id = id;
                this.accountID = accountID;
                this.assetID = assetID;
                this.activation = activation;
                this.sensorBattery = sensorBattery;
                this.hardwareSoftwareRevision = hardwareSoftwareRevision;
                this.sensorLocation = sensorLocation;
                this.locked = locked;
                this.macAddress = macAddress;
                this.ownershipClaimed = ownershipClaimed;
                this.sensorOrientation = sensorOrientation;
                this.position = position;
                this.alarmWakeUpRateInSeconds = alarmWakeUpRateInSeconds;
                this.acquisitionRateInSeconds = acquisitionRateInSeconds;
                this.runMinInG = runMinInG;
                this.priority = priority;
                this.sensitivity = sensitivity;
                this.tag = tag;
                this.defaultThresholds = defaultThresholds;
                this.sensorThreshold = sensorThreshold;
                this.type = type;
                this.watching = watching;
                this.created = created;
                this.mountingType = mountingType;
            }


            public String id;
            public String accountID;
            public String assetID;
            public int activation;
            public HashMap sensorBattery;
            public int hardwareSoftwareRevision;
            public HashMap sensorLocation;
            public boolean locked;
            public String macAddress;
            public boolean ownershipClaimed;
            public HashMap sensorOrientation;
            public int position;
            public int alarmWakeUpRateInSeconds;
            public int acquisitionRateInSeconds;
            public int priority;
            public int sensitivity;
            public String tag;
            public boolean defaultThresholds;
            public HashMap sensorThreshold;
            public int type;
            public boolean watching;
            public String created;
            public String mountingType;

            /**
             * None of these fields is set by the constructor. They are filled only when the
             * response is parsed, so a sensor built with the constructor has them null, or 0 for
             * the long band limits.
             */
            public Double band1ThresholdInIps;
            public Double band2ThresholdInG;
            public Double runningThreshold;
            public Double runMinInG;
            public long startBand1;
            public long stopBand1;
            public long startBand2;
            public long stopBand2;
            public Boolean highResolutionRunSpeed;
            public HashMap deviceStatus;
            public HashMap m4Status;
        }
    }

    /**
     * data is a plain String. A JSON object in that position fails parsing.
     */
    public static class UploadAssetImageResponse extends APIResponse {
        public UploadAssetImageResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        public String data;
    }


    private interface GetSensorHardwareStatus {
        /**
         * Neither the path nor its prefix names an account. The account travels only in the
         * accountid header.
         */
        @GET("api/v1/sensors/{sensorID}/hardwareStatus")
        Call<ITTiAlertGetiAlertData.GetSensorHardwareStatusResponse> getSensorHardwareStatus(@Path("sensorID") String sensorID,
                                                                                             @Header("Authorization") String authorization,
                                                                                             @Header("accountid") String accountid,
                                                                                             @Header("locale")  String locale,
                                                                                             @Header("appversion") String appVersion,
                                                                                             @Header("platform") String platform,
                                                                                             @Header("platformversion") String platformVersion
        );

    }

    public static class GetSensorHardwareStatusResponse extends APIResponse{
        public GetSensorHardwareStatusResponse(String status, String reason, String message, JsonObject data){
            super(status, reason, message);
            this.data = data;
        }

        /**
         * data must be a JSON object here. An array or string in that position fails parsing,
         * whereas the JsonElement fields elsewhere accept any JSON shape.
         */
        public JsonObject data;
    }

    private interface ReplaceSensor {
        /**
         * Both the path MAC and the body MAC are supplied by the caller. Nothing here ties them
         * together.
         */
        @POST("api/v1/account/{accountID}/sensors/replace/{macAddress}")
        Call<ReplaceSensorResponse> replaceSensor(@Path("accountID") String accountID,
                                                  @Path("macAddress") String macID,
                                                  @Header("Authorization") String authorization,
                                                  @Header("accountid") String accountid,
                                                  @Header("locale")  String locale,
                                                  @Header("appversion") String appVersion,
                                                  @Header("platform") String platform,
                                                  @Header("platformversion") String platformVersion,
                                                  @Body ReplaceSensorResponse.ReplaceSensorBody addSensor
        );
    }

    public static class ReplaceSensorResponse extends APIResponse{

        public ReplaceSensorResponse(String status, String reason, String message, HashMap data){
            super(status, reason, message);
            this.data = data;
        }

        public HashMap data;

        /**
         * Serialised as {"macAddress": "..."}. This is separate from the macAddress path value,
         * and both are sent with the request.
         */
        public static class ReplaceSensorBody{
            public ReplaceSensorBody(String macAddress){
                this.macAddress = macAddress;
            }

            public String macAddress;
        }
    }

    public static class DeleteAssetResponse extends APIResponse {
        public DeleteAssetResponse(String status, String reason, String message, JsonElement data) {
            super(status, reason, message);
            this.data = data;
        }

        public JsonElement data;
    }


    public static class ChangeAccountResponse extends APIResponse {
        public ChangeAccountResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        public String data;
    }

    public static class GetMobileVersionResponse extends APIResponse {
        public GetMobileVersionResponse(String status, String reason, String message, Mobile data) {
            super(status, reason, message);
            this.data = data;
        }

        public Mobile data;

        /**
         * Versions and builds are strings. Compare them part by part as numbers, since as plain
         * text "1.10" sorts before "1.9".
         */
        public static class Mobile {
            public Mobile(String platform, String currentVersion, String currentBuild, String minimumSupportedVersion, String minimumSupportedBuild){
                this.platform = platform;
                this.currentVersion = currentVersion;
                this.currentBuild = currentBuild;
                this.minimumSupportedVersion = minimumSupportedVersion;
                this.minimumSupportedBuild = minimumSupportedBuild;
            }

            public String platform;
            public String currentVersion;
            public String currentBuild;
            public String minimumSupportedVersion;
            public String minimumSupportedBuild;
        }
    }

    public static class GetTorishimaAssetResponse extends APIResponse {
        public GetTorishimaAssetResponse(String status, String reason, String message, CreateAssetResponse.CreateAssetBody data) {
            super(status, reason, message);
            this.data = data;
        }

        public CreateAssetResponse.CreateAssetBody data;
    }

    public static class GetAssetEPrismResponse extends APIResponse {
        public GetAssetEPrismResponse(String status, String reason, String message, ArrayList data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Raw list. Elements are generic JSON values: maps, strings, or Doubles for numbers.
         */
        public ArrayList data;
    }

    public static class GetAssetSerialNumbersResponse extends APIResponse {
        public GetAssetSerialNumbersResponse(String status, String reason, String message, ArrayList<String> data) {
            super(status, reason, message);
            this.data = data;
        }

        public ArrayList<String> data;
    }

    public static class GetAssetDecisionTreeResponse extends APIResponse {
        public GetAssetDecisionTreeResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }
        public HashMap data;
    }

    public static class GetAssetDropDownValuesResponse extends APIResponse {
        public GetAssetDropDownValuesResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Entries here are maps, not DropDown instances. A caller must build DropDown from each
         * map, and an id of 3 arrives as 3.0.
         */
        public HashMap data;

        public static class  DropDown{
            public DropDown(String name, boolean retired, int id){
                this.name = name;
                this.retired = retired;
                this.id = id;
            }

            public String name;
            public boolean retired;
            public int id;
        }
    }

    public static class GetAccountRegisteredSensorsResponse extends APIResponse {
        public GetAccountRegisteredSensorsResponse(String status, String reason, String message, ArrayList<Sensor> data) {
            super(status, reason, message);
            this.data = data;
        }
        public ArrayList<Sensor> data;

        public static class Sensor{
            /**
             * type is a String here but an int in the other sensor classes. A JSON number still
             * parses into this String, but a non-numeric string sent to an int type field fails
             * the whole parse.
             */
            public Sensor(String id, String accountID, String assetID, String assetName, String assetNum, int plant, int area, int zone, String lastCommunication, boolean locked, String macAddress, String tag, String type, boolean watching, boolean active, HashMap<String, Object> sensorMeasurement){
                this.id = id;
                this.accountID = accountID;
                this.assetID = assetID;
                this.assetName = assetName;
                this.assetNum = assetNum;
                this.plant = plant;
                this.area = area;
                this.zone = zone;
                this.lastCommunication = lastCommunication;
                this.locked = locked;
                this.macAddress = macAddress;
                this.tag = tag;
                this.type = type;
                this.watching = watching;
                this.active = active;
                this.sensorMeasurement = sensorMeasurement;
            }
            public String id;
            public String accountID;
            public String assetID;
            public String assetName;
            public String assetNum;
            public int plant;
            public int area;
            public int zone;
            public String lastCommunication;
            public boolean locked;
            public String macAddress;
            public String tag;
            public String type;
            public boolean watching;
            public boolean active;
            /**
             * Measurement values are generic JSON too. Numbers here arrive as Double.
             */
            public HashMap<String, Object> sensorMeasurement;
        }
    }

    public static class CreateAssetResponse1 extends APIResponse {
        public CreateAssetResponse1(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }

        public JsonObject data;
    }

    /**
     * Public field names are the JSON keys, here and in every subclass. Renaming a field silently
     * stops it being filled, or changes what a request body sends.
     */
    public static class APIResponse {
        public APIResponse(String status, String reason, String message) {
            this.status = status;
            this.reason = reason;
            this.message = message;
        }
        public String status;
        public String reason;
        public String message;
        /**
         * Leaves status, reason and message null. Subclasses have no such constructor and rely on
         * the parser to fill fields.
         */
        public APIResponse() {};
    }

}
