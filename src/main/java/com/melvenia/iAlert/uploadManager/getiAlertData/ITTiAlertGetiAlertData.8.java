package com.melvenia.iAlert.uploadManager.getiAlertData;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.TransferAssetFragment2;
import com.melvenia.userdetails.KeyStoreController;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ITTiAlertGetiAlertData
{

    /**
     * Gson fills response fields by name, so these field names are the JSON keys. Renaming a field
     * silently leaves it null.
     */
    public static class APIResponse
    {
        public String status;
        public String reason;
        public String message;

        public APIResponse (String status, String reason, String message)
        {
            this.status = status;
            this.reason = reason;
            this.message = message;
        }

        /**
         * Gson uses this no-argument constructor. Subclasses without one are still created by
         * Gson, but without running any constructor.
         */
        public APIResponse ()
        {
        }
    }

    public static class CreateUserBaselineFFTResponse extends APIResponse {
        /**
         * Raw map: Gson builds nested maps and lists here and stores numbers as Double.
         */
        public HashMap data;

        public CreateUserBaselineFFTResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Sent as the POST body for a new baseline FFT; each field name becomes a JSON key.
         */
        public static class CreateUserBaselineBody {
            public HashMap<String, String> fftType;
            /**
             * A long, so large timestamp values fit without overflow.
             */
            public long fftRecordTs;
            public String fftSensorId;

            public CreateUserBaselineBody(HashMap<String, String> fftType, long fftRecordTs, String fftSensorId) {
                this.fftType = fftType;
                this.fftRecordTs = fftRecordTs;
                this.fftSensorId = fftSensorId;
            }
        }
    }

    /**
     * The key set is an array under "keys", and each entry's field names must match the JSON
     * member names.
     */
    public static class JwksResponse extends APIResponse
    {
        public Keys [] keys;

        public JwksResponse (Keys [] keys)
        {
            this.keys = keys;
        }

        public static class Keys
        {
            public String alg;
            public String e;
            public String kid;
            public String kty;
            public String n;
            public String use;

            public Keys (String alg, String e, String kid, String kty, String n, String use)
            {
                this.alg = alg;
                this.e = e;
                this.kid = kid;
                this.kty = kty;
                this.n = n;
                this.use = use;
            }
        }
    }

    public static class UpdateUserInfoResponse extends APIResponse
    {
        public Data data;

        public UpdateUserInfoResponse (String status, String reason, String message, Data data)
        {
            super (status, reason, message);
            this.data = data;
        }

        /**
         * This type is both the response data and the PUT body for updateUser, so whatever is set
         * here is what gets sent. The default Gson omits null fields from the body.
         */
        public static class Data
        {
            public String emailAlternative;
            public String firstName;
            public String lastName;
            public String title;
            public String phone;
            public String phoneAlternative;
            public String companyName;
            /**
             * Values are Boolean, so JSON true and false map directly and each key can be read as
             * on or off.
             */
            public HashMap <String,Boolean> subscriptions;

            public Data (String emailAlternative, String firstName, String lastName, String title, String phone, String phoneAlternative, String companyName, HashMap subscriptions)
            {
                this.emailAlternative = emailAlternative;
                this.firstName = firstName;
                this.lastName = lastName;
                this.title = title;
                this.phone = phone;
                this.phoneAlternative = phoneAlternative;
                this.companyName = companyName;
                this.subscriptions = subscriptions;
            }
        }
    }

    public static class GetAccountHierarchyResponse extends APIResponse {

        public Data data;

        public GetAccountHierarchyResponse(String status, String reason, String message, Data data)
        {
            super (status, reason, message);
            this.data = data;
        }

        public static class Data
        {
            public String name;
            public Hierarchy hierarchy;

            public Data(String name, Hierarchy hierarchy) {
                this.name = name;
                this.hierarchy = hierarchy;
            }
        }
    }

    public static class DeleteBaselineFFTResponse extends APIResponse
    {
        public String data;

        public DeleteBaselineFFTResponse(String status, String reason, String message,String data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    public static class GetAccountDiagnosticsResponse extends APIResponse
    {
        /**
         * Kept as a JsonObject tree, so the caller reads the structure itself.
         */
        public JsonObject data;

        public GetAccountDiagnosticsResponse(String status, String reason, String message, JsonObject data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    public static class RequestDiagnosticsResponse extends APIResponse
    {
        public JsonObject data;

        public RequestDiagnosticsResponse(String status, String reason, String message, JsonObject data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    public static class ValidateDiagnosticsResponse extends APIResponse
    {
        public JsonObject data;

        public ValidateDiagnosticsResponse(String status, String reason, String message, JsonObject data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    /**
     * Same endpoint as GetAccountAssets, but typed as a list of Asset under "data".
     */
    public static class GetAccountAssetsResponse1 extends APIResponse
    {
        public ArrayList <GetAccountAssetsResponse.Asset> data;

        public GetAccountAssetsResponse1 (String status, String reason, String message, ArrayList <GetAccountAssetsResponse.Asset> data)
        {
            super (status, reason, message);
            this.data = data;
        }

    }

    public static class GetAccountAssetTrainsResponse1 extends APIResponse {

        /**
         * Package-private, but Gson fills it anyway because it reads fields directly.
         */
        AssetTrainsResponse data;

        public GetAccountAssetTrainsResponse1(String status, String reason, String message,AssetTrainsResponse data)
        {
            super (status, reason, message);
            this.data = data;
        }

        /**
         * The trains are expected as a list under "content" inside "data".
         */
        public static class AssetTrainsResponse
        {
            public ArrayList<AssetTrain> content;

        }
    }

    /**
     * Serialized as {"payload": ...}; Gson writes the field even though it is not public.
     */
    public static class Payload {
        String payload;

        public Payload(String payload) {
            this.payload = payload;
        }
    }

    private interface GetMobileVersion
    {
        /**
         * Sends no Authorization or accountid header, only locale and version headers.
         */
        @GET("api/v1/mobileclientversion/android")
        Call<ITTiAlertGetiAlertData.GetMobileVersionResponse> getMobileVersion (@Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetAssetDecisionTree
    {
        @GET("api/v2/assetdecisiontree")
        Call<ITTiAlertGetiAlertData.GetAssetDecisionTreeResponse> getAssetDecisionTree (@Header("Authorization") String authorization, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetAssetSerialNumbers
    {
        @GET("api/v1/eprismdata/assets/serialnumber/list/{serial}")
        Call<ITTiAlertGetiAlertData.GetAssetSerialNumbersResponse> getAssetSerialNumbers (@Path("serial") String serial, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetAssetEPrism
    {
        @GET("api/v1/eprismdata/assets/serialno/{serial}")
        Call<ITTiAlertGetiAlertData.GetAssetEPrismResponse> getAssetEPrism (@Path("serial") String serial, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetAssetDropDownValues
    {
        @GET("api/v1/account/assets/dropdowns/{languageCode}")
        Call<ITTiAlertGetiAlertData.GetAssetDropDownValuesResponse> getAssetDropDownValues (@Path("languageCode") String languageCode, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetAccountRegisteredSensors
    {
        /**
         * accountID is the only variable segment; the three -1 segments are fixed in the path.
         */
        @GET("api/v1/account/sensors/byasset/list/{accountID}/-1/-1/-1")
        Call<ITTiAlertGetiAlertData.GetAccountRegisteredSensorsResponse> getAccountRegisteredSensors (@Path("accountID") String accountID, @Header("Authorization") String authorization, @Header("accountid") String accountid,
                @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface DeleteBaselineFFT
    {
        /**
         * The baseline id is an int and is written into the path in decimal.
         */
        @DELETE("api/v2/baseline-ffts/{baselineID}")
        Call<ITTiAlertGetiAlertData.DeleteBaselineFFTResponse> deleteBaselineFFT(@Path("baselineID") int baselineID, @Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                                 @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface CreateBaselineFFT
    {
        @POST("api/v2/baseline-ffts")
        Call<ITTiAlertGetiAlertData.CreateUserBaselineFFTResponse> createBaselineFFT(@Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                                @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Body CreateUserBaselineFFTResponse.CreateUserBaselineBody body);
    }

    private interface GetBaselineFFTs
    {
        /**
         * The account id goes both in the accountid header and in the accountId query parameter.
         * size and excludeSplitFft are sent as query parameters on every call.
         */
        @GET("api/v2/baseline-ffts")
        Call<ITTiAlertGetiAlertData.GetBaselineFFTsResponse> getBaselineFFTs(@Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                            @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Query("accountId") String accountID,
                                                                             @Query("size") int size, @Query("excludeSplitFft") boolean excludeSplitFft);

    }

    private interface RequestDiagnostics
    {
        @POST("api/v2/diagnostics/output/request")
        Call<ITTiAlertGetiAlertData.RequestDiagnosticsResponse> getRequestDiagnostics(@Header("Authorization") String authorization,
                                                                                         @Header("accountid") String accountid,
                                                                                         @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform,
                                                                                         @Header("platformversion") String platformversion,@Body JsonObject body);
    }
    private interface ValidateDiagnostics
    {
        @GET("api/v2/sensors/{sensorID}/validate/diagnostics")
        Call<ITTiAlertGetiAlertData.ValidateDiagnosticsResponse> getValidateDiagnostics(@Header("Authorization") String authorization,
                @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion,
                @Header("platform") String platform,@Header("platformversion") String platformversion, @Path("sensorID") String sensorID);
    }


    private interface GetAccountDiagnostics {
        /**
         * Both methods here share one endpoint and differ only in the minCreatedDatetime query
         * parameter.
         */
        @GET("api/v2/diagnostics/output")
        Call<ITTiAlertGetiAlertData.GetAccountDiagnosticsResponse> getAccountDiagnostics(@Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                                         @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                                         @Header("platform") String platform, @Header("platformversion") String platformversion,
                                                                                         @Query("size") int size, @Query("sort") String sort, @Query("accountId") String accountID);


        // Same query, limited to diagnostics created after minCreatedDatetime
        @GET("api/v2/diagnostics/output")
        Call<ITTiAlertGetiAlertData.GetAccountDiagnosticsResponse> getAccountDiagnosticsWithoutCached (@Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                                                       @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                                                       @Header("platform") String platform, @Header("platformversion") String platformversion,
                                                                                                       @Query("size") int size, @Query("sort") String sort, @Query("accountId") String accountID,
                                                                                                       @Query("minCreatedDatetime") String minCreatedDatetime);
    }
    private interface GetAccountHierarchy
    {
        @GET("api/v1/account/hierarchy/{accountID}")
        Call<ITTiAlertGetiAlertData.GetAccountHierarchyResponse> getAccountHierarchy (@Path("accountID") String accountID, @Header("Authorization") String authorization, @Header("accountid") String accountid,
                @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform,
                @Header("platformversion") String platformversion);
    }

    private interface CreateAsset1
    {
        @POST("api/v1/account/assets/create")
        Call<ITTiAlertGetiAlertData.CreateAssetResponse1> createAsset1 (@Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Query("asbuilt") boolean asbuilt,  @Query("assetid") String assetid, @Body JsonObject body);
    }

    private interface GetAccountAssetTrains
    {
        /**
         * Both methods hit the same endpoint and map the same response into two different shapes.
         */
        @GET("api/v2/asset-trains")
        Call<ITTiAlertGetiAlertData.GetAccountAssetTrainsResponse> getAccountAssetTrains (@Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Query("accountId") String accountID);

        @GET("api/v2/asset-trains")
        Call<ITTiAlertGetiAlertData.GetAccountAssetTrainsResponse1> getAccountAssetTrains1 (@Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Query("accountId") String accountID);
    }

    private interface CreateAssetTrain
    {
        @POST("api/v2/asset-trains")
        Call<ITTiAlertGetiAlertData.CreateAssetTrainResponse> createAssetTrain (@Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Body JsonObject body);
    }

    private interface UpdateAssetTrain
    {
        /**
         * Retrofit binds parameters by their annotation, so the body coming before the path
         * parameter has no effect on the request.
         */
        @PUT("api/v2/asset-trains/{assetTrainId}")
        Call<ITTiAlertGetiAlertData.UpdateAssetTrainResponse> updateAssetTrain (@Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Body JsonObject body,  @Path("assetTrainId") String assetTrainId);
    }

    private interface GetAccountAssets
    {
        @GET("api/v1/account/assets/list/{accountID}/-1/-1/-1")
        Call<ITTiAlertGetiAlertData.GetAccountAssetsResponse> getAccountAssets (@Path("accountID") String accountID, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetAccountAssets1
    {
        /**
         * Same endpoint as GetAccountAssets, converted into GetAccountAssetsResponse1 instead.
         */
        @GET("api/v1/account/assets/list/{accountID}/-1/-1/-1")
        Call<ITTiAlertGetiAlertData.GetAccountAssetsResponse1> getAccountAssets (@Path("accountID") String accountID, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetTorishimaAsset
    {
        /**
         * manufacturer, serialNo and lang are path segments; the 20 between them is fixed.
         */
        @GET("api/v1/account/assets/feature/{manufacturer}/20/{serialNo}/{lang}")
        Call<ITTiAlertGetiAlertData.GetTorishimaAssetResponse> getTorishimaAsset (@Path("manufacturer") String manufacturer, @Path("serialNo") String serialNo, @Path("lang") String lang, @Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                                  @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface UpdateAsset1
    {
        @PUT("api/v1/account/assets/update/{assetID}")
        Call<ITTiAlertGetiAlertData.UpdateAssetResponse1> updateAsset1 (@Path("assetID") String assetID, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Query("asbuilt") boolean asbuilt,  @Body JsonObject properties);
    }

    private interface TransferAsset
    {
        /**
         * Returns a raw ResponseBody, so no Gson conversion happens and the caller must read or
         * close it. The Content-type header is passed in by the caller.
         */
        @POST("api/v1/account/assets/transfer/from/{src_account}/to/{dest_account}")
        Call<ResponseBody> assetTransfer (@Header("Authorization") String authorization, @Header("Content-type") String contentType, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Path("src_account") String src_account, @Path("dest_account") String dest_account, @Body TransferAssetFragment2.TransferAssets properties);
    }

    /**
     * The only public service interface here, so code outside this class can build it with its own
     * Retrofit instance.
     */
    public interface UploadMQTTData
    {
        @POST("api/v1/mobile/publish/{topicID}")
        Call<ResponseBody> uploadMQTTData (@Header("Authorization") String authorization, @Header("Content-type") String contentType, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Path("topicID") String topicID, @Body ITTiAlertGetiAlertData.Payload properties);
    }

    private interface UpdateMobileClientVersion
    {
        /**
         * The reply is not converted, so the caller gets the raw ResponseBody.
         */
        @POST("api/v1/mobileclientversion/info")
        Call<ResponseBody> updateMobileClientVersion (@Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Body JsonObject jsonparam);
    }


    public static void replaceUserSensor (OnUserInfoCompletionHandler completion, String macAddress, ReplaceSensorResponse.ReplaceSensorBody replaceSensorBody)
    {
        String accountID = KeyStoreController.getKeyStore ().getString ("accountID", "");
        if (accountID != null)
        {
            // Each call builds its own OkHttp client and Retrofit instance, with 60-second
            // connect, read and write timeouts, so a stalled server can hold a request for up to a
            // minute per phase before onFailure runs.
            OkHttpClient okHttpClient = new OkHttpClient.Builder ().connectTimeout (60, TimeUnit.SECONDS).readTimeout (60, TimeUnit.SECONDS).writeTimeout (60, TimeUnit.SECONDS).build ();

            // Retrofit requires the base URL to end in "/". The interface paths have no leading
            // slash, so they are appended to it; a leading slash would make them replace any path
            // part of the base URL.
            Retrofit retrofit = new Retrofit.Builder ().baseUrl ("https://service.example/").client (okHttpClient).addConverterFactory (GsonConverterFactory.create ()).build ();
            ReplaceSensor service = retrofit.create (ReplaceSensor.class);
            // getLanguage returns only the language part of the default locale, e.g. "en" for
            // en_US, and that is what goes into the locale header.
            String lang = Locale.getDefault ().getLanguage ();
            // The session id goes into the Authorization header exactly as stored, with null as
            // the default. accountID fills both the path segment and the accountid header, so the
            // two always match.
            Call<ReplaceSensorResponse> call = service.replaceSensor (accountID, macAddress, KeyStoreController.getKeyStore ().getString ("sessionid", null), accountID, lang, getAppVersion(), getPlatform(), getPlatformVersion(), replaceSensorBody);

            // enqueue is asynchronous, so this method returns before any result. Every branch
            // below calls completion exactly once, and on Android Retrofit delivers these
            // callbacks on the main thread.
            call.enqueue (new Callback<ReplaceSensorResponse> ()
            {
                @Override
                public void onResponse (Call<ReplaceSensorResponse> call, Response<ReplaceSensorResponse> response)
                {
                    String errorMsg = null;

                    if (response.isSuccessful ())
                    {
                        // isSuccessful is true only for 2xx codes. The untyped map comes from
                        // Gson, which stores JSON numbers in it as Double.
                        HashMap data = response.body ().data;
                        // A null error argument tells the handler the call succeeded; data is the
                        // raw map from the response body.
                        completion.onResponse (null, data);
                    }
                    else
                    {
                        try
                        {
                            // string() reads and closes the error stream, so the error body can be
                            // read only once.
                            String errBody = response.errorBody ().string ();
                            JSONObject obj = new JSONObject (errBody);
                            // A missing "message" key throws JSONException, and a non-string value
                            // throws ClassCastException; the catch below handles both.
                            errorMsg = (String)obj.get ("message");
                            completion.onResponse (errorMsg, null);
                        }
                        catch (Exception ee)
                        {
                            // Any failure while reading the error body falls back to the localized
                            // generic text, so the handler always gets a non-null message on an
                            // error.
                            errorMsg = App.context.getString (R.string.server_com_error);
                            completion.onResponse (errorMsg, null);
                        }
                    }
                }

                @Override
                public void onFailure (Call<ReplaceSensorResponse> call, Throwable t)
                {
                    // Runs on transport errors, timeouts and response conversion failures, where
                    // there is no HTTP response; it reports the same generic text as an unreadable
                    // error body.
                    String errorMsg = App.context.getString (R.string.server_com_error);
                    completion.onResponse (errorMsg, null);
                }
            });
        }
        else
        {
            // No request is sent on this path, and unlike the other branches this message is a
            // fixed English string rather than a resource.
            completion.onResponse ("accountID not found", null);
        }
    }

    public static boolean isNetworkReachable ()
    {
        // Uses the application context, so callers need no activity.
        ConnectivityManager oCM = (ConnectivityManager)App.context.getSystemService (Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // unreachable.
        NetworkInfo oNI = oCM.getActiveNetworkInfo ();
        if (oNI == null)
        {
            return false;
        }
        // Only CONNECTED counts. CONNECTING, SUSPENDED and the other states return false.
        return oNI.getState () == NetworkInfo.State.CONNECTED;
    }

    private interface Aws
    {
        @GET("api/v1/eprismdata/assets/rpd/{ID}")
        Call <ResponseBody> getRPD(@Path("ID") String assetID, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);

   /**
    * A RequestBody is sent as-is without Gson, so its content and the Content-type header must
    * agree.
    */
   @POST("api/v1/eprismdata/account/routes/report")
        Call<ResponseBody> getRouteReport (@Header("Authorization") String authorization, @Header("Content-type") String contentType, @Body RequestBody jsonBody, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface JWKS
    {
        /**
         * Sends no Authorization or accountid header. The path is relative to the base URL like
         * the others.
         */
        @GET("sensor/portal/jwks.json")
        Call<JwksResponse> getJwks(@Header("Content-type") String contentType, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface GetUserInfo
    {
        @GET("api/v1/users/{email}")
        Call<GetUserInfoResponse> getUser(@Path("email") String email, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface UpdateUserInfo
    {
        /**
         * Uses the same Data type as the response, so the request and the reply share one set of
         * field names.
         */
        @PUT("api/v1/users/{email}")
        Call<UpdateUserInfoResponse> updateUser(@Path("email") String email, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Body UpdateUserInfoResponse.Data userInfo);
    }

    private interface ReplaceSensor
    {
        /**
         * The MAC address is in the path and is also repeated in the body.
         */
        @POST ("api/v1/account/{accountID}/sensors/replace/{macAddress}")
        Call<ReplaceSensorResponse> replaceSensor(@Path("accountID") String accountID, @Path("macAddress") String macAddress, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion, @Body ReplaceSensorResponse.ReplaceSensorBody replaceSensorBody);
    }

    public static class ReplaceSensorResponse extends APIResponse
    {
        public HashMap data;

        public ReplaceSensorResponse (String status, String reason, String message, HashMap data)
        {
            super (status, reason, message);
            this.data =data;
        }

        /**
         * Request body for a sensor replacement; it serializes as {"macAddress": ...}.
         */
        public static class ReplaceSensorBody
        {
            public String macAddress;

            public ReplaceSensorBody (String macAddress)
            {
                this.macAddress = macAddress;
            }
        }
    }

}
