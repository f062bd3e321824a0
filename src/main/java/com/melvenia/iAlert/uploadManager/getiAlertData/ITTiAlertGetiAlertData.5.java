package com.melvenia.iAlert.uploadManager.getiAlertData;

import android.util.Base64;
import android.widget.Toast;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.TransferAssetFragment2;
import com.melvenia.userdetails.KeyStoreController;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import org.json.JSONException;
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

/**
 * Every method here is static and asynchronous: it returns as soon as the request is queued, and
 * the result arrives later through OnUserInfoCompletionHandler.onResponse(error, result). Most
 * methods report success as a null error with a non-null result. transferAsset differs: it reports
 * an HTTP error as (null, false), so its callers must also check the result.
 */
public class ITTiAlertGetiAlertData {

    public static class Payload {
        /**
         * Gson writes the body from the field name, so the request looks like
         * {"payload":"<base64>"}. Renaming this field changes what is sent.
         */
        String payload;

        public Payload (String payload) {
            this.payload = payload;
        }
    }

    /**
     * Retrofit binds arguments by their annotations, not by position. The Java argument order only
     * has to match each call site below. Every endpoint repeats the locale, appversion, platform
     * and platformversion headers.
     */
    private interface GetTorishimaAsset {
        @GET("api/v1/account/assets/feature/{manufacturer}/20/{serialNo}/{lang}")
        Call<GetTorishimaAssetResponse> getTorishimaAsset(@Path("manufacturer") String manufacturer,
                                                          @Path("serialNo") String serialNo,
                                                          @Path("lang") String lang,
                                                          @Header("Authorization") String token,
                                                          @Header("accountid") String accountID,
                                                          @Header("locale") String locale,
                                                          @Header("appversion") String appversion,
                                                          @Header("platform") String platform,
                                                          @Header("platformversion") String platformversion);
    }

    private interface TransferAsset {
        /**
         * The source account and the destination account are separate path segments. Callers fill
         * them from different values, so keep their order straight at the call site.
         */
        @POST("api/v1/account/assets/transfer/from/{src_account}/to/{dest_account}")
        Call<ResponseBody> assetTransfer(@Header("Authorization") String token,
                                         @Header("Content-type") String contenttype,
                                         @Header("accountid") String accountID,
                                         @Header("locale") String locale,
                                         @Header("appversion") String appversion,
                                         @Header("platform") String platform,
                                         @Header("platformversion") String platformversion,
                                         @Path("src_account") String src_account,
                                         @Path("dest_account") String dest_account,
                                         @Body TransferAssetFragment2.TransferAssets body);
    }

    /**
     * The topicID argument is placed into the URL path. The data travels as base64 text inside the
     * Payload body.
     */
    public interface UploadMQTTData {
        @POST("api/v1/mobile/publish/{topicID}")
        Call<ResponseBody> uploadMQTTData(@Header("Authorization") String token,
                                          @Header("Content-type") String contenttype,
                                          @Header("accountid") String accountID,
                                          @Header("locale") String locale,
                                          @Header("appversion") String appversion,
                                          @Header("platform") String platform,
                                          @Header("platformversion") String platformversion,
                                          @Path("topicID") String topicID,
                                          @Body Payload body);
    }

    private interface GetMobileVersion {
        /**
         * No Authorization or accountid header is sent here, so this endpoint can be called before
         * any session exists.
         */
        @GET("api/v1/mobileclientversion/android")
        Call<GetMobileVersionResponse> getMobileVersion(@Header("locale") String locale,
                                                        @Header("appversion") String appversion,
                                                        @Header("platform") String platform,
                                                        @Header("platformversion") String platformversion);
    }

    private interface UpdateMobileClientVersion {
        @POST("api/v1/mobileclientversion/info")
        Call<ResponseBody> updateMobileClientVersion(@Header("Authorization") String token,
                                                     @Header("accountid") String accountID,
                                                     @Header("locale") String locale,
                                                     @Header("appversion") String appversion,
                                                     @Header("platform") String platform,
                                                     @Header("platformversion") String platformversion,
                                                     @Body JsonObject body);
    }

    private interface ChangeAccount {
        @PUT("api/v1/account/changeAccount/{accountID}")
        Call<ChangeAccountResponse> changeAccount(@Path("accountID") String accountIDPath,
                                                  @Header("Authorization") String token,
                                                  @Header("accountid") String accountID,
                                                  @Header("locale") String locale,
                                                  @Header("appversion") String appversion,
                                                  @Header("platform") String platform,
                                                  @Header("platformversion") String platformversion);
    }

    private interface AwsLogout {
        @GET("api/v1/logout")
        Call<ResponseBody> logout(@Header("Authorization") String token,
                                  @Header("locale") String locale,
                                  @Header("appversion") String appversion,
                                  @Header("platform") String platform,
                                  @Header("platformversion") String platformversion);
    }

    private interface DeleteUserInfo {
        @DELETE("api/v2/accounts/user/email/{email}")
        Call<ResponseBody> deleteUser(@Path("email") String email,
                                      @Header("Authorization") String token,
                                      @Header("accountid") String accountID,
                                      @Header("locale") String locale,
                                      @Header("appversion") String appversion,
                                      @Header("platform") String platform,
                                      @Header("platformversion") String platformversion);
    }

    private interface CreateSensor {
        @POST("api/v1/account/sensors/create")
        Call<ITTiAlertGetiAlertData.CreateSensorResponse> createSensor(@Header("Authorization") String token,
                                                                       @Header("accountid") String accountID,
                                                                       @Header("locale") String locale,
                                                                       @Header("appversion") String appversion,
                                                                       @Header("platform") String platform,
                                                                       @Header("platformversion") String platformversion,
                                                                       @Body ITTiAlertGetiAlertData.CreateSensorResponse.CreateSensorBody sensorBody);
    }

    /**
     * Gson fills these response classes from the JSON keys. It does not need these constructors to
     * parse, so any logic added to a constructor would not run for a parsed response.
     */
    public static class ChangeAccountResponse extends ITTiAlertGetiAlertData.APIResponse {
        public String data;
        public ChangeAccountResponse(String code, String message, String error, String data) {
            super(code, message, error);
            this.data = data;
        }
    }

    public static class GetMobileVersionResponse extends ITTiAlertGetiAlertData.APIResponse {
        public ITTiAlertGetiAlertData.GetMobileVersionResponse.Mobile data;
        public GetMobileVersionResponse(String code, String message, String error, ITTiAlertGetiAlertData.GetMobileVersionResponse.Mobile data) {
            super(code, message, error);
            this.data = data;
        }

        /**
         * The version and build values are kept as strings exactly as the server sends them. Any
         * ordering or comparison is left to the caller.
         */
        public static class Mobile {
            public String platform;
            public String currentVersion;
            public String currentBuild;
            public String minimumSupportedVersion;
            public String minimumSupportedBuild;

            public Mobile(String platform, String currentVersion, String currentBuild, String minimumSupportedVersion, String minimumSupportedBuild) {
                this.platform = platform;
                this.currentVersion = currentVersion;
                this.currentBuild = currentBuild;
                this.minimumSupportedVersion = minimumSupportedVersion;
                this.minimumSupportedBuild = minimumSupportedBuild;
            }
        }
    }

    public static class GetTorishimaAssetResponse extends ITTiAlertGetiAlertData.APIResponse {
        /**
         * The asset lookup returns the same body type used for asset creation. A change to
         * CreateAssetBody affects both endpoints.
         */
        public ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody data;

        public GetTorishimaAssetResponse(String code, String message, String error, ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody data) {
            super(code, message, error);
            this.data = data;
        }
    }

    /**
     * The fixed manufacturer value and serialNumber pick the asset. On a 404 the result is
     * JsonNull.INSTANCE rather than null, so a caller can tell "no such asset" apart from other
     * errors.
     */
    public static void getUserTorishimaAsset(OnUserInfoCompletionHandler completionHandler,
                                             String serialNumber){
        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        if (accountID == null){
            completionHandler.onResponse("accountID not found",null);
            return;
        }
        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en
        final String serialNo = serialNumber;
        String deviceLanguage = Locale.getDefault().getLanguage();
        // The path language is "ja" only for a Japanese device; every other language falls back to
        // "en". For example, a French device sends "en" in the path but still sends "fr" in the
        // locale header.
        String language = "en";
        // only Japanese is served besides English
        if (deviceLanguage.equals("ja") || deviceLanguage.equals("JA")) {
            language = deviceLanguage;
        } else {
            language = "en";
        }
        final String lang = language;

        // Each request builds its own client, which means no connection pool is shared between
        // calls. Connect, read and write are each limited to 60 seconds, and each limit applies
        // separately.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        // Retrofit requires the base URL to end with "/". The relative paths in the interfaces are
        // resolved against it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.GetTorishimaAsset getTorishimaAsset = retrofit.create(ITTiAlertGetiAlertData.GetTorishimaAsset.class);
        Call<ITTiAlertGetiAlertData.GetTorishimaAssetResponse> call = getTorishimaAsset.getTorishimaAsset(
                "torishima",
                serialNo,
                lang,
                KeyStoreController.getKeyStore().getString("sessionid",null),
                accountID,
                languageToUse,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion()
        );

        // On Android, Retrofit delivers these callbacks on the main thread. That is why the
        // handlers, and the Toasts in changeAccount, can touch the UI directly.
        call.enqueue(new Callback<ITTiAlertGetiAlertData.GetTorishimaAssetResponse>() {
            @Override
            public void onResponse(Call<ITTiAlertGetiAlertData.GetTorishimaAssetResponse> call, Response<GetTorishimaAssetResponse> response) {
                if (response.isSuccessful()) {

                    ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody data = response.body().data;
                    completionHandler.onResponse(null, data);


                } else {
                    // error response, no access to resource?
                    try {
                        // The error body is expected to be JSON with a string "message". Any of
                        // these sends the caller to the catch block and the generic server error
                        // text: a missing body, invalid JSON, a missing key (JSONObject.get
                        // throws), or a non-string value (ClassCastException).
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        int code = response.raw().code();
                        if(code == 404){
                            // A non-null JsonNull marks "not found". Other errors pass null, so
                            // both the error text and the type of the result matter to the caller.
                            JsonNull jn = JsonNull.INSTANCE;
                            completionHandler.onResponse(err, jn);
                        }else{
                            completionHandler.onResponse(err, null);
                        }

                    } catch (Exception e){
                        String err = App.context.getString(R.string.server_com_error);
                        completionHandler.onResponse(err, null);
                    }

                }
            }

            @Override
            public void onFailure(Call<ITTiAlertGetiAlertData.GetTorishimaAssetResponse> call, Throwable t) {
                // something went completely south (like no internet connection)
                String err = App.context.getString(R.string.server_com_error);
                completionHandler.onResponse(err, null);

            }
        });
    }

    /**
     * The current account is the source and successfullAssets is the destination account. Outcomes
     * reach the caller in three forms: (null, true) on success, (null, false) on an HTTP error
     * with the message dropped, and (error text, null) when there is no response at all.
     */
    public static void transferAsset( String successfullAssets, TransferAssetFragment2.TransferAssets assets,
                                      OnUserInfoCompletionHandler completionHandler){

        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.TransferAsset transferAsset = retrofit.create(ITTiAlertGetiAlertData.TransferAsset.class);
        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en

        Call<ResponseBody> call = transferAsset.assetTransfer(
        KeyStoreController.getKeyStore().getString("sessionid",null),
                "application/json",
                accountID,
                languageToUse,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                accountID,
                successfullAssets,
                assets
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    completionHandler.onResponse(null, true);

                } else {
                    // error response, no access to resource?
                    completionHandler.onResponse(null, false);

                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // something went completely south (like no internet connection)
                completionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
            }
        });
    }

    /**
     * The raw bytes are sent base64-encoded inside a JSON string, so the body is about a third
     * larger than the data. For example, 10 bytes become ceil(10/3)*4 = 16 characters.
     */
    public static void uploadUserMQTTData(byte[] data, String topicID,
            OnUserInfoCompletionHandler completionHandler){
        // NO_WRAP keeps the output on a single line. Without it, Base64 inserts line breaks into
        // the string that is sent.
        final String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        ITTiAlertGetiAlertData.Payload payload = new ITTiAlertGetiAlertData.Payload(base64);

        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.UploadMQTTData dataUpload = retrofit.create(ITTiAlertGetiAlertData.UploadMQTTData.class);
        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en

        Call<ResponseBody> call = dataUpload.uploadMQTTData(
                KeyStoreController.getKeyStore().getString("sessionid",null),
                "application/json",
                accountID,
                languageToUse,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                topicID,
                payload
        );



        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    //response success, access to resource
                    ResponseBody dataResponse = response.body();
                    // The ResponseBody is passed on unread. The caller owns it and must read or
                    // close it to release the connection.
                    completionHandler.onResponse(null, dataResponse);

                } else {
                    //error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        int code = response.raw().code();

                        completionHandler.onResponse(err, null);

                    } catch (Exception e){

                        String err = App.context.getString(R.string.server_com_error);
                        completionHandler.onResponse(err, null);

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // something went completely south (like no internet connection)
                completionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
            }
        });
    }

    /**
     * The result is the Mobile record. A 404 is turned into the literal "not found" instead of the
     * server's message, so callers can match that exact text.
     */
    public static void getUserMobileVersion(OnUserInfoCompletionHandler completionHandler){

        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.GetMobileVersion getMobileVersion = retrofit.create(ITTiAlertGetiAlertData.GetMobileVersion.class);
        Call<ITTiAlertGetiAlertData.GetMobileVersionResponse> call = getMobileVersion.getMobileVersion(

                languageToUse,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion()
        );

        call.enqueue(new Callback<ITTiAlertGetiAlertData.GetMobileVersionResponse>() {
            @Override
            public void onResponse(Call<ITTiAlertGetiAlertData.GetMobileVersionResponse> call, Response<GetMobileVersionResponse> response) {
                if (response.isSuccessful()) {

                    ITTiAlertGetiAlertData.GetMobileVersionResponse.Mobile data = response.body().data;
                    completionHandler.onResponse(null, data);


                } else {
                    // error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        int code = response.raw().code();
                        if(code == 404){
                            completionHandler.onResponse("not found", null);
                        }else{
                            completionHandler.onResponse(err, null);
                        }

                    } catch (Exception e){

                        String err = App.context.getString(R.string.server_com_error);
                        completionHandler.onResponse(err, null);

                    }

                }
            }

            @Override
            public void onFailure(Call<ITTiAlertGetiAlertData.GetMobileVersionResponse> call, Throwable t) {
                // something went completely south (like no internet connection)
                String err = App.context.getString(R.string.server_com_error);
                completionHandler.onResponse(err, null);

            }
        });
    }

    /**
     * obj is sent unchanged as the JSON request body. The shape the server expects is set entirely
     * by the caller.
     */
    public static void updateUserMobileClientVersion(OnUserInfoCompletionHandler completionHandler, JsonObject obj){
        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en
        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        if (accountID == null){
            completionHandler.onResponse("accountID not found",null);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.UpdateMobileClientVersion updateUserMobileVersion = retrofit.create(ITTiAlertGetiAlertData.UpdateMobileClientVersion.class);
        Call<ResponseBody> call = updateUserMobileVersion.updateMobileClientVersion(
                KeyStoreController.getKeyStore().getString("sessionid",null),
                accountID,
                languageToUse,
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                obj
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The response body is ignored. A fresh non-null Object is only a success
                    // marker for the caller.
                    completionHandler.onResponse(null, new Object());

                } else {
                    // error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        completionHandler.onResponse(err, null);

                    } catch (Exception e){

                        String err = App.context.getString(R.string.server_com_error);
                        completionHandler.onResponse(err, null);

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //TODO: Server connection error. Take action (retry or show message)
                String err = App.context.getString(R.string.server_com_error);
                completionHandler.onResponse(err, null);
            }
        });
    }



    /**
     * fromAccountID goes into the URL path, while the accountid header carries the stored account.
     * On success, the string in the response's data field is the result.
     */
    public static void changeAccount(OnUserInfoCompletionHandler completionHandler, String fromAccountID){
        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        if (accountID == null){
            completionHandler.onResponse("Please select an account",null);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.ChangeAccount changeAccount = retrofit.create(ITTiAlertGetiAlertData.ChangeAccount.class);
        Call<ITTiAlertGetiAlertData.ChangeAccountResponse> call = changeAccount.changeAccount(
                fromAccountID,
                KeyStoreController.getKeyStore().getString("sessionid",null),
                accountID,
                Locale.getDefault().getLanguage(),
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion()
        );

        call.enqueue(new Callback<ITTiAlertGetiAlertData.ChangeAccountResponse>() {
            @Override
            public void onResponse(Call<ITTiAlertGetiAlertData.ChangeAccountResponse> call, Response<ChangeAccountResponse> response) {
                if (response.isSuccessful()) {
                    String tokenData = response.body().data;
                    completionHandler.onResponse(null, tokenData);

                } else {
                    // error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        // Every failure path shows a long Toast and also passes the same text to
                        // the handler. A caller that shows its own message would show it a second
                        // time.
                        Toast.makeText(App.context, err, Toast.LENGTH_LONG).show();
                        completionHandler.onResponse(err, null);

                    } catch (Exception e){

                        Toast.makeText(App.context, App.context.getString(R.string.server_com_error), Toast.LENGTH_LONG).show();
                        completionHandler.onResponse(App.context.getString(R.string.server_com_error), null);

                    }
                }
            }

            @Override
            public void onFailure(Call<ITTiAlertGetiAlertData.ChangeAccountResponse> call, Throwable t) {
                Toast.makeText(App.context, App.context.getString(R.string.server_com_error), Toast.LENGTH_LONG).show();
                completionHandler.onResponse(App.context.getString(R.string.server_com_error), null);
            }
        });
    }

    /**
     * There is no completion handler, so the caller learns nothing about the outcome. Only the
     * session token and the common headers are sent; no account id is included.
     */
    public static void logout(){
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.AwsLogout awsLogout = retrofit.create(ITTiAlertGetiAlertData.AwsLogout.class);
        Call<ResponseBody> call = awsLogout.logout(
                KeyStoreController.getKeyStore().getString("sessionid",null),
                Locale.getDefault().getLanguage(),
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion()
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    String data;
                    try {
                        data = response.body().string();
                        JSONObject jObj = new JSONObject(data);
                        String message = (String) jObj.get("message");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        e.getLocalizedMessage();
                    } catch (IOException e) {
                        e.printStackTrace();
                        e.getLocalizedMessage();
                    }
                } else {
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");


                    } catch (Exception e){

                        String err = App.context.getString(R.string.server_com_error);


                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String err = App.context.getString(R.string.server_com_error);

            }
        });
    }


    /**
     * The stored email both selects the user in the path and goes in as a header-free path value.
     * Success is reported as a non-null Object, because the body is not read.
     */
    public static void deleteUser(OnUserInfoCompletionHandler completionHandler) {
        String email = KeyStoreController.getKeyStore().getString("email","");
        if (email == null){
            completionHandler.onResponse("Email not found",null);
            return;
        }

        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.DeleteUserInfo deleteUserInfo = retrofit.create(ITTiAlertGetiAlertData.DeleteUserInfo.class);
        Call<ResponseBody> call = deleteUserInfo.deleteUser(
                email,
                KeyStoreController.getKeyStore().getString("sessionid",null),
                accountID,
                Locale.getDefault().getLanguage(),
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion()
        );

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    completionHandler.onResponse(null, new Object());

                } else {
                    // error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        completionHandler.onResponse(err, null);

                    } catch (Exception e){

                        String err = App.context.getString(R.string.server_com_error);
                        completionHandler.onResponse(err, null);

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                String err = App.context.getString(R.string.server_com_error);
                completionHandler.onResponse(err, null);

            }
        });
    }

    /**
     * sensorBody is serialized by Gson as the JSON body. On success the response's data map is
     * handed on as a raw HashMap.
     */
    public static void createUserSensor(OnUserInfoCompletionHandler completionHandler, CreateSensorResponse.CreateSensorBody sensorBody){
        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        if (accountID == null){
            completionHandler.onResponse("accountID not found",null);
            return;
        }

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.CreateSensor createSensor = retrofit.create(ITTiAlertGetiAlertData.CreateSensor.class);
        Call<ITTiAlertGetiAlertData.CreateSensorResponse> call = createSensor.createSensor(
                KeyStoreController.getKeyStore().getString("sessionid",null),
                accountID,
                Locale.getDefault().getLanguage(),
                ITTiAlertGetiAlertData.getAppVersion(),
                ITTiAlertGetiAlertData.getPlatform(),
                ITTiAlertGetiAlertData.getPlatformVersion(),
                sensorBody
        );

        call.enqueue(new Callback<ITTiAlertGetiAlertData.CreateSensorResponse>() {
            @Override
            public void onResponse(Call<ITTiAlertGetiAlertData.CreateSensorResponse> call, Response<ITTiAlertGetiAlertData.CreateSensorResponse> response) {
                if (response.isSuccessful()) {
                    HashMap data = response.body().data;
                    completionHandler.onResponse(null, data);

                } else {
                    // error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        int code = response.raw().code();
                        // A 403 is reported with the literal "exists" instead of the server
                        // message. Callers compare against that exact string.
                        if(code == 403){
                            completionHandler.onResponse("exists", null);
                        }else{
                            completionHandler.onResponse(err, null);
                        }

                    } catch (Exception e){

                        String err = App.context.getString(R.string.server_com_error);
                        completionHandler.onResponse(err, null);

                    }

                }
            }

            @Override
            public void onFailure(Call<ITTiAlertGetiAlertData.CreateSensorResponse> call, Throwable t) {
                // something went completely south (like no internet connection)
                String err = App.context.getString(R.string.server_com_error);
                completionHandler.onResponse(err, null);
            }
        });
    }
}
