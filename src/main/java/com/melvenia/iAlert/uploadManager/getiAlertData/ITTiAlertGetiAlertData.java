package com.melvenia.iAlert.uploadManager.getiAlertData;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.iAlert.equipactivities.EquipInterface;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnEquipInfoCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetSerialNoHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnGetWeeklyTrendsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnIAlertDataUploadHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendAnsiCompetitorsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendFramesCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendModelsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendPositionsCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendRequestCompletionListener;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendSerialCheckCompletionHandler;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnSendSizeCompletionHandler;
import com.melvenia.userdetails.ITTPrismParameters;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;
import com.melvenia.userdetails.SoapCallManager;
import com.melvenia.userdetails.SoapCompletionHandler;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Static helpers that wrap payloads under "RESERVED" for the SOAP backend, plus an instance-level
 * RPD fetch over REST with an offline cache.
 */
public class ITTiAlertGetiAlertData
{
    public static final String API_URL = "https://api.pumpmonitor.example/";
    private static JSONObject container2;
    private static String selecteddevice;
    private static final HashMap<String, String> headerMap = new HashMap<>();
    private String equipdetails;
    private String morequipdetails;
    private String myRpd;
    private EquipInterface myactivity;
    private Bitmap mybitmap;
    private String mycurve;
    private String sessionId;

    // Headers sent with every REST call
    static
    {
        // Fixed at class load. The getters below read these entries rather than recomputing them.
        headerMap.put("appversion", getApplicationVersion());
        headerMap.put("platform", "Android");
        headerMap.put("platformversion", String.valueOf(Build.VERSION.SDK_INT));
    }

/*******************************SOAP REQUEST TO BACKEND********************************************/

    private static String getApplicationVersion()
    {
        return "3.0.45";
    }
    public static String getAppVersion()
    {

        return headerMap.get("appversion");


    }
    public static String getPlatform()
    {
        return headerMap.get("platform");
    }
    public static String getPlatformVersion()
    {
        return headerMap.get("platformversion");
    }

    public EquipInterface getMyactivity()
    {
        return myactivity;
    }

    public void setMyactivity(EquipInterface myactivity)
    {
        this.myactivity = myactivity;
    }

    /**
     * selecteddevice is static, so every instance shares it and the last constructed value wins.
     */
    public ITTiAlertGetiAlertData(String selectedDevice)
    {
        selecteddevice = selectedDevice;
    }
    public void loadiAlertidIndormation()
    {
        ITTPrismParameters T = new ITTPrismParameters();
    }

    /**
     * The payload is always wrapped as {"RESERVED": data}. If wrapping fails, the request still
     * goes out with whatever obj holds.
     */
    public static void sendRequest(String session, String moduleName, String methodName, String data, OnSendRequestCompletionListener handler)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("RESERVED", data);
        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        sendRequestImp(session, moduleName, methodName, obj.toString(), handler);
    }


    /**
     * A null map is sent as an empty object, so RESERVED is always a JSON object for this
     * overload.
     */
    public static void sendRequest(String session, String moduleName, String methodName, HashMap data, OnSendRequestCompletionListener handler)
    {
        JSONObject obj = new JSONObject();
        JSONObject obj2;
        if(data == null)
            obj2 = new JSONObject();
        else
            obj2 = new JSONObject(data);
        try
        {
             obj.put("RESERVED", obj2);
        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        sendRequestImp(session, moduleName, methodName, obj.toString(), handler);
    }

    /**
     * The listener is called exactly once for a reply that parses as JSON or for a connection
     * exception. A reply whose first property is not valid JSON is only logged, and the listener
     * gets no callback.
     */
    private static void sendRequestImp(String session, String moduleName, String methodName, String data, final OnSendRequestCompletionListener handler)
    {
        try {
            new SoapCallManager().setMyhnalder(new SoapCompletionHandler() {

                @Override
                public void doOnPost(String url,Object obj)
                {

                }

                @Override
                public void doOnComplete(SoapObject response, Object obj)
                {
                    JSONObject jsonObj;
                    try
                    {
                        // The JSON text of the reply is read from the first property of the SOAP
                        // response.
                        jsonObj = new JSONObject(response.getProperty(0).toString());
                        handleResponse(jsonObj);
                    }catch (JSONException e1 )
                    {
                        e1.printStackTrace();
                    }
                }

                @Override
                public void doOnException(Exception ex)
                {
                    // Connection failures reach callers as this fixed message with null data.
                    // Every caller treats a non-null first argument as an error.
                    handler.onCompletion("Connection Error",null);
                }

                // Any reply containing SERVLET_ERROR is an error. SERVLET_MESSAGE_DESCR wins over
                // SERVLET_MESSAGE. If neither holds a string, the description stays "", which is
                // still non-null, so callers still treat the reply as an error.
                private void handleResponse(JSONObject jsonObj) throws JSONException
                {
                    if(jsonObj.has("SERVLET_ERROR"))
                    {
                        String errorDesc = "";
                        if(jsonObj.has("SERVLET_MESSAGE_DESCR"))
                        {
                            try {
                                errorDesc = (String)jsonObj.get("SERVLET_MESSAGE_DESCR");
                            } catch (Exception e) {}
                        }
                        else if(jsonObj.has("SERVLET_MESSAGE"))
                        {
                            try {
                                errorDesc = (String)jsonObj.get("SERVLET_MESSAGE");
                            } catch (Exception e) {}
                        }
                        if(errorDesc!= null && errorDesc.equals("Session removed"))
                        {
                        }
                        handler.onCompletion(errorDesc, null);

                    }else
                    {
                        // On success the whole reply object is passed on, and callers read their
                        // payload from its "RESERVED" key.
                        handler.onCompletion(null, jsonObj);;
                    }
                }
            });

        }
        catch(Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * A null payload is sent as an empty object. The upload counts as done only when RESERVED is
     * the string "OK". Any other RESERVED value is returned as the error text, and a missing
     * RESERVED surfaces as the JSONException message.
     */
    public static void sendIAlertData(JSONObject data, final OnIAlertDataUploadHandler handler)
    {
        JSONObject obj = new JSONObject();
        if(data == null)
            data = new JSONObject();
        try
        {
            obj.put("RESERVED", data);
            Log.d("CHECK", obj.toString());

        } catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        sendRequestImp(ITTUser.getInstance().getIttSession(), "BL_MANAGER_IALERT", "uploadIAlertData", obj.toString(), new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String result, JSONObject data)
            {
                if(result != null)
                    handler.onCompletion(result, null);
                else
                {
                    try
                    {
                        if(data.get("RESERVED") instanceof String && ((String)data.get("RESERVED")).equals("OK"))
                        {
                            // result is null on this path, so success is a null error together
                            // with "OK".
                            handler.onCompletion(result, "OK");
                        }else
                        {
                            handler.onCompletion(data.get("RESERVED").toString(), null);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        handler.onCompletion(e.getLocalizedMessage(), null);
                    }
                }
            }
        } );
    }

    /**
     * When RESERVED is not a JSON array, no callback is made.
     */
    public static void getWeeklyTrends(String serialNo, final OnGetWeeklyTrendsCompletionHandler handler)
    {
        HashMap<String,String> data = new HashMap<>();
        data.put("SERIAL_NUMBER",serialNo);
        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_IALERT", "getWeeklyTrends", data, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String result, JSONObject data)
            {
                if(result != null)
                    handler.onCompletion(result, null);
                else
                {
                    try
                    {
                        ArrayList<ReportRecord> reports = new ArrayList<>();
                        if(data.get("RESERVED") instanceof JSONArray)
                        {
                            JSONArray array  = (JSONArray)data.get("RESERVED");
                            // A TypeToken keeps the generic list type through Gson's erasure. The
                            // maps are untyped, so Gson turns JSON numbers in them into Double.
                            Type listType = new TypeToken<ArrayList<HashMap>>(){}.getType();
                            Gson gson = new  Gson();
                            ArrayList<HashMap> mappedList = gson.fromJson(array.toString(), listType);
                            reports =  ReportRecord.createReportRecords(mappedList);
                            handler.onCompletion(result, reports);
                        }
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                        handler.onCompletion(e.getLocalizedMessage(), null);
                    }
                }
            }
        } );

    }
    /**
     * Serves every level of the pump catalogue: no keys returns competitors, and each further key
     * narrows the list. Only the keyless top-level list is sorted, and the fixed entry is moved to
     * index 0 exactly once, even if the reply lacked it. For example, ["B","Goulds","A"] becomes
     * ["Goulds","A","B"]. A non-array RESERVED gives an empty list. A JSONException is swallowed
     * with no callback.
     */
    public static void sendAnsiCompetitorsRequest(final HashMap kValuePairs, final OnSendAnsiCompetitorsCompletionHandler handler)
    {
        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_IALERT", "getAnsiPumpInfo", kValuePairs, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String result, JSONObject data)
            {
                if(result != null)
                    handler.onCompletion(result, null);
                else
                {
                    try
                    {
                        ArrayList<String> items = new ArrayList<String>();
                        JSONArray array = null;
                        if(data.get("RESERVED") instanceof JSONArray)
                        {
                            array = data.getJSONArray("RESERVED");
                            for(int i=0; i<array.length(); i++)
                            {
                                items.add(array.getString(i));
                            }
                            if(kValuePairs == null)
                            {
                                Collections.sort(items);
                                items.remove("Goulds");
                                items.add(0,"Goulds");
                            }
                        }
                        handler.onCompletion(result, items);
                    }catch(JSONException e )
                    {
                    }
                }
            }
        } );
    }

    /**
     * The map is non-null, so the model list is passed through in server order without sorting.
     */
    public static void sendModelsRequest(String competietor,final OnSendModelsCompletionHandler handler)
    {
        HashMap kValuePair = new HashMap<>();
        kValuePair.put("COMPETITOR",competietor);
        sendAnsiCompetitorsRequest(kValuePair, new OnSendAnsiCompetitorsCompletionHandler()
        {
            @Override
            public void onCompletion(String result, ArrayList<String> data)
            {
                handler.onCompletion(result, data);
            }
        });
    }

    /**
     * Adds MODEL to the competitor key so the server returns frames for that model.
     */
    public static void sendFramesRequest(String competetor, String model, final OnSendFramesCompletionHandler handler)
    {
        HashMap kValuePair = new HashMap<>();
        kValuePair.put("COMPETITOR",competetor);
        kValuePair.put("MODEL", model);
        sendAnsiCompetitorsRequest(kValuePair, new OnSendAnsiCompetitorsCompletionHandler()
        {
            @Override
            public void onCompletion(String result, ArrayList<String> data)
            {
                handler.onCompletion(result, data);
            }
        });
    }

    /**
     * Three keys narrow the catalogue to sizes for one frame.
     */
    public static void sendSizeRequest(String competetor, String model, String frame, final OnSendSizeCompletionHandler handler)
    {
        HashMap kValuePair = new HashMap<>();
        kValuePair.put("COMPETITOR",competetor);
        kValuePair.put("MODEL", model);
        kValuePair.put("FRAME", frame);

        sendAnsiCompetitorsRequest(kValuePair, new OnSendAnsiCompetitorsCompletionHandler()
        {
            @Override
            public void onCompletion(String result, ArrayList<String> data)
            {
                handler.onCompletion(result, data);
            }
        });
    }

    /**
     * A RESERVED array of exactly one element means the serial is valid, and no list is passed.
     * Any other length, including zero, reports false with the returned strings, so an empty array
     * yields false with an empty list. A non-array RESERVED produces no callback.
     */
    public static void isSerialNumberValid(String serialNo, final OnSendSerialCheckCompletionHandler handler)
    {
        HashMap<String,String> data = new HashMap<>();
        data.put("SERIALNO",serialNo);


        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_IALERT", "serialNumberExists", data, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String errorMessage, JSONObject resultData)
            {
                if(errorMessage != null)
                    handler.onCompletion(errorMessage, null, null);
                else
                {
                    try
                    {
                        ArrayList<String> items = new ArrayList<String>();
                        JSONArray array = null;
                        if(resultData.get("RESERVED") instanceof JSONArray)
                        {
                            array = resultData.getJSONArray("RESERVED");
                            {
                                if( array.length() == 1)
                                {
                                    handler.onCompletion(errorMessage, true, null);
                                } else
                                {
                                    for(int i=0; i<array.length(); i++)
                                    {
                                        items.add(array.getString(i));
                                    }
                                    handler.onCompletion(errorMessage, false, items);
                                }
                            }
                        }
                    }catch (JSONException jException)
                    {
                        handler.onCompletion(jException.getLocalizedMessage(), false, null);
                    }
                }
            }
        } );
    }


    /**
     * Collects POSITION for each entry whose SERIALNO equals serialNo. The comparison uses
     * Object.equals, so a numeric SERIALNO never matches the string. A JSONException stops the
     * loop and returns the positions found so far. A non-object element throws ClassCastException,
     * which is not caught here.
     */
    public static ArrayList<String> extractPositions(JSONArray mArry, String serialNo)
    {
        ArrayList<String> positions = new ArrayList<>();
        try
        {
            for(int i=0; i<mArry.length(); i++)
            {
                JSONObject obj = (JSONObject)mArry.get(i);
                if(obj.get("SERIALNO").equals(serialNo))
                {
                    positions.add((String)obj.get("POSITION"));
                }
            }
        }catch(JSONException e)
        {

        }
        return positions;
    }

    /**
     * Positions are looked up by product number but filtered by the full serial. For example,
     * "1234-56" queries PRODUCTNO "1234" and keeps only entries whose SERIALNO is "1234-56". A
     * RESERVED object without a RESULT array yields the single entry "DEFAULT_POSITION". A missing
     * or non-object RESERVED yields an empty list.
     */
    public static void sendPositionsRequest(String serialNo,  final OnSendPositionsCompletionHandler handler)
    {
        HashMap<String,String> data = new HashMap<>();
        data.put("PRODUCTNO", getProductNo(serialNo));


        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_SETUP_IALERT", "getPumpList", data, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String errorMessage, JSONObject resultData)
            {
                if(errorMessage != null)
                {
                    handler.onCompletion(errorMessage, null);
                    return;
                }

                ArrayList<String> positions = new ArrayList<>();
                try
                {
                    if(resultData.has("RESERVED"))
                    {
                        if (resultData.get("RESERVED") instanceof JSONObject)
                        {
                            JSONObject objReserved = (JSONObject) resultData.get("RESERVED");
                            if (objReserved.has("RESULT")&& objReserved.get("RESULT") instanceof JSONArray )
                            {
                                positions.addAll(extractPositions((JSONArray)objReserved.get("RESULT"),serialNo));
                            }else
                            {
                                positions.add("DEFAULT_POSITION");
                            }
                        }
                    }

                    handler.onCompletion(errorMessage, positions);
                } catch (Exception jException)
                {
                    handler.onCompletion(jException.getLocalizedMessage(), null);
                }
            }
        } );
    }

    /**
     * Returns the text before the first "-". For example, "AB12-0003-X" gives "AB12", "AB12" stays
     * "AB12", and "-7" gives "". A null serial gives null.
     */
    public static String getProductNo(String serialNo)
    {
        if(serialNo == null)
            return null;

        int index = serialNo.indexOf("-");
        if(index > -1)
            return serialNo.substring(0,index);
        return serialNo;

    }
    /**
     * A non-null RESERVED must be a JSON array. Any other type throws ClassCastException, which is
     * reported through the error argument.
     */
    public static void sendEquipmentInfoRequest(String serialNo,String deviceType,  final OnEquipInfoCompletionHandler handler)
    {
        HashMap<String,String> data = new HashMap<>();
        data.put("SERIAL_NUMBER",serialNo);
        data.put("IALERTID", deviceType);

        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_IALERT", "getEquipmentInfo", data, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String result, JSONObject data)
            {
                if(result != null)
                    handler.onCompletion(result, null);
                else
                {
                    try
                    {
                        if(data.has("RESERVED") && data.get("RESERVED") !=JSONObject.NULL )
                        {
                            JSONArray array = (JSONArray) data.get("RESERVED");
                            Type listType = new TypeToken<List<HashMap<String,String>>>(){}.getType();
                            Gson gson = new Gson();
                            ArrayList<HashMap<String,String>> value = (gson.fromJson(array.toString(), listType));
                            handler.onCompletion(result, value);
                        }else
                            handler.onCompletion(result, null);
                    } catch (Exception e)
                    {

                        handler.onCompletion(e.getLocalizedMessage(), null);
                    }
                }
            }
        } );
    }

    /**
     * A missing or JSON-null RESERVED produces no callback. Otherwise RESERVED must be an object
     * whose values become strings in the map.
     */
    public static void  sendGetSerialNoRequest(String deviceId,final OnGetSerialNoHandler handler)
    {
        HashMap<String,String> data = new HashMap<>();
        data.put("IALERTID",deviceId);


        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_SETUP_IALERT", "getSerialNoForIAlertID", data, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String result, JSONObject data)
            {
                try
                {
                    if(result != null)
                    {
                        handler.onCompletion(result, null);
                        return;
                    }

                    if(data.has("RESERVED") && data.get("RESERVED") !=JSONObject.NULL )
                    {
                        JSONObject object = (JSONObject) data.getJSONObject("RESERVED");
                        Type listType = new TypeToken<HashMap<String,String>>(){}.getType();
                        Gson gson = new Gson();
                        HashMap<String,String> value = (gson.fromJson(object.toString(), listType));
                        handler.onCompletion(null, value);
                    }
                } catch (Exception e)
                {

                    handler.onCompletion(e.getLocalizedMessage(), null);
                }
            }
        } );
    }

    /**
     * myactivity must be set and must also be a Context, because every outcome calls it and casts
     * it for the Toast. Retrofit on Android runs these callbacks on the main thread, which the
     * Toast calls depend on. The stored session id is sent as the Authorization header. When
     * nothing is stored, it defaults to the text "null", and the account id defaults to "".
     */
    public void getRDPforSerialNumber(String deviceiAlertId,final String serialnumber)
    {
        myRpd = null;
        String accountId = KeyStoreController.getKeyStore().getString("accountID", "");
        String sessionId = KeyStoreController.getKeyStore().getString("sessionid","null");
        //Sets the timeout to 60 seconds on request
        // and 60 on connection
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).build();
        // A new client and Retrofit instance are built on each call, each with 60-second connect,
        // read and write timeouts.
        Retrofit huge = new Retrofit.Builder()
                .baseUrl(API_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Aws aw = huge.create(Aws.class);
        Call<ResponseBody> call = aw.getRPD(serialnumber, sessionId,accountId, Locale.getDefault().getLanguage(),getAppVersion(),getPlatform(),getPlatformVersion());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful()) {
                    //success
                    String resultmessage = null;
                    try
                    {
                        // The body can be read only once, so the same string is shown and then
                        // cached. The cache write happens only after a successful read. If the
                        // read fails, resultmessage is still null when it is displayed.
                        resultmessage = response.body().string();
                        myactivity.displayRpdResponse(resultmessage);
                        //Stores the rpd for the serial
                        //in case of no internet
                        DBHelper.getInstance().updateRPD(serialnumber,resultmessage);
                    } catch (final IOException e) {

                        e.printStackTrace();
                        myactivity.displayRpdResponse(resultmessage);
                        Toast.makeText((Context) myactivity, R.string.no_bom,
                                Toast.LENGTH_LONG).show();


                    }
                } else {
                    String errorJsonMessage = null;

                    try {
                        // The error body is expected to be JSON carrying a "message" string. Any
                        // other shape, or a missing body, falls back to the generic no_bom text.
                        errorJsonMessage = response.errorBody().string();
                        JSONObject mynewjson = new JSONObject(errorJsonMessage);
                        String faultstring = (String) mynewjson.get("message");
                        myactivity.displayRpdResponse(null);
                        Toast.makeText((Context) myactivity, faultstring,
                                Toast.LENGTH_LONG).show();
                    } catch (Exception e1) {
                        myactivity.displayRpdResponse(null);
                        Toast.makeText((Context) myactivity, R.string.no_bom,
                                Toast.LENGTH_LONG).show();

                    }


                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                //failed to connect, fall back to the stored rpd
                DBHelper dbHelper = DBHelper.getInstance();
                // Offline fallback to the last RPD cached for this serial. The screen is updated
                // whether or not a cached copy exists, with null when none does, and the
                // no-internet toast is always shown.
                myRpd = dbHelper.getRPD(serialnumber);
                if (myRpd !=null)
                {
                    myactivity.displayRpdResponse(myRpd);
                } else

                {   myactivity.displayRpdResponse(myRpd);
                }

                Toast.makeText((Context) myactivity, R.string.no_bom_int,

                        Toast.LENGTH_LONG).show();


            }
        });

    }

// The interface that contains the actual method that sends the request.
    private interface Aws {

        /**
         * The serial number fills the ID path segment. The header names must match what the server
         * reads.
         */
        @GET("api/v1/eprismdata/assets/rpd/{ID}")
        Call<ResponseBody> getRPD(@Path("ID") String serialnumber, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);

        @POST("api/v1/eprismdata/account/routes/report")
        Call<ResponseBody> getRouteReport(@Header("Authorization") String authorization, @Header("Content-type") String content, @Body RequestBody jsonRoute, @Header("accountid") String accountId, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);
    }

    /**************************************************************************************************/

}
