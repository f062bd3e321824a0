package com.melvenia.iAlert.uploadManager.getiAlertData;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import com.google.gson.JsonElement;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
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

/**
 * Client for the account sensor, asset and hierarchy endpoints. Each public method builds its own
 * OkHttpClient and Retrofit instance per call, with 60-second connect, read and write timeouts.
 * Every request carries the same set of locale, app version and platform headers. Results are
 * reported through completionHandler.onResponse(error, result). On success the error is null; on
 * any failure the result is null.
 */
public class ITTiAlertGetiAlertData {

    /**
     * Retrofit description of the sensor update call. sensorID is substituted into the {sensorID}
     * path segment.
     */
    private interface UpdateSensor {
        @PUT("api/v1/account/sensors/update/{sensorID}")
        Call<UpdateSensorResponse> updateSensor(
                @Path("sensorID") String sensorID,
                @Header("Authorization") String auth,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Body UpdateSensorResponse.UpdateSensorBody updateSensorBody
        );
    }

    /**
     * Response envelope for a sensor update. data holds the server's payload as a plain string.
     * The class also hosts the request body type.
     */
    public static class UpdateSensorResponse extends APIResponse{
        public String data;

        public UpdateSensorResponse(String status, String timestamp, String message, String data) {
            super(status, timestamp, message);
            this.data = data;
        }

        /**
         * The constructor never sets mountingType, so it stays null unless setMountingType is
         * called. The default Gson built by GsonConverterFactory.create() skips null fields, so an
         * unset mountingType is left out of the JSON entirely.
         */
        public static class UpdateSensorBody{
            public String accountID;
            public String assetID;
            public boolean ownershipClaimed;
            public String tag;
            public String mountingType;

            public UpdateSensorBody(
                    String accountID,
                    String assetID,
                    boolean ownershipClaimed,
                    String tag
            ){
                this.accountID = accountID;
                this.assetID = assetID;
                this.ownershipClaimed = ownershipClaimed;
                this.tag = tag;
            }

            public String getMountingType() {
                return mountingType;
            }

            public void setMountingType(String mountingType) {
                this.mountingType = mountingType;
            }
        }
    }

    /**
     * Sends a sensor update for sensorID. The accountID read from the key store becomes the
     * accountid header.
     */
    public static void updateUserSensor(OnUserInfoCompletionHandler completionHandler,
                                  String sensorID,
                                  UpdateSensorResponse.UpdateSensorBody updateSensorBody){
        // A missing "accountID" entry yields the empty string here, not null.
        String token = KeyStoreController.getKeyStore().getString("accountID", "");
        if (token != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            // Retrofit requires the base URL to end in "/". The relative paths in the interfaces,
            // such as "api/v1/account/...", are resolved against it, so dropping the slash breaks
            // every endpoint here.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateSensor requestService = retrofit.create(UpdateSensor.class);

            // Only the language code is sent, for example "en" for an en_US device, with no
            // region.
            String locale = Locale.getDefault().getLanguage();

            // The stored session id is sent unchanged as the Authorization header. Retrofit leaves
            // out a @Header whose value is null, so with no stored session the request goes out
            // with no Authorization header at all.
            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            Call<UpdateSensorResponse> updateSensorResponseCall = requestService.updateSensor(
                    sensorID,
                    sessionToken,
                    token,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion(),
                    updateSensorBody
            );

            // enqueue runs the call asynchronously, so this method returns before any result
            // exists. On Android, Retrofit delivers these callbacks on the main thread, so
            // completionHandler runs there.
            updateSensorResponseCall.enqueue(new Callback<UpdateSensorResponse>() {
                @Override
                public void onResponse(Call<UpdateSensorResponse> call, Response<UpdateSensorResponse> response) {
                    if (response.isSuccessful()) {
                        String responseString = response.body().data;
                        completionHandler.onResponse(null, responseString);
                    } else {
                        try {
                            // Error bodies are expected to be a JSON object with a string
                            // "message". A missing body, non-JSON text, an absent key, or a
                            // non-string value such as a number (ClassCastException on the cast)
                            // all land in the catch. The caller then gets the generic localized
                            // message instead.
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateSensorResponse> call, Throwable t) {
                    // Transport errors and response-conversion failures both end up here. The
                    // Throwable is dropped, and the caller only sees the generic localized
                    // message.
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            // This literal text is what the caller receives when the account value is null.
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    private interface CreateAsset {
        @POST("api/v1/account/assets/create")
        Call<CreateAssetResponse> createAsset(
                @Header("Authorization") String auth,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("asbuilt") boolean asBuilt,
                @Query("assetid") String assetID,
                @Body CreateAssetResponse.CreateAssetBody createAssetBody
        );
    }

    /**
     * Asset update. The asset id is a path segment and the as-built flag is a query parameter.
     */
    private interface UpdateAsset {
        @PUT("api/v1/account/assets/update/{assetID}")
        Call<UpdateAssetResponse> updateAsset(
                @Path("assetID") String assetID,
                @Header("Authorization") String auth,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("asbuilt") boolean asBuilt,
                @Body UpdateAssetResponse.UpdateAssetBody updateAssetBody
        );
    }

    /**
     * Asset delete. Both the account id and the asset id are path segments, and the account id is
     * also repeated as a header.
     */
    private interface DeleteAsset {
        @DELETE("api/v1/account/{accountID}/assets/delete/{assetID}")
        Call<DeleteAssetResponse> deleteAsset(
                @Path("accountID") String accountID,
                @Path("assetID") String assetID,
                @Header("Authorization") String auth,
                @Header("accountid") String accountIDHeader,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Query("asbuilt") boolean asBuilt
        );
    }

    /**
     * Fetches pairing data for one asset id.
     */
    private interface GetAssetPair {
        @GET("api/v1/account/assets/pair/{assetID}")
        Call<GetAssetPairResponse> getAssetPair(
                @Path("assetID") String assetID,
                @Header("Authorization") String auth,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion
        );
    }

    /**
     * Looks up an asset by the device name placed in the path.
     */
    private interface GetAsset {
        @GET("api/v1/account/assets/bysensor/{deviceName}")
        Call<GetAssetResponse> getAsset(
                @Path("deviceName") String deviceName,
                @Header("Authorization") String auth,
                @Header("accountid") String accountID,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion

        );
    }

    /**
     * The sensorID argument is what fills the accountid header. When it is null, no request is
     * made and the caller gets the "accountID not found" message.
     */
    public static void createUserAsset(String sensorID, OnUserInfoCompletionHandler completionHandler, boolean asBuilt, String assetID, CreateAssetResponse.CreateAssetBody createAssetBody){
        if (sensorID != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            CreateAsset requestService = retrofit.create(CreateAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);

            // These arguments are positional and must follow the CreateAsset parameter order. The
            // session id goes to Authorization and sensorID goes to accountid.
            Call<CreateAssetResponse> loginResponse = requestService.createAsset(
                    sessionToken,
                    sensorID,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion(),
                    asBuilt,
                    assetID,
                    createAssetBody
            );

            loginResponse.enqueue(new Callback<CreateAssetResponse>() {
                @Override
                public void onResponse(Call<CreateAssetResponse> call, Response<CreateAssetResponse> response) {
                    if (response.isSuccessful()) {
                        // data is a raw HashMap filled by Gson. JSON numbers arrive as Double and
                        // nested objects as Gson's own map type, so callers must cast with that in
                        // mind.
                        HashMap responseHashMap = response.body().data;
                        completionHandler.onResponse(null, responseHashMap);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<CreateAssetResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    /**
     * The caller supplies the token, which is sent as the accountid header. A null token skips the
     * request.
     */
    public static void updateUserAsset(String token, OnUserInfoCompletionHandler completionHandler, String assetID, boolean asBuilt, UpdateAssetResponse.UpdateAssetBody updateAssetBody){
        if (token != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateAsset requestService = retrofit.create(UpdateAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            // This local shares its name with the response class. In type positions such as
            // Callback<UpdateAssetResponse>, the name still resolves to the class. Only expression
            // uses such as .enqueue refer to this call.
            Call<UpdateAssetResponse> UpdateAssetResponse = requestService.updateAsset(
                    assetID,
                    sessionToken,
                    token,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion(),
                    asBuilt,
                    updateAssetBody
            );

            UpdateAssetResponse.enqueue(new Callback<UpdateAssetResponse>() {
                @Override
                public void onResponse(Call<UpdateAssetResponse> call, Response<UpdateAssetResponse> response) {
                    if (response.isSuccessful()) {
                        String responseString = response.body().data;
                        completionHandler.onResponse(null, responseString);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateAssetResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    /**
     * data is a JsonElement so that any JSON shape the server returns can be accepted without a
     * fixed model.
     */
    public static class DeleteAssetResponse extends APIResponse{
        public JsonElement data;

        public DeleteAssetResponse(String status, String timestamp, String message, JsonElement data) {
            super(status, timestamp, message);
            this.data = data;
        }
    }

    /**
     * Deletes assetID for the account stored under "accountID". asBuilt is sent as the asbuilt
     * query flag.
     */
    public static void deleteUserAsset(OnUserInfoCompletionHandler completionHandler, String assetID, boolean asBuilt){
        String token = KeyStoreController.getKeyStore().getString("accountID", "");
        if (token != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            DeleteAsset requestService = retrofit.create(DeleteAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            // The stored accountID is used twice: as the {accountID} path segment and as the
            // accountid header. The session id sits between them as Authorization.
            Call<DeleteAssetResponse> deleteAssetResponse = requestService.deleteAsset(
                    token,
                    assetID,
                    sessionToken,
                    token,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion(),
                    asBuilt
            );

            deleteAssetResponse.enqueue(new Callback<DeleteAssetResponse>() {
                @Override
                public void onResponse(Call<DeleteAssetResponse> call, Response<DeleteAssetResponse> response) {
                    if (response.isSuccessful()) {
                        JsonElement responseJsonElement = response.body().data;
                        completionHandler.onResponse(null, responseJsonElement);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            int code = response.raw().code();
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<DeleteAssetResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    /**
     * Pairing results arrive as a list of untyped maps, one per entry.
     */
    public static class GetAssetPairResponse extends APIResponse {
        public ArrayList<HashMap> data;

        public GetAssetPairResponse(String status, String timestamp, String message, ArrayList<HashMap> data) {
            super(status, timestamp, message);
            this.data = data;
        }
    }

    /**
     * The caller-supplied token is sent as the accountid header. A null token skips the request.
     */
    public static void getUserAssetPair(String token, OnUserInfoCompletionHandler completionHandler, String assetID){
        if (token != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            GetAssetPair requestService = retrofit.create(GetAssetPair.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            Call<GetAssetPairResponse> assetPairResponseCall = requestService.getAssetPair(
                    assetID,
                    sessionToken,
                    token,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion()
            );

            assetPairResponseCall.enqueue(new Callback<GetAssetPairResponse>() {
                @Override
                public void onResponse(Call<GetAssetPairResponse> call, Response<GetAssetPairResponse> response) {
                    if (response.isSuccessful()) {
                        ArrayList<HashMap> responseHashMap = response.body().data;
                        completionHandler.onResponse(null, responseHashMap);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetAssetPairResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    /**
     * Single asset looked up by device name, returned as an untyped map.
     */
    public static class GetAssetResponse extends APIResponse {
        public HashMap data;

        public GetAssetResponse(String status, String timestamp, String message, HashMap data) {
            super(status, timestamp, message);
            this.data = data;
        }
    }

    /**
     * Fetches the asset bound to deviceName for the stored account.
     */
    public static void getUserAsset(OnUserInfoCompletionHandler completionHandler, String deviceName){
        String token = KeyStoreController.getKeyStore().getString("accountID", "");

        if (token != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            GetAsset requestService = retrofit.create(GetAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            Call<GetAssetResponse> getAssetResponse = requestService.getAsset(
                    deviceName,
                    sessionToken,
                    token,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion()
            );

            getAssetResponse.enqueue(new Callback<GetAssetResponse>() {
                @Override
                public void onResponse(Call<GetAssetResponse> call, Response<GetAssetResponse> response) {
                    if (response.isSuccessful()) {
                        HashMap responseHashMap = response.body().data;
                        completionHandler.onResponse(null, responseHashMap);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            int code = response.raw().code();
                            // A 404 always reaches the caller as the literal "not found",
                            // replacing whatever message the server sent. This only happens when
                            // the error body parses as JSON with a "message"; otherwise even a 404
                            // falls through to the generic server_com_error text.
                            if (code == 404) {
                                errorMessage = "not found";
                            }
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetAssetResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    /**
     * Hierarchy update keyed by account id, which appears in both the path and a header.
     */
    private interface UpdateAccountHierarchy {
        @PUT("api/v1/account/hierarchy/{accountID}")
        Call<UpdateAccountHierarchyResponse> updateAccountHierarchy(
                @Path("accountID") String accountID,
                @Header("Authorization") String auth,
                @Header("accountid") String accountIDHeader,
                @Header("locale") String locale,
                @Header("appversion") String appVersion,
                @Header("platform") String platform,
                @Header("platformversion") String platformVersion,
                @Body UpdateAccountHierarchyResponse.UpdateAccountHierarchyBody updateAccountHierarchyBody
        );
    }

    /**
     * Sends updateAccountHierarchyBody for the account stored under "accountID". The server's data
     * string is passed back on success.
     */
    public static void updateUserAccountHierarchy(OnUserInfoCompletionHandler completionHandler, UpdateAccountHierarchyResponse.UpdateAccountHierarchyBody updateAccountHierarchyBody){
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (accountID != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateAccountHierarchy requestService = retrofit.create(UpdateAccountHierarchy.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            // The same accountID fills both the {accountID} path segment and the accountid header.
            Call<UpdateAccountHierarchyResponse> loginResponse = requestService.updateAccountHierarchy(
                    accountID,
                    sessionToken,
                    accountID,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion(),
                    updateAccountHierarchyBody
            );

            loginResponse.enqueue(new Callback<UpdateAccountHierarchyResponse>() {
                @Override
                public void onResponse(Call<UpdateAccountHierarchyResponse> call, Response<UpdateAccountHierarchyResponse> response) {
                    if (response.isSuccessful()) {
                        String responseString = response.body().data;
                        completionHandler.onResponse(null, responseString);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateAccountHierarchyResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    /**
     * Uploads the image behind uri as a multipart request for deviceName. The content is read
     * fully through the ContentResolver before the call is made.
     */
    public static void uploadUserAssetImage(OnUserInfoCompletionHandler completionHandler, Context context, String deviceName, Uri uri){
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (accountID != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // Plain form part with fixed text, sent alongside the file.
            RequestBody description = RequestBody.create(MultipartBody.FORM, "set a description");

            ContentResolver contentResolver = context.getContentResolver();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Read failures are only printed, never reported to the caller. If the stream fails
            // partway, or openInputStream returns null, the upload still goes ahead with the bytes
            // read so far, which may be none.
            try {
                InputStream inputStream = contentResolver.openInputStream(uri);
                if (inputStream != null) {
                    // The content is copied in 1024-byte chunks until read() returns -1. For
                    // example, a 2500-byte image takes three reads of 1024, 1024 and 452 bytes.
                    // The whole image is held in memory before the request is built.
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] imageByteArray = baos.toByteArray();

            // Create a RequestBody
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), imageByteArray);

            // Create the MultipartBody.Part using file request-body, file name and part name
            MultipartBody.Part fileToUpload = MultipartBody.Part.createFormData("file", uri.getPath(), requestFile);

            UploadAssetImage requestService = retrofit.create(UploadAssetImage.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            Call<ResponseBody> loginResponse = requestService.uploadAssetImage(
                    accountID,
                    deviceName,
                    sessionToken,
                    accountID,
                    locale,
                    getAppVersion(),
                    getPlatform(),
                    getPlatformVersion(),
                    description,
                    fileToUpload
            );

            loginResponse.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        // On success the whole Response is handed over, not a parsed data field.
                        // Its body is left unread here.
                        completionHandler.onResponse(null, response);
                    } else {
                        try {
                            String errorResponse = response.errorBody().string();
                            JSONObject jsonObject = new JSONObject(errorResponse);
                            String errorMessage = (String) jsonObject.get("message");
                            completionHandler.onResponse(errorMessage, null);
                        } catch (Exception e) {
                            //Handle any exceptions
                            String errorMessage = App.context.getString(R.string.server_com_error);
                            completionHandler.onResponse(errorMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

}
