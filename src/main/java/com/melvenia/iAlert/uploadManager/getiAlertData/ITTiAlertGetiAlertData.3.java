package com.melvenia.iAlert.uploadManager.getiAlertData;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import org.json.JSONException;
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
 * Static entry points for the diagnostics, asset-train and asset endpoints. Every method reports
 * through OnUserInfoCompletionHandler.onResponse(error, data): on success the error is null and
 * data holds the payload, and on any failure the error holds a displayable text and data is null.
 */
public class ITTiAlertGetiAlertData {

    /**
     * Every endpoint sends the same header set: the session id as Authorization, the account id,
     * the device language, the app version, the platform and the platform version.
     */
    private interface RequestDiagnostics {
        @POST("api/v2/diagnostics/output/request")
        Call<RequestDiagnosticsResponse> getRequestDiagnostics(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                               @Header("locale") String locale, @Header("appversion") String version,
                                                               @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                               @Body JsonObject jsonObject);
    }


    private interface ValidateDiagnostics {
        @GET("api/v2/sensors/{sensorID}/validate/diagnostics")
        Call<ValidateDiagnosticsResponse> getValidateDiagnostics(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                                 @Header("locale") String locale, @Header("appversion") String version,
                                                                 @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                                 @Path("sensorID") String sensorId);
    }


    /**
     * Both methods hit the same URL and differ only in how Gson maps the body. The first keeps
     * "data" as a raw JsonObject, and the second binds data.content to a typed list of AssetTrain.
     */
    private interface GetAccountAssetTrains {
        @GET("api/v2/asset-trains")
        Call<GetAccountAssetTrainsResponse> getAccountAssetTrains(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                                  @Header("locale") String locale, @Header("appversion") String version,
                                                                  @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                                  @Query("accountId") String accountIdQuery);

        /**
         * Used by the blocking variant, so that callers get an ArrayList<AssetTrain> instead of
         * raw JSON.
         */
        @GET("api/v2/asset-trains")
        Call<GetAccountAssetTrainsResponse1> getAccountAssetTrains1(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                                    @Header("locale") String locale, @Header("appversion") String version,
                                                                    @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                                    @Query("accountId") String accountIdQuery);
    }


    /**
     * Gson fills these fields by name from the response JSON, so "data" and "content" must match
     * the server's keys exactly.
     */
    public static class GetAccountAssetTrainsResponse1 extends APIResponse {

        public GetAccountAssetTrainsResponse1(String code, String message, String reason, AssetTrainsResponse data) {
            super(code, message, reason);
            this.data = data;
        }

        /**
         * Null when the response has no "data" key, which makes response1.data.content throw in
         * the synchronous caller.
         */
        AssetTrainsResponse data;

        public static class AssetTrainsResponse {
            public ArrayList<AssetTrain> content;
        }
    }


    private interface CreateAssetTrain {
        @POST("api/v2/asset-trains")
        Call<CreateAssetTrainResponse> createAssetTrain(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                        @Header("locale") String locale, @Header("appversion") String version,
                                                        @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                        @Body JsonObject jsonObject);
    }


    private interface UpdateAssetTrain {
        @PUT("api/v2/asset-trains/{assetTrainId}")
        Call<UpdateAssetTrainResponse> updateAssetTrain(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                        @Header("locale") String locale, @Header("appversion") String version,
                                                        @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                        @Body JsonObject jsonObject, @Path("assetTrainId") String assetTrainId);
    }


    private interface GetAccountAssets {
        /**
         * Unlike the other endpoints, the account id is a path segment here, and it comes first in
         * the parameter list. Callers must pass it before the session id. The three trailing
         * segments are fixed.
         */
        @GET("api/v1/account/assets/list/{accountID}/-1/-1/-1")
        Call<GetAccountAssetsResponse> getAccountAssets(@Path("accountID") String accountId, @Header("Authorization") String auth,
                                                        @Header("accountid") String header_accountId, @Header("locale") String locale,
                                                        @Header("appversion") String version, @Header("platform") String platform,
                                                        @Header("platformversion") String platformVersion);
    }


    public static class UpdateAssetTrainResponse extends APIResponse {
        public UpdateAssetTrainResponse(String code, String message, String reason, JsonObject data) {
            super(code, message, reason);
            this.data = data;
        }

        public JsonObject data;
    }


    public static class CreateAssetTrainResponse extends APIResponse {
        public CreateAssetTrainResponse(String code, String message, String reason, JsonObject data) {
            super(code, message, reason);
            this.data = data;
        }

        public JsonObject data;
    }


    public static class GetAccountAssetTrainsResponse extends APIResponse {
        public GetAccountAssetTrainsResponse(String code, String message, String reason, JsonObject data) {
            super(code, message, reason);
            this.data = data;
        }

        public JsonObject data;
    }


    public static class ValidateDiagnosticsResponse extends APIResponse {

        public ValidateDiagnosticsResponse(String code, String message, String reason, JsonObject data) {
            super(code, message, reason);
            this.data = data;
        }

        public JsonObject data;

    }


    public static class RequestDiagnosticsResponse extends APIResponse {

        public RequestDiagnosticsResponse(String code, String message, String reason, JsonObject data) {
            super(code, message, reason);
            this.data = data;
        }

        public JsonObject data;
    }




    /**
     * Posts jsonObject as the diagnostics request body. A missing network or a null accountId is
     * reported at once on the calling thread, without any request.
     */
    public static void getUserRequestDiagnostics(String accountId, JsonObject jsonObject, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        // Checked before building the client, so offline callers get the localized no_connection
        // text instead of waiting for a timeout.
        if (isNetworkReachable()) {
            if (accountId != null) {

                // Each limit applies on its own to connecting, reading and writing. One call can
                // therefore take longer than 60 seconds in total. A new client is built for every
                // call.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                // Retrofit requires the base URL to end with "/", and the relative "api/v2/..."
                // paths resolve under it.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                RequestDiagnostics requestDiagnostics = retrofit.create(RequestDiagnostics.class);
                // Only the language part is sent. For en_US the header value is "en".
                String lan = Locale.getDefault().getLanguage();
                // When no session id is stored, this yields null, and Retrofit leaves out a header
                // whose value is null. The request then goes without Authorization.
                Call<RequestDiagnosticsResponse> call = requestDiagnostics.getRequestDiagnostics(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), jsonObject);

                // Retrofit delivers these callbacks on the Android main thread, so the handler may
                // touch UI directly.
                call.enqueue(new Callback<RequestDiagnosticsResponse>() {
                    @Override
                    public void onResponse(Call<RequestDiagnosticsResponse> call, Response<RequestDiagnosticsResponse> response) {

                        // True only for HTTP 200–299. Every other status falls into the error-body
                        // parsing below.
                        if (response.isSuccessful()) {

                            JsonObject jsonObject1 = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject1);
                        } else {

                            try {

                                // The error body can be read only once. Any failure from here on,
                                // such as a non-JSON body, lands in the catch and becomes
                                // server_com_error.
                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                // A missing "message" throws here, before the 404 check. A 404
                                // without "message" therefore also ends in the generic error.
                                String message = (String) jObjError.get("message");

                                // The extra reason is optional. A missing or non-string
                                // "data.reason" throws JSONException, which is caught here so the
                                // plain message still goes out. Example:
                                // {"message":"A","data":{"reason":"B"}} produces "A\nB".
                                try {
                                    Object obj = jObjError.get("data");
                                    if (obj instanceof JSONObject) {

                                        JSONObject details = (JSONObject) obj;

                                        // getString throws rather than returning null when the key
                                        // is absent, so the missing case is handled by the catch
                                        // below.
                                        if (details.getString("reason") != null) {
                                            message = message + "\n" + details.getString("reason");
                                        }
                                    }
                                } catch (JSONException exe) {
                                    exe.printStackTrace();
                                }


                                // For 404 the top-level "reason" replaces the message built above,
                                // including any appended data.reason. If "reason" is missing, the
                                // outer catch reports server_com_error.
                                if (response.raw().code() == 404) {
                                    String reason = (String) jObjError.get("reason");
                                    onUserInfoCompletionHandler.onResponse(reason, null);
                                } else {
                                    onUserInfoCompletionHandler.onResponse(message, null);
                                }

                            } catch (Exception e) {

                                // Also reached when errorBody() is null or the body fails to
                                // parse.
                                onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<RequestDiagnosticsResponse> call, Throwable t) {

                        String error = App.context.getString(R.string.server_com_error);
                        // Only a socket timeout gets its own text. Every other transport failure
                        // shares server_com_error.
                        if (t instanceof SocketTimeoutException) {
                            error = App.context.getString(R.string.connection_timeout_error);
                        }
                        onUserInfoCompletionHandler.onResponse(error, null);
                    }
                });

            } else {
                // This literal is not localized, unlike the resource strings used elsewhere.
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            // Reported synchronously before any request is created, so the handler runs on the
            // caller's thread in this case.
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }



    /**
     * Checks a single sensor's diagnostics. sensorId fills the URL path and is not checked for
     * null here.
     */
    public static void getSensorValidateDiagnostics(String accountId, String sensorId, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                ValidateDiagnostics validateDiagnostics = retrofit.create(ValidateDiagnostics.class);
                String lan = Locale.getDefault().getLanguage();
                Call<ValidateDiagnosticsResponse> call = validateDiagnostics.getValidateDiagnostics(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), sensorId);

                call.enqueue(new Callback<ValidateDiagnosticsResponse>() {
                    @Override
                    public void onResponse(Call<ValidateDiagnosticsResponse> call, Response<ValidateDiagnosticsResponse> response) {

                        if (response.isSuccessful()) {

                            JsonObject jsonObject = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject);
                        } else {

                            try {

                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                String message = (String) jObjError.get("message");

                                // A 404 reports the server's top-level "reason". The "message"
                                // read just above must still be present, or the catch reports the
                                // generic error.
                                if (response.raw().code() == 404) {
                                    String reason = (String) jObjError.get("reason");
                                    onUserInfoCompletionHandler.onResponse(reason, null);
                                } else {
                                    onUserInfoCompletionHandler.onResponse(message, null);
                                }

                            } catch (Exception e) {

                                onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ValidateDiagnosticsResponse> call, Throwable t) {

                        // Timeouts are not told apart here. Every transport failure yields
                        // server_com_error.
                        String error = App.context.getString(R.string.server_com_error);
                        onUserInfoCompletionHandler.onResponse(error, null);
                    }
                });

            } else {
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }



    /**
     * Fetches the account's asset trains and returns "data" as a raw JsonObject.
     */
    public static void getUserAccountAssetTrains(String accountId, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                GetAccountAssetTrains userPendingInvites = retrofit.create(GetAccountAssetTrains.class);
                String lan = Locale.getDefault().getLanguage();
                // The account id goes out twice, as the accountid header and as the accountId
                // query parameter.
                Call<GetAccountAssetTrainsResponse> call = userPendingInvites.getAccountAssetTrains(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), accountId);

                call.enqueue(new Callback<GetAccountAssetTrainsResponse>() {
                    @Override
                    public void onResponse(Call<GetAccountAssetTrainsResponse> call, Response<GetAccountAssetTrainsResponse> response) {

                        if (response.isSuccessful()) {

                            JsonObject jsonObject = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject);
                        } else {

                            try {

                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                String message = (String) jObjError.get("message");

                                // A 404 reports the fixed text "not found" instead of any server
                                // text. A body that lacks "message" still ends in
                                // server_com_error.
                                if (response.raw().code() == 404) {
                                    onUserInfoCompletionHandler.onResponse("not found", null);
                                } else {
                                    onUserInfoCompletionHandler.onResponse(message, null);
                                }

                            } catch (Exception e) {

                                onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetAccountAssetTrainsResponse> call, Throwable t) {

                        String error = App.context.getString(R.string.server_com_error);
                        onUserInfoCompletionHandler.onResponse(error, null);
                    }
                });

            } else {
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }



    /**
     * A blocking variant: the handler has already run on the calling thread before this method
     * returns. On Android it must run off the main thread. Otherwise the
     * NetworkOnMainThreadException, a RuntimeException, is caught below and reported as
     * server_com_error.
     */
    public static void getUserAccountAssetTrainsSyncCall(String accountId, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {
        if (isNetworkReachable()) {
            if (accountId != null) {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                GetAccountAssetTrains userPendingInvites = retrofit.create(GetAccountAssetTrains.class);
                String lan = Locale.getDefault().getLanguage();
                Call<GetAccountAssetTrainsResponse1> call = userPendingInvites.getAccountAssetTrains1(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), accountId);
                try {
                    // Blocks until a response arrives or a timeout of up to 60 seconds per phase
                    // expires.
                    Response<GetAccountAssetTrainsResponse1> response = call.execute();
                    if (response.isSuccessful()) {
                        GetAccountAssetTrainsResponse1 response1 = response.body();
                        // Passes the typed list, not a JsonObject. A null body or a null "data"
                        // throws a NullPointerException, which the RuntimeException catch turns
                        // into server_com_error.
                        onUserInfoCompletionHandler.onResponse(null, response1.data.content);
                    } else {
                        try {
                            String error1 = response.errorBody().string();
                            JSONObject jObjError = new JSONObject(error1);
                            String message = (String) jObjError.get("message");
                            if (response.raw().code() == 404) {
                                onUserInfoCompletionHandler.onResponse("not found", null);
                            } else {
                                onUserInfoCompletionHandler.onResponse(message, null);
                            }
                        } catch (Exception e) {
                            String error = App.context.getString(R.string.server_com_error);
                            onUserInfoCompletionHandler.onResponse(error, null);
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                    String error = App.context.getString(R.string.server_com_error);
                    onUserInfoCompletionHandler.onResponse(error, null);
                }
            } else {
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }




    /**
     * Posts jsonObject as a new asset train and hands back the created record's "data".
     */
    public static void createUserAssetTrain(String accountId, JsonObject jsonObject, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                CreateAssetTrain createAssetTrain = retrofit.create(CreateAssetTrain.class);
                String lan = Locale.getDefault().getLanguage();
                Call<CreateAssetTrainResponse> call = createAssetTrain.createAssetTrain(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), jsonObject);

                call.enqueue(new Callback<CreateAssetTrainResponse>() {
                    @Override
                    public void onResponse(Call<CreateAssetTrainResponse> call, Response<CreateAssetTrainResponse> response) {

                        if (response.isSuccessful()) {

                            JsonObject jsonObject1 = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject1);
                        } else {

                            try {

                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                String message = (String) jObjError.get("message");

                                // Create and update have no 404 special case. Any non-2xx status
                                // reports the server's "message".
                                onUserInfoCompletionHandler.onResponse(message, null);

                            } catch (Exception e) {

                                onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CreateAssetTrainResponse> call, Throwable t) {

                        String error = App.context.getString(R.string.server_com_error);
                        onUserInfoCompletionHandler.onResponse(error, null);
                    }
                });

            } else {
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }



    /**
     * jsonObject must contain "assetTrainId". It is sent both in the PUT body and as the path
     * segment.
     */
    public static void updateUserAssetTrain(String accountId, JsonObject jsonObject, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                UpdateAssetTrain updateAssetTrain = retrofit.create(UpdateAssetTrain.class);
                String lan = Locale.getDefault().getLanguage();
                // If the key is absent, get returns null and this line throws on the caller's
                // thread, before any request is made and without calling the handler.
                String assetTrainId = jsonObject.get("assetTrainId").getAsString();
                Call<UpdateAssetTrainResponse> call = updateAssetTrain.updateAssetTrain(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), jsonObject, assetTrainId);

                call.enqueue(new Callback<UpdateAssetTrainResponse>() {
                    @Override
                    public void onResponse(Call<UpdateAssetTrainResponse> call, Response<UpdateAssetTrainResponse> response) {

                        if (response.isSuccessful()) {

                            JsonObject jsonObject1 = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject1);
                        } else {

                            try {

                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                String message = (String) jObjError.get("message");

                                onUserInfoCompletionHandler.onResponse(message, null);

                            } catch (Exception e) {

                                onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<UpdateAssetTrainResponse> call, Throwable t) {

                        String error = App.context.getString(R.string.server_com_error);
                        onUserInfoCompletionHandler.onResponse(error, null);
                    }
                });

            } else {
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }



    /**
     * Lists the account's assets. The payload passed to the handler is a JsonArray, not a
     * JsonObject like the other methods.
     */
    public static void getUserAccountAssets(String accountId, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://www.api.example/")
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                GetAccountAssets getAccountAssets = retrofit.create(GetAccountAssets.class);
                String lan = Locale.getDefault().getLanguage();
                // The argument order follows the interface: path account id first, then the
                // session id, then the header account id.
                Call<GetAccountAssetsResponse> call = getAccountAssets.getAccountAssets(accountId, KeyStoreController.getKeyStore().getString("sessionid", null),
                        accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion());

                call.enqueue(new Callback<GetAccountAssetsResponse>() {
                    @Override
                    public void onResponse(Call<GetAccountAssetsResponse> call, Response<GetAccountAssetsResponse> response) {

                        if (response.isSuccessful()) {

                            // Handlers must accept a JsonArray here. A cast to JsonObject would
                            // fail.
                            JsonArray jsonObject = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject);
                        } else {

                            try {

                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                String message = (String) jObjError.get("message");

                                if (response.raw().code() == 404) {
                                    onUserInfoCompletionHandler.onResponse("not found", null);
                                } else {
                                    onUserInfoCompletionHandler.onResponse(message, null);
                                }

                            } catch (Exception e) {

                                onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetAccountAssetsResponse> call, Throwable t) {

                        String error = App.context.getString(R.string.server_com_error);
                        onUserInfoCompletionHandler.onResponse(error, null);
                    }
                });

            } else {
                onUserInfoCompletionHandler.onResponse("accountID not found", null);
            }
        } else {
            onUserInfoCompletionHandler.onResponse(App.context.getString(R.string.no_connection), null);

        }
    }
}
