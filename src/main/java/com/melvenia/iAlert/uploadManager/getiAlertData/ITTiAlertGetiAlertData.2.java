package com.melvenia.iAlert.uploadManager.getiAlertData;

import android.util.Log;
import android.widget.Toast;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.userdetails.KeyStoreController;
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

// Calls the remote service to read and change user, account hierarchy, baseline FFT
// and diagnostics data.
public class ITTiAlertGetiAlertData {
    /**
     * Fetches the user by email. The email is a path segment, so Retrofit URL-encodes it before
     * sending.
     */
    private interface GetUserInfo{
        @GET("api/v1/users/{email}")
        Call<GetUserInfoResponse> getUser(@Path("email") String email,@Header("Authorization") String token, @Header("accountid") String accountID, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion);
    }

    /**
     * Reads the key set from a fixed path. It sends only the client headers, with no
     * Authorization, account or locale, so nothing from the key store is needed.
     */
    private interface JWKS {
        @GET("sensor/portal/jwks.json")
        Call<JwksResponse> getJwks(@Header("Content-type") String contentType,@Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion);
    }

    /**
     * Same path as GetUserInfo with PUT. The Data object is written by Gson as the request body.
     */
    private interface UpdateUserInfo{
        @PUT("api/v1/users/{email}")
        Call<UpdateUserInfoResponse> updateUser(@Path("email") String email,@Header("Authorization") String token, @Header("accountid") String accountID, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform,@Header("platformversion") String platformVersion , @Body UpdateUserInfoResponse.Data data);
    }

    /**
     * The account ID is both the path segment and the accountid header. The caller passes the same
     * value to both.
     */
    private interface GetAccountHierarchy{
        @GET("api/v1/account/hierarchy/{accountID}")
        Call<GetAccountHierarchyResponse> getAccountHierarchy(@Path("accountID") String accountID,@Header("Authorization") String token, @Header("accountid") String accountIdHeader, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion);
    }

    /**
     * accountId, size and excludeSplitFft go in the query string, the rest as headers.
     */
    private interface GetBaselineFFTs{
        @GET("api/v2/baseline-ffts")
        Call<GetBaselineFFTsResponse> getBaselineFFTs(@Header("Authorization") String token, @Header("accountid") String accountIdHeader, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion, @Query("accountId") String accountID,@Query("size") int size, @Query("excludeSplitFft") boolean excludeSplitFft);
    }

    /**
     * The new baseline is posted as a JSON body built from CreateUserBaselineBody.
     */
    private interface CreateBaselineFFT{
        @POST("api/v2/baseline-ffts")
        Call<CreateUserBaselineFFTResponse> createBaselineFFT(@Header("Authorization") String token, @Header("accountid") String accountIdHeader, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion,@Body CreateUserBaselineFFTResponse.CreateUserBaselineBody createUserBaselineBody);
    }

    /**
     * Reply type of UpdateUserInfo. Its Data class is also the request body for that call.
     */
    public static class UpdateUserInfoResponse extends APIResponse{
        public Data data;
        public UpdateUserInfoResponse(String status, String message, String reason, Data data) {
            super(status, message, reason);
            this.data = data;
        }

        /**
         * Field names are the JSON keys Gson reads and writes, so renaming a field changes what is
         * sent and read.
         */
        public static class Data {
            public String emailAlternative;
            public String firstName;
            public String lastName;
            public String title;
            public String phone;
            public String phoneAlternative;
            public String companyName;
            public HashMap<String, Boolean> subscriptions ;

            /**
             * subscriptions is taken as a raw HashMap, so its key and value types are not checked
             * at compile time.
             */
            public Data(String emailAlternative, String firstName, String lastName, String title, String phone, String phoneAlternative, String companyName, HashMap subscriptions) {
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

        public GetAccountHierarchyResponse(String status, String message, String reason, Data data) {
            super(status, message, reason);
            this.data = data;
        }

        /**
         * Gson fills these fields from the "name" and "hierarchy" keys of the reply's data object.
         */
        public static class Data {
            public Data(String name, Hierarchy hierarchy) {
                this.name = name;
                this.hierarchy = hierarchy;
            }

            public String name;
            public Hierarchy hierarchy;
        }
    }

    /**
     * data is a raw HashMap, so Gson decodes nested JSON into maps, lists, strings, booleans and
     * Double numbers. A whole number such as 5 arrives as 5.0.
     */
    public static class CreateUserBaselineFFTResponse extends APIResponse{
        public HashMap data;

        public CreateUserBaselineFFTResponse(String status, String message, String reason, HashMap data) {
            super(status, message, reason);
            this.data = data;
        }

        /**
         * Request body for CreateBaselineFFT. Its field names are the JSON keys sent.
         */
        public static class CreateUserBaselineBody {
            public HashMap<String, String> fftType;
            public long fftRecordTs;
            public String fftSensorId;

            public CreateUserBaselineBody(HashMap<String,String> fftType, long fftRecordTs, String fftSensorId) {
                this.fftType = fftType;
                this.fftRecordTs = fftRecordTs;
                this.fftSensorId = fftSensorId;
            }
        }
    }

    /**
     * Gson fills keys from the reply's "keys" array. It stays null when the reply has no such key.
     */
    public static class JwksResponse extends APIResponse{
        public Keys[] keys;

        public JwksResponse(Keys []keys) {
            this.keys = keys;
        }

            public static class Keys {
                public String alg ;
                public String e ;
                public String kid ;
                public String kty ;
                public String n ;
                public String use;

                public Keys(String alg,String e,String kid,String kty, String n,String use) {
                    this.alg = alg;
                    this.e = e;
                    this.kid = kid;
                    this.kty = kty;
                    this.n = n;
                    this.use = use;
                }
            }
        }

    /**
     * Handler contract used throughout this class: onResponse(error, result), where a null error
     * means success and a non-null error comes with a null result. The 409 on create and the 404
     * on delete are the only cases that pass both.
     */
    public static void getUserInformation(final OnUserInfoCompletionHandler handler) {
        String email = KeyStoreController.getKeyStore().getString("email", null);

        if (email != null) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");


            // Each call builds its own client with 60-second connect, read and write timeouts. A
            // stalled request can wait about a minute in a phase before onFailure runs.
            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            // Retrofit requires the base URL to end in "/". The relative paths in the interfaces
            // above are resolved against it.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://backend.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            GetUserInfo client = retrofit.create(GetUserInfo.class);

            // Only the language code is sent, e.g. "en" for English (United States). The country
            // part of the locale is dropped.
            String language = Locale.getDefault().getLanguage();
            // The stored sessionid goes out as the Authorization header as it stands. Retrofit
            // drops a header whose value is null, so with no stored session no Authorization
            // header is sent.
            Call<GetUserInfoResponse> call = client.getUser(email,KeyStoreController.getKeyStore().getString("sessionid", null),accountID,language,getAppVersion(),getPlatform(),getPlatformVersion());
            // Retrofit on Android delivers enqueue callbacks on the main thread, which is what
            // lets the Toasts below be shown straight from them.
            call.enqueue(new Callback<GetUserInfoResponse>() {
                @Override
                public void onResponse(Call<GetUserInfoResponse> call, Response<GetUserInfoResponse> response) {
                    if (response.isSuccessful() == true) {
                        GetUserInfoResponse.Data retVal = response.body().data;
                        handler.onResponse(null, retVal);
                    } else {
                        try {
                            String errResp = response.errorBody().string();
                            // The cast needs "message" to be a JSON string. A missing key, a
                            // non-string value, an empty body or a body that is not JSON all land
                            // in the catch and become the generic server error. The same holds in
                            // every error branch below that reads "message".
                            JSONObject json = new JSONObject(errResp);
                            String message = (String) json.get("message");
                            // Both error paths in this method toast before calling the handler, so
                            // the user sees the error even if the caller ignores it.
                            Toast.makeText(App.context, message, Toast.LENGTH_LONG).show();
                            handler.onResponse(message, null);
                        } catch (Exception e) {
                            Toast.makeText(App.context, App.context.getString(R.string.server_com_error), Toast.LENGTH_LONG).show();
                            handler.onResponse(App.context.getString(R.string.server_com_error), null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetUserInfoResponse> call, Throwable t) {
                    Toast.makeText(App.context, App.context.getString(R.string.server_com_error), Toast.LENGTH_LONG).show();
                    handler.onResponse(App.context.getString(R.string.server_com_error), null);
                }
            });
        } else {
            // With no stored email the handler runs at once, on the caller's thread, before this
            // method returns. With an email it runs later from the callback.
            handler.onResponse("Email has not been previously stored locally on your phone", null);
        }
    }

    /**
     * On success the handler gets the key array as its result.
     */
    public static void retrieveJwks(final OnUserInfoCompletionHandler handler){
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://backend.example/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        JWKS client = retrofit.create(JWKS.class);
        Call<JwksResponse> call = client.getJwks("application/json",getAppVersion(),getPlatform(),getPlatformVersion());
        call.enqueue(new Callback<JwksResponse>() {
            @Override
            public void onResponse(Call<JwksResponse> call, Response<JwksResponse> response) {
                if(response.isSuccessful() == true){
                    JwksResponse.Keys[] retVal = response.body().keys;
                    handler.onResponse(null, retVal);
                }
            }

            @Override
            public void onFailure(Call<JwksResponse> call, Throwable t) {
                Log.d("jwk",t.getMessage());
            }
        });
    }

    /**
     * The given Data is sent as the whole PUT body. Gson leaves out null fields by default, so
     * only the fields that are set are sent.
     */
    public static void updateUserInformation(final OnUserInfoCompletionHandler handler, UpdateUserInfoResponse.Data data) {
        String email = KeyStoreController.getKeyStore().getString("email", "");

        if(email!= null) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://backend.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateUserInfo client = retrofit.create(UpdateUserInfo.class);

            String language = Locale.getDefault().getLanguage();
            Call<UpdateUserInfoResponse> call = client.updateUser(email,KeyStoreController.getKeyStore().getString("sessionid", null),accountID,language,getAppVersion(),getPlatform(),getPlatformVersion(),data);
            call.enqueue(new Callback<UpdateUserInfoResponse>() {
                @Override
                public void onResponse(Call<UpdateUserInfoResponse> call, Response<UpdateUserInfoResponse> response) {
                    if (response.isSuccessful() == true) {
                        // Unlike getUserInformation, the whole response object is passed on, not
                        // just its data.
                        UpdateUserInfoResponse retVal = response.body();
                        handler.onResponse(null, retVal);
                    } else {
                        try {
                            String errResp = response.errorBody().string();
                            JSONObject json = new JSONObject(errResp);
                            String message = (String) json.get("message");
                            handler.onResponse(message, null);
                        } catch (Exception e) {
                            String errMessage = App.context.getString(R.string.server_com_error);
                            handler.onResponse(errMessage, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<UpdateUserInfoResponse> call, Throwable t) {
                    Toast.makeText(App.context, App.context.getString(R.string.server_com_error), Toast.LENGTH_LONG).show();
                    String errMessage = App.context.getString(R.string.server_com_error);
                    handler.onResponse(errMessage, null);
                }
            });
        }else{
            handler.onResponse("Email not found",null);
        }
    }

    /**
     * Reachability is checked first. With no connection the handler gets the no_connection text at
     * once, even when accountID is null.
     */
    public static void getUserAccountHierarchy(String accountID, final OnUserInfoCompletionHandler handler) {
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://backend.example/")
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                GetAccountHierarchy client = retrofit.create(GetAccountHierarchy.class);

                String language = Locale.getDefault().getLanguage();

                // accountID fills both the path segment and the accountid header. The hierarchy is
                // always asked for the account passed in, not the one in the key store.
                Call<GetAccountHierarchyResponse> call = client.getAccountHierarchy(accountID, KeyStoreController.getKeyStore().getString("sessionid", null), accountID, language,getAppVersion(),getPlatform(),getPlatformVersion());
                call.enqueue(new Callback<GetAccountHierarchyResponse>() {
                    @Override
                    public void onResponse(Call<GetAccountHierarchyResponse> call, Response<GetAccountHierarchyResponse> response) {
                        if (response.isSuccessful() == true) {
                            GetAccountHierarchyResponse.Data retVal = response.body().data;
                            handler.onResponse(null, retVal);
                        } else {
                            try {
                                String errResp = response.errorBody().string();
                                JSONObject json = new JSONObject(errResp);
                                String message = (String) json.get("message");
                                handler.onResponse(message, null);
                            } catch (Exception e) {
                                String message = App.context.getString(R.string.server_com_error);
                                handler.onResponse(message, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetAccountHierarchyResponse> call, Throwable t) {
                        String message = App.context.getString(R.string.server_com_error);
                        handler.onResponse(message, null);
                    }
                });
            } else {
                handler.onResponse("accountID not found", null);
            }
        }else{
            handler.onResponse(App.context.getString(R.string.no_connection),null);
        }
    }

    /**
     * On success the handler gets the reply's data map.
     */
    public static void getUserBaselineFFTs(String accountID, final OnUserInfoCompletionHandler handler) {
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://backend.example/")
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                GetBaselineFFTs client = retrofit.create(GetBaselineFFTs.class);

                String language = Locale.getDefault().getLanguage();

                // accountID is sent twice, as the accountid header and the accountId query
                // parameter. Up to 10000 baselines are asked for in one page, and excludeSplitFft
                // is always true here.
                Call<GetBaselineFFTsResponse> call = client.getBaselineFFTs(KeyStoreController.getKeyStore().getString("sessionid", null), accountID,language,getAppVersion(),getPlatform(),getPlatformVersion(), accountID,10000,true);
                call.enqueue(new Callback<GetBaselineFFTsResponse>() {
                    @Override
                    public void onResponse(Call<GetBaselineFFTsResponse> call, Response<GetBaselineFFTsResponse> response) {
                        if (response.isSuccessful() == true) {
                            HashMap retVal = response.body().data;
                            handler.onResponse(null, retVal);
                        } else {
                            try {
                                String errResp = response.errorBody().string();
                                JSONObject json = new JSONObject(errResp);
                                String message = (String) json.get("message");
                                handler.onResponse(message, null);
                            } catch (Exception e) {
                                String message = App.context.getString(R.string.server_com_error);
                                handler.onResponse(message, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetBaselineFFTsResponse> call, Throwable t) {
                        String message = App.context.getString(R.string.server_com_error);
                        handler.onResponse(message, null);
                    }
                });
            } else {
                handler.onResponse("accountID not found", null);
            }
        }else{
            handler.onResponse(App.context.getString(R.string.no_connection),null);
        }

    }

    /**
     * Posts a new baseline for accountID, sent as the accountid header. On success the handler
     * gets the reply's data map.
     */
    public static void createUserBaselineFFT(String accountID, final OnUserInfoCompletionHandler handler, CreateUserBaselineFFTResponse.CreateUserBaselineBody createUserBaselineBody) {
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://backend.example/")
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                CreateBaselineFFT client = retrofit.create(CreateBaselineFFT.class);

                String language = Locale.getDefault().getLanguage();

                Call<CreateUserBaselineFFTResponse> call = client.createBaselineFFT(KeyStoreController.getKeyStore().getString("sessionid", null), accountID,language,getAppVersion(),getPlatform(),getPlatformVersion(), createUserBaselineBody );
                call.enqueue(new Callback<CreateUserBaselineFFTResponse>() {
                    @Override
                    public void onResponse(Call<CreateUserBaselineFFTResponse> call, Response<CreateUserBaselineFFTResponse> response) {
                        if (response.isSuccessful() == true) {
                            HashMap retVal = response.body().data;
                            handler.onResponse(null, retVal);
                        } else {
                            try {
                                // A 409 is the only error that passes a payload: the body's
                                // "reason" and its "data" object go to the handler, parsed with
                                // Gson rather than org.json. A missing "reason" ends in the catch.
                                // A missing "data" is passed on as null.
                                if (response.raw().code()==409){
                                    String errResp = response.errorBody().string();
                                    JsonObject json = new JsonParser().parse(errResp).getAsJsonObject();
                                    String reason = json.get("reason").getAsString();
                                    JsonObject data = json.getAsJsonObject("data");
                                    handler.onResponse(reason, data);
                                }
                                else {
                                    String errResp = response.errorBody().string();
                                    JSONObject json = new JSONObject(errResp);
                                    String message = (String) json.get("message");
                                    handler.onResponse(message, null);
                                }
                            } catch (Exception e) {
                                String message = App.context.getString(R.string.server_com_error);
                                handler.onResponse(message, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<CreateUserBaselineFFTResponse> call, Throwable t) {
                        String message = App.context.getString(R.string.server_com_error);
                        handler.onResponse(message, null);
                    }
                });
            } else {
                handler.onResponse("accountID not found", null);
            }
        }else{
            handler.onResponse(App.context.getString(R.string.no_connection),null);
        }
    }

    /**
     * Deletes by numeric ID, using the accountID stored in the key store rather than a parameter.
     */
    public static void deleteUserBaselineFFT(final OnUserInfoCompletionHandler handler, String fftId) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        if (accountID != null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://backend.example/")
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            DeleteBaselineFFT client = retrofit.create(DeleteBaselineFFT.class);

            String language = Locale.getDefault().getLanguage();

            // fftId is parsed as a double and then cast, so "12.0" becomes 12 and "12.7" is cut to
            // 12. Text that is not a number throws NumberFormatException here, before anything is
            // queued, and the handler is never called.
            Call<DeleteBaselineFFTResponse> call = client.deleteBaselineFFT((int)Double.valueOf(fftId).doubleValue(), KeyStoreController.getKeyStore().getString("sessionid", null), accountID,language,getAppVersion(),getPlatform(),getPlatformVersion() );
            call.enqueue(new Callback<DeleteBaselineFFTResponse>() {
                @Override
                public void onResponse(Call<DeleteBaselineFFTResponse> call, Response<DeleteBaselineFFTResponse> response) {
                    if (response.isSuccessful() == true) {
                        String retVal = response.body().data;
                        // On success the handler gets the fixed string "success", not the body's
                        // data.
                        handler.onResponse(null, "success");
                    } else {
                        try {
                            // A 404 still passes "success" to the handler, together with the
                            // server's reason, so an FFT the server no longer has counts as
                            // deleted. A 404 body without a string "reason" falls to the catch and
                            // reports the generic server error instead.
                            if (response.raw().code()==404){
                                String errResp = response.errorBody().string();
                                JsonObject json = new JsonParser().parse(errResp).getAsJsonObject();
                                String reason = json.get("reason").getAsString();
                                handler.onResponse(reason, "success");
                            }
                            else {
                                String errResp = response.errorBody().string();
                                JSONObject json = new JSONObject(errResp);
                                String message = (String) json.get("message");
                                handler.onResponse(message, null);
                            }
                        } catch (Exception e) {
                            String message = App.context.getString(R.string.server_com_error);
                            handler.onResponse(message, null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<DeleteBaselineFFTResponse> call, Throwable t) {
                    String message = App.context.getString(R.string.server_com_error);
                    handler.onResponse(message, null);
                }
            });
        } else {
            handler.onResponse("accountID not found", null);
        }
    }

    /**
     * On success the handler gets the reply's data as a Gson JsonObject.
     */
    public static void getUserAccountDiagnostics( String accountID, final String cacheKey, final OnUserInfoCompletionHandler handler) {


        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://backend.example/")
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                GetAccountDiagnostics client = retrofit.create(GetAccountDiagnostics.class);

                String language = Locale.getDefault().getLanguage();

                Call<GetAccountDiagnosticsResponse> call;

                // A null cacheKey selects the plain query. Otherwise the key goes as an extra
                // argument to the other endpoint. Page size 20 and sort "created,asc" are the same
                // in both branches.
                if(cacheKey==null){
                    call= client.getAccountDiagnostics(KeyStoreController.getKeyStore().getString("sessionid", null), accountID,language,getAppVersion(),getPlatform(),getPlatformVersion(),20,"created,asc", accountID);
                }else{
                    call = client.getAccountDiagnosticsWithoutCached(KeyStoreController.getKeyStore().getString("sessionid", null), accountID,language,getAppVersion(),getPlatform(),getPlatformVersion(),20,"created,asc", accountID,cacheKey);
                }

                call.enqueue(new Callback<GetAccountDiagnosticsResponse>() {
                    @Override
                    public void onResponse(Call<GetAccountDiagnosticsResponse> call, Response<GetAccountDiagnosticsResponse> response) {
                        if (response.isSuccessful() == true) {
                            JsonObject retVal = response.body().data;
                            handler.onResponse(null, retVal);
                        } else {
                            try {
                                String errResp = response.errorBody().string();
                                JSONObject json = new JSONObject(errResp);
                                String message = (String) json.get("message");
                                String errorMessage = message;
                                int statusCode = response.raw().code();
                                // The 404 rewrite only happens once the error body has parsed and
                                // held a string "message". A 404 whose body fails that ends in the
                                // catch and reports the generic server error, not "not found".
                                if (statusCode == 404){
                                    errorMessage = "not found";
                                }
                                handler.onResponse(errorMessage, null);
                            } catch (Exception e) {
                                String message = App.context.getString(R.string.server_com_error);
                                handler.onResponse(message, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<GetAccountDiagnosticsResponse> call, Throwable t) {
                        String message = App.context.getString(R.string.server_com_error);
                        handler.onResponse(message, null);
                    }
                });
            } else {
                handler.onResponse("accountID not found", null);
            }
        }else{
            handler.onResponse(App.context.getString(R.string.no_connection),null);
        }
    }

}
