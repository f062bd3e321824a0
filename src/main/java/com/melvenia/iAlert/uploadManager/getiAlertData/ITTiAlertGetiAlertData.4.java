package com.melvenia.iAlert.uploadManager.getiAlertData;

import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.AssetAdapter;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Static request helpers. Each call builds its own OkHttp client (60 s connect, read and write
 * timeouts) and Retrofit instance. Results go to OnUserInfoCompletionHandler.onResponse(message,
 * data): message is null on success, and data is null on any failure.
 */
public class ITTiAlertGetiAlertData {

    // Runs the request synchronously on the calling thread.
    public static void getUserAccountAssetsSyncCall(String accountID, OnUserInfoCompletionHandler myHandler) {

        // Reachability is checked before anything is built. With no connection the handler gets
        // no_connection and no request is sent. Only this method makes this check.
        if (isNetworkReachable()) {
            if(accountID != null){
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                GsonBuilder builder = new GsonBuilder();
                // Only this request registers AssetAdapter, keyed on the exact generic type
                // ArrayList<GetAccountAssetsResponse.Asset>. Gson picks it for the data field only
                // because that field is declared with the same type; the other methods here use
                // plain Gson.
                builder.registerTypeAdapter(
                        new TypeToken<ArrayList<GetAccountAssetsResponse.Asset>>(){}.getType(),
                        new AssetAdapter());
                Gson gson = builder.create();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.service.example/")
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build();
                GetAccountAssets1 apiAdapter = retrofit.create(GetAccountAssets1.class);
                // Only the language part of the default locale is sent, e.g. "en" for en_US.
                String locale = Locale.getDefault().getLanguage();
                // The account ID goes in both the path and the accountid header. The session id is
                // read with a null default each time, so a new session is picked up on the next
                // call.
                Call<GetAccountAssetsResponse1> call = apiAdapter
                        .getAccountAssets(accountID, KeyStoreController.getKeyStore().getString("sessionid", null),
                                accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());

                try {
                    // Blocks the calling thread for up to the configured timeouts. Network
                    // failures surface as IOException.
                    Response<GetAccountAssetsResponse1> response = call.execute();
                    if (response.isSuccessful()) {
                        ArrayList<GetAccountAssetsResponse.Asset> data = response.body().data;
                        myHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            // The error body must be JSON with a string "message". A non-JSON
                            // body, a missing key, or a non-string value (ClassCastException) all
                            // fall into the catch below.
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                            // A 404 replaces the server's message with "not found", but only when
                            // the error body parsed as JSON with a string "message". A 404 whose
                            // body is not JSON still ends up as server_com_error.
                            responseMessage = response.raw().code() == 404 ? "not found" : responseMessage;
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        myHandler.onResponse(responseMessage, null);
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    myHandler.onResponse(responseMessage, null);
                }
            }else {
                // A null accountID is reported through the handler, not thrown, and no request is
                // made.
                String responseMessage = "accountID not found";
                myHandler.onResponse(responseMessage, null);
            }
        }else{
            myHandler.onResponse(App.context.getString(R.string.no_connection), null);
        }
    }

    /**
     * The three trailing -1 path segments are fixed. Only the account ID varies.
     */
    private interface GetAccountAssets1 {
        @GET("api/v1/account/assets/list/{accountID}/-1/-1/-1")
        Call<GetAccountAssetsResponse1> getAccountAssets(@Path("accountID") String accountID,
                                                         @Header("Authorization") String token, @Header("accountid") String accountID2,
                                                         @Header("locale") String locale, @Header("appversion") String appVersion,
                                                         @Header("platform") String platform, @Header("platformversion") String version);
    }

    /**
     * Gson fills data from the "data" key of the reply. APIResponse carries code, message and
     * status. Gson sets these fields directly and does not go through this constructor.
     */
    public static class GetAccountAssetsResponse1 extends APIResponse {
        public ArrayList<GetAccountAssetsResponse.Asset> data;

        public GetAccountAssetsResponse1(String code, String message, String status, ArrayList<GetAccountAssetsResponse.Asset> data) {
            super(code, message, status);
            this.data = data;
        }
    }


    /**
     * Asynchronous: this returns right after enqueue and the handler runs later from the Retrofit
     * callback. Unlike the synchronous call, there is no reachability check, so offline failures
     * arrive through onFailure as server_com_error.
     */
    public static void createUserAsset1(String accountID, OnUserInfoCompletionHandler myHandler,
                                        boolean asBuilt, String assetId, JsonObject jsonObject) {
        if (accountID != null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            // Default Gson with no AssetAdapter. The JsonObject body is written as given.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            CreateAsset1 apiAdapter = retrofit.create(CreateAsset1.class);
            String locale = Locale.getDefault().getLanguage();
            // Retrofit omits a @Query parameter whose value is null, so a null assetId sends no
            // assetid parameter. asBuilt is always sent as true or false.
            Call<CreateAssetResponse1> call = apiAdapter
                    .createAsset1(KeyStoreController.getKeyStore().getString("sessionid", null), accountID,
                            locale, getAppVersion(), getPlatform(), getPlatformVersion(), asBuilt, assetId, jsonObject);


            call.enqueue(new Callback<CreateAssetResponse1>() {
                @Override
                public void onResponse(Call<CreateAssetResponse1> call, Response<CreateAssetResponse1> response) {
                    if (response.isSuccessful()) {
                        JsonObject data = response.body().data;
                        myHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            // No 404 override here: whatever message the server returns is passed
                            // on unchanged.
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        myHandler.onResponse(responseMessage, null);
                    }

                }

                @Override
                public void onFailure(Call<CreateAssetResponse1> call, Throwable t) {
                    // The Throwable is dropped, so callers cannot tell a timeout from another
                    // transport failure.
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    myHandler.onResponse(responseMessage, null);
                }
            });
        }else {
            String responseMessage = "accountID not found";
            myHandler.onResponse(responseMessage, null);
        }
    }


    /**
     * Creates a new asset with a POST. asbuilt and assetid travel as query parameters, and the
     * asset fields travel in the JSON body.
     */
    private interface CreateAsset1 {
        @POST("api/v1/account/assets/create")
        Call<CreateAssetResponse1> createAsset1(@Header("Authorization") String token, @Header("accountid") String accountID,
                                                @Header("locale") String locale, @Header("appversion") String appVersion,
                                                @Header("platform") String platform, @Header("platformversion") String version,
                                                @Query("asbuilt") boolean asBuilt, @Query("assetid") String assetId,
                                                @Body JsonObject jsonObject);
    }

    public static class CreateAssetResponse1 extends APIResponse {
        public JsonObject data;

        public CreateAssetResponse1(String code, String message, String status, JsonObject data) {
            super(code, message, status);
            this.data = data;
        }
    }


    /**
     * Updates the asset named in the path with a PUT. The argument order differs from
     * createUserAsset1: assetID comes before asBuilt.
     */
    public static void updateUserAsset1(String accountID, OnUserInfoCompletionHandler myHandler,
                                        String assetID, boolean asBuilt, JsonObject jsonObject) {
        if (accountID != null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            UpdateAsset1 apiAdapter = retrofit.create(UpdateAsset1.class);
            String locale = Locale.getDefault().getLanguage();
            Call<UpdateAssetResponse1> call = apiAdapter
                    .updateAsset1(assetID, KeyStoreController.getKeyStore().getString("sessionid", null), accountID,
                            locale, getAppVersion(), getPlatform(), getPlatformVersion(), asBuilt, jsonObject);


            call.enqueue(new Callback<UpdateAssetResponse1>() {
                @Override
                public void onResponse(Call<UpdateAssetResponse1> call, Response<UpdateAssetResponse1> response) {
                    if (response.isSuccessful()) {
                        // data is a JsonElement, so the handler may receive an object, an array or
                        // a primitive depending on the reply.
                        JsonElement data = response.body().data;
                        myHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        myHandler.onResponse(responseMessage, null);
                    }

                }

                @Override
                public void onFailure(Call<UpdateAssetResponse1> call, Throwable t) {
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    myHandler.onResponse(responseMessage, null);
                }
            });
        }else {
            String responseMessage = "accountID not found";
            myHandler.onResponse(responseMessage, null);
        }
    }

    private interface UpdateAsset1 {
        @PUT("api/v1/account/assets/update/{assetID}")
        Call<UpdateAssetResponse1> updateAsset1(@Path("assetID") String assetId, @Header("Authorization") String token,
                                                @Header("accountid") String accountID,
                                                @Header("locale") String locale, @Header("appversion") String appVersion,
                                                @Header("platform") String platform, @Header("platformversion") String version,
                                                @Query("asbuilt") boolean asBuilt, @Body JsonObject jsonObject);
    }

    public static class UpdateAssetResponse1 extends APIResponse {
        public JsonElement data;

        public UpdateAssetResponse1(String code, String message, String status, JsonElement data) {
            super(code, message, status);
            this.data = data;
        }
    }


    /**
     * The account ID comes from the key store rather than a parameter. It is read with an
     * empty-string default, so the value passed on is never null.
     */
    public static void getUserAccountRegisteredSensors(OnUserInfoCompletionHandler mHandler) {

        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (accountID != null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAccountRegisteredSensors apiAdapter = retrofit.create(GetAccountRegisteredSensors.class);
            String locale = Locale.getDefault().getLanguage();
            // The account ID is used twice, as the path segment and as the accountid header.
            Call<GetAccountRegisteredSensorsResponse> call = apiAdapter
                    .getAccountRegisteredSensors(accountID, KeyStoreController.getKeyStore().getString("sessionid", null),
                            accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());

            call.enqueue(new Callback<GetAccountRegisteredSensorsResponse>() {
                @Override
                public void onResponse(Call<GetAccountRegisteredSensorsResponse> call, Response<GetAccountRegisteredSensorsResponse> response) {

                    if (response.isSuccessful()) {
                        ArrayList<GetAccountRegisteredSensorsResponse.Sensor> data = response.body().data;
                        mHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        mHandler.onResponse(responseMessage, null);
                    }
                }

                @Override
                public void onFailure(Call<GetAccountRegisteredSensorsResponse> call, Throwable t) {
                    // Only this failure path also shows a Toast. Retrofit on Android delivers
                    // callbacks on the main thread, which is what makes the Toast call possible
                    // here.
                    Toast.makeText(App.context,
                            App.context.getString(R.string.server_com_error), Toast.LENGTH_LONG).show();
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    mHandler.onResponse(responseMessage, null);
                }
            });

        } else {

            String responseMessage = "accountID not found";
            mHandler.onResponse(responseMessage, null);
        }
    }

    /**
     * Fetches asset drop-down values for the device language and reads the account ID from the key
     * store.
     */
    public static void getUserAssetDropDownValues(OnUserInfoCompletionHandler myHandler) {

        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        String locale = Locale.getDefault().getLanguage();

        if(accountID != null){
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAssetDropDownValues apiAdapter = retrofit.create(GetAssetDropDownValues.class);

            // The language code is sent twice, as the path segment and as the locale header.
            Call<GetAssetDropDownValuesResponse> call = apiAdapter
                    .getAssetDropDownValues(locale, KeyStoreController.getKeyStore().getString("sessionid", null),
                            accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());


            call.enqueue(new Callback<GetAssetDropDownValuesResponse>() {
                @Override
                public void onResponse(Call<GetAssetDropDownValuesResponse> call, Response<GetAssetDropDownValuesResponse> response) {

                    if (response.isSuccessful()) {
                        // Because data is a raw HashMap, Gson builds nested JSON objects as maps
                        // and JSON numbers as Double, so an id of 3 arrives as 3.0. DropDown
                        // instances are not produced by this response.
                        HashMap data = response.body().data;
                        myHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        myHandler.onResponse(responseMessage, null);
                    }
                }

                @Override
                public void onFailure(Call<GetAssetDropDownValuesResponse> call, Throwable t) {
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    myHandler.onResponse(responseMessage, null);
                }
            });
        }else {
            String responseMessage = "accountID not found";
            myHandler.onResponse(responseMessage, null);
        }

    }

    /**
     * The request carries no account ID, neither in the path nor as a header, and nothing is
     * checked before it is sent. It also uses the v2 path, unlike the other calls.
     */
    public static void getUserAssetDecisionTree(OnUserInfoCompletionHandler myHandler) {

        String locale = Locale.getDefault().getLanguage();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GetAssetDecisionTree apiAdapter = retrofit.create(GetAssetDecisionTree.class);

        Call<GetAssetDecisionTreeResponse> call = apiAdapter
                .getAssetDecisionTree(KeyStoreController.getKeyStore().getString("sessionid", null),
                        locale, getAppVersion(), getPlatform(), getPlatformVersion());


        call.enqueue(new Callback<GetAssetDecisionTreeResponse>() {
            @Override
            public void onResponse(Call<GetAssetDecisionTreeResponse> call, Response<GetAssetDecisionTreeResponse> response) {

                if (response.isSuccessful()) {
                    HashMap data = response.body().data;
                    myHandler.onResponse(null, data);
                } else {
                    String responseMessage = null;
                    try{
                        String errorBody = response.errorBody().string();
                        JSONObject obj = new JSONObject(errorBody);
                        responseMessage = (String) obj.get("message");
                    } catch (Exception e) {
                        responseMessage = App.context.getString(R.string.server_com_error);
                    }
                    myHandler.onResponse(responseMessage, null);
                }
            }

            @Override
            public void onFailure(Call<GetAssetDecisionTreeResponse> call, Throwable t) {
                String responseMessage = App.context.getString(R.string.server_com_error);
                myHandler.onResponse(responseMessage, null);
            }
        });

    }

    /**
     * Looks up serial numbers matching the text the user entered. The results arrive as a list of
     * strings.
     */
    public static void getUserAssetSerialNumbers(OnUserInfoCompletionHandler mHandler, String enteredSerial) {

        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (accountID != null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAssetSerialNumbers apiAdapter = retrofit.create(GetAssetSerialNumbers.class);
            String locale = Locale.getDefault().getLanguage();
            // enteredSerial becomes a path segment. Retrofit encodes it by default, so a "/" in
            // the serial is sent as %2F rather than adding a segment.
            Call<GetAssetSerialNumbersResponse> call = apiAdapter
                    .getAssetSerialNumbers(enteredSerial, KeyStoreController.getKeyStore().getString("sessionid", null),
                            accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());


            call.enqueue(new Callback<GetAssetSerialNumbersResponse>() {
                @Override
                public void onResponse(Call<GetAssetSerialNumbersResponse> call, Response<GetAssetSerialNumbersResponse> response) {

                    if (response.isSuccessful()) {
                        ArrayList<String> data = response.body().data;
                        mHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        mHandler.onResponse(responseMessage, null);
                    }
                }

                @Override
                public void onFailure(Call<GetAssetSerialNumbersResponse> call, Throwable t) {
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    mHandler.onResponse(responseMessage, null);
                }
            });

        } else {

            String responseMessage = "accountID not found";
            mHandler.onResponse(responseMessage, null);
        }
    }


    /**
     * Same request setup as getUserAssetSerialNumbers, but on success it passes the full response
     * body to the handler.
     */
    public static void getUserAssetEPrism(OnUserInfoCompletionHandler mHandler, String enteredSerial) {

        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
        if (accountID != null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAssetEPrism apiAdapter = retrofit.create(GetAssetEPrism.class);
            String locale = Locale.getDefault().getLanguage();
            Call<GetAssetEPrismResponse> call = apiAdapter
                    .getAssetEPrism(enteredSerial, KeyStoreController.getKeyStore().getString("sessionid", null),
                            accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());

            call.enqueue(new Callback<GetAssetEPrismResponse>() {
                @Override
                public void onResponse(Call<GetAssetEPrismResponse> call, Response<GetAssetEPrismResponse> response) {

                    if (response.isSuccessful()) {
                        // The whole response object goes to the handler here, not a data field, so
                        // callers of this method receive a different shape than the other methods.
                        GetAssetEPrismResponse data = response.body();
                        mHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        mHandler.onResponse(responseMessage, null);
                    }
                }

                @Override
                public void onFailure(Call<GetAssetEPrismResponse> call, Throwable t) {
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    mHandler.onResponse(responseMessage, null);
                }
            });

        } else {

            String responseMessage = "accountID not found";
            mHandler.onResponse(responseMessage, null);
        }
    }

    /////////////////
    // API Classes
    ////////////////

    /** GetAccountRegisteredSensors **/

    private interface GetAccountRegisteredSensors {

        /**
         * Same fixed trailing segments as the asset list, with the account ID in both path and
         * header.
         */
        @GET("api/v1/account/sensors/byasset/list/{accountID}/-1/-1/-1")
        Call<GetAccountRegisteredSensorsResponse> getAccountRegisteredSensors(@Path("accountID") String accountID,
                                                                              @Header("Authorization") String token, @Header("accountid") String accountID2,
                                                                              @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                              @Header("platform") String platform, @Header("platformversion") String version);
    }

    /** GetAssetDropDownValues **/

    public static class GetAssetDropDownValuesResponse extends APIResponse {
        /**
         * A raw map, so the structure of the values is whatever Gson builds from the JSON.
         */
        public HashMap data;

        public GetAssetDropDownValuesResponse(String code, String message, String status, HashMap data) {
            super(code, message, status);
            this.data = data;
        }

        /**
         * Plain holder for one drop-down entry: a display name, a retired flag and a numeric id.
         */
        public static class DropDown {
            public String name;
            public boolean retired;
            public int id;

            public DropDown(String name, boolean retired, int id) {
                this.name = name;
                this.retired = retired;
                this.id = id;
            }
        }
    }

    private interface GetAssetDropDownValues {

        /**
         * The path segment is the language code, not an account ID.
         */
        @GET("api/v1/account/assets/dropdowns/{languageCode}")
        Call<GetAssetDropDownValuesResponse> getAssetDropDownValues(@Path("languageCode") String languagecode,
                                                                    @Header("Authorization") String token, @Header("accountid") String accountID,
                                                                    @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                    @Header("platform") String platform, @Header("platformversion") String version);
    }

    /** GetAssetDecisionTree **/

    public static class GetAssetDecisionTreeResponse extends APIResponse {
        public HashMap data;

        public GetAssetDecisionTreeResponse(String code, String message, String status, HashMap data) {
            super(code, message, status);
            this.data = data;
        }
    }

    private interface GetAssetDecisionTree {

        /**
         * Unlike the other endpoints, this one takes no accountid header.
         */
        @GET("api/v2/assetdecisiontree")
        Call<GetAssetDecisionTreeResponse> getAssetDecisionTree(@Header("Authorization") String token,
                                                                @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                @Header("platform") String platform, @Header("platformversion") String version);
    }

    /** GetAssetSerialNumbers **/

    public static class GetAssetSerialNumbersResponse extends APIResponse {
        /**
         * Serial numbers come back as plain strings, so leading zeros or letters are kept as sent.
         */
        public ArrayList<String> data;

        public GetAssetSerialNumbersResponse(String code, String message, String status, ArrayList<String> data) {
            super(code, message, status);
            this.data = data;
        }
    }

    private interface GetAssetSerialNumbers {

        /**
         * The serial path segment is encoded by Retrofit before sending.
         */
        @GET("api/v1/eprismdata/assets/serialnumber/list/{serial}")
        Call<GetAssetSerialNumbersResponse> getAssetSerialNumbers(@Path("serial") String enteredSerial,
                                                                  @Header("Authorization") String token, @Header("accountid") String accountID,
                                                                  @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                  @Header("platform") String platform, @Header("platformversion") String version);
    }

}
