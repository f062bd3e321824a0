/*
 * Gathers the app's calls to its remote services, each reporting an error text or a result to a
 * callback supplied by the caller. SOAP calls wrap the payload under RESERVED and turn servlet
 * error keys in the JSON reply into an error string. REST calls build a new OkHttp client with
 * 60-second timeouts and a new Retrofit instance each time. Most of them send the stored session
 * as Authorization, together with the account, the locale and the app headers. Nested interfaces
 * declare the endpoints, and APIResponse subclasses hold the replies that Gson fills. Instance
 * methods report to myactivity, which must be set before they run.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;
import com.github.dkharrat.nexusdialog.FormElementController;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norreria.iAlert.R;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.ScanScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.AssetTrain;
import com.melvenia.charilaolaliotis.iAlert.diagnostics.models.ITTField;
import com.melvenia.charilaolaliotis.iAlert.dummy.DBHelper;
import com.melvenia.charilaolaliotis.iAlert.form.FieldController;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.record.ReportRecord;
import com.melvenia.charilaolaliotis.iAlert.record.iAlertFFTRecord;
import com.melvenia.iAlert.equipactivities.EquipInterface;
import com.melvenia.iAlert.equipactivities.Hierarchy;
import com.melvenia.iAlert.equipactivities.SensorOpenSpace;
import com.melvenia.iAlert.uploadManager.getiAlertData.deserialization.AssetAdapter;
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnCountriesAndMarketsCompletionHandler;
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
import com.melvenia.iAlert.uploadManager.getiAlertData.handlers.OnUserInfoCompletionHandler;
import com.melvenia.iAlert.userSettings.TransferAssetFragment2;
import com.melvenia.userdetails.GlobalDefaults;
import com.melvenia.userdetails.ITTPrismParameters;
import com.melvenia.userdetails.ITTUser;
import com.melvenia.userdetails.KeyStoreController;
import com.melvenia.userdetails.SoapCallManager;
import com.melvenia.userdetails.SoapCompletionHandler;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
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
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ITTiAlertGetiAlertData
{
    /**
     * Base URL against which the Aws interface resolves its paths; getRDPforSerialNumber uses it.
     * Retrofit rejects a base URL that does not end in a slash, so any new value for this or for
     * the URLs below must keep the trailing slash.
     */
    public static String API_URL = "https://api.pumpmonitor.example/";
    /** Base URL of the user information, hierarchy, baseline FFT and diagnostics output API; the start and the tests point it at the local cloud. */
    public static String BACKEND_URL = "https://backend.example/";
    /** Base URL of the asset image and sensor list API; the start and the tests point it at the local cloud. */
    public static String SENSORHUB_URL = "https://www.sensorhub.example/";
    /** Base URL of the service API; the start and the tests point it at the local cloud. */
    public static String SERVICE_URL = "https://service.example/";
    /**
     * Base URL of the diagnostics and asset train API. A test points it at a local server.
     */
    public static String DIAGNOSTICS_API_URL = "https://www.api.example/";
    /**
     * Base URL of the account, sensor and asset API. A test points it at a local server.
     */
    public static String SENSOR_API_URL = "https://api.service.example/";
    private static JSONObject container2;
    /**
     * Static, so all instances share it: each constructor call overwrites the value the previous
     * instance stored.
     */
    private static String selecteddevice;
    /**
     * Filled once by the static block below and read by getAppVersion, getPlatform and
     * getPlatformVersion. Most REST methods pass those results as the appversion, platform and
     * platformversion headers. The reference is final but the map is mutable, so a put elsewhere
     * would change the headers of every later call.
     */
    private static final HashMap<String, String> headerMap = new HashMap<>();
    /**
     * Set from the first SOAP property in getListSerial's completion callback, and handed to
     * myactivity.displaySerialInfo from its post callback.
     */
    private String equipdetails;
    /**
     * Plays the same role for getEquipforASerialidid, whose post callback shows it through
     * myactivity.displayUserInfo.
     */
    private String morequipdetails;
    /**
     * Cleared to null at the start of each getRDPforSerialNumber call, and set from the DBHelper
     * copy only when that request fails to reach the server.
     */
    private String myRpd;
    /**
     * Receives the results of the instance methods. getRDPforSerialNumber also casts it to Context
     * for its toasts. The object set here must therefore be both an EquipInterface and a Context,
     * or that cast throws ClassCastException.
     */
    private EquipInterface myactivity;
    private Bitmap mybitmap;
    private String mycurve;
    private String sessionId;

    // Headers sent with every REST call
    static
    {
        // Static initialiser that runs once, when the class is loaded, so these values stay fixed
        // for the life of the process. platformversion holds the SDK level as decimal text, for
        // example "33" on a device at API level 33.
        headerMap.put("appversion", getApplicationVersion());
        headerMap.put("platform", "Android");
        headerMap.put("platformversion", String.valueOf(Build.VERSION.SDK_INT));
    }

/*******************************SOAP REQUEST TO BACKEND********************************************/

    private static String getApplicationVersion()
    {
        // Source of the appversion header. The static block copies this literal into headerMap, so
        // editing it changes the version reported to every endpoint that sends the header.
        return "3.0.45";
    }
    public static String getAppVersion()
    {

        // Reads the copy held in headerMap rather than calling getApplicationVersion, so the two
        // agree once the class is loaded.
        return headerMap.get("appversion");


    }
    public static String getPlatform()
    {
        // Returns the fixed platform name that the static block stored.
        return headerMap.get("platform");
    }
    public static String getPlatformVersion()
    {
        // Returns the SDK level that the static block stored, as a string.
        return headerMap.get("platformversion");
    }

    public EquipInterface getMyactivity()
    {
        return myactivity;
    }

    /**
     * Must be called before getRDPforSerialNumber, getUserInfo, uploadCounter, getListSerial or
     * getEquipforASerialidid deliver results. Their callbacks call methods on this object without
     * checking it for null.
     */
    public void setMyactivity(EquipInterface myactivity)
    {
        this.myactivity = myactivity;
    }

    public ITTiAlertGetiAlertData(String selectedDevice)
    {
        // Writes to a static field, so constructing a second instance also changes the device seen
        // through the first.
        selecteddevice = selectedDevice;
    }
    public void loadiAlertidIndormation()
    {
        // Creates an ITTPrismParameters and keeps no reference to it; any effect comes from that
        // constructor alone.
        ITTPrismParameters T = new ITTPrismParameters();
    }

    /**
     * Wraps a plain string as the value of RESERVED, so "ABC" is sent as {"RESERVED":"ABC"}. The
     * JSON text then goes to sendRequestImp with the same session, module name and method name.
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
     * Map variant: the entries become a nested JSON object under RESERVED, so {SERIAL_NUMBER=A-1}
     * is sent as {"RESERVED":{"SERIAL_NUMBER":"A-1"}}. A null map becomes an empty object, so the
     * server always receives an object at that key, never a null value.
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
     * Shared SOAP path for the static request methods. Each call creates its own SoapCallManager
     * with its own anonymous handler, so each request answers the listener it was given. The
     * listener receives (error, null) for a servlet error or a transport exception, and (null,
     * replyObject) otherwise. The reply object still contains its RESERVED member, which each
     * caller unpacks.
     */
    private static void sendRequestImp(String session, String moduleName, String methodName, String data, final OnSendRequestCompletionListener handler)
    {
        try {
            SoapCallManager manager = new SoapCallManager();
            manager.setMyhandler(new SoapCompletionHandler() {

                // Nothing happens after posting; results are delivered only from doOnComplete and
                // doOnException.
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
                        // The SOAP reply carries its JSON document as the text of property 0,
                        // which is parsed into an org.json object before the error check.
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
                    // Any exception raised by the SOAP call is reported as the fixed text
                    // "Connection Error"; the exception itself is not passed on.
                    handler.onCompletion("Connection Error",null);
                }

                private void handleResponse(JSONObject jsonObj) throws JSONException
                {
                    // The presence of SERVLET_ERROR alone marks an error, whatever its value. The
                    // description comes from SERVLET_MESSAGE_DESCR when present, otherwise from
                    // SERVLET_MESSAGE. If neither key exists, or the value is not a String,
                    // errorDesc stays "", so the listener still receives a non-null error string.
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
                        handler.onCompletion(null, jsonObj);;
                    }
                }
            });
            // Sent after the handler has been registered; the outcome arrives through that
            // handler, not as a return value.
            manager.sendRequestAsync(session, moduleName, methodName, data);

        }
        catch(Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Uploads a JSON object to the SOAP upload method, using the session held by ITTUser. The
     * handler gets (null, "OK") only when the reply's RESERVED is exactly the string "OK". Any
     * other RESERVED value is converted to text and returned as the error, so RESERVED 42 gives
     * ("42", null). A null input is replaced by an empty object before wrapping.
     */
    public static void sendIAlertData(JSONObject data, final OnIAlertDataUploadHandler handler)
    {
        JSONObject obj = new JSONObject();
        if(data == null)
            data = new JSONObject();
        try
        {
            obj.put("RESERVED", data);
            // Logs the complete request body, uploaded data included, at debug level under the tag
            // CHECK.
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
                // A non-null result is a servlet or connection error from sendRequestImp and is
                // passed through unchanged.
                if(result != null)
                    handler.onCompletion(result, null);
                else
                {
                    try
                    {
                        // get throws JSONException when RESERVED is absent; the catch below then
                        // returns that exception's message as the error.
                        if(data.get("RESERVED") instanceof String && ((String)data.get("RESERVED")).equals("OK"))
                        {
                            // result is null on this branch, so the handler receives (null, "OK").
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
     * Requests the weekly trend records of one serial number. When RESERVED is a JSON array, Gson
     * turns each element into a HashMap, and ReportRecord.createReportRecords turns those maps
     * into records. Errors from the SOAP layer are passed through as the first argument, with null
     * records.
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
                            // The anonymous TypeToken subclass keeps the generic type
                            // ArrayList<HashMap> available at runtime, so Gson builds a list of
                            // maps. The org.json array is turned back into text because Gson
                            // cannot read org.json objects directly. In raw maps Gson stores every
                            // JSON number as a Double, so a count of 3 arrives as 3.0.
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
     * Fetches a list of strings from the pump-info method. The keys in kValuePairs select what is
     * listed; the wrappers below add COMPETITOR, then MODEL, then FRAME. Only when kValuePairs is
     * null is the list sorted and one fixed name moved to the front. If RESERVED is not an array,
     * the handler still receives an empty list with a null error.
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
                                // Android's org.json getString converts non-string elements to
                                // text, so a number 10 is listed as "10".
                                items.add(array.getString(i));
                            }
                            if(kValuePairs == null)
                            {
                                // Collections.sort orders by String.compareTo, which is case
                                // sensitive, so upper-case names come before lower-case ones. The
                                // fixed name is then removed (List.remove drops only its first
                                // occurrence and does nothing if it is absent) and inserted at
                                // index 0, so it leads even when the server omitted it. Writing
                                // the name as F: [Zeta, F, Alpha] sorts to [Alpha, F, Zeta] and
                                // ends as [F, Alpha, Zeta].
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
     * Lists the models of one competitor. The map is non-null, so the wrapped call keeps the
     * server's order and does no sorting or front placement; results and errors pass straight
     * through.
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
     * Lists frames for a competitor and model by adding MODEL to the same request; results and
     * errors pass straight through.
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
     * Lists sizes for a competitor, model and frame, with all three keys sent in one map.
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
     * Asks the server whether a serial number exists. A RESERVED array with exactly one element
     * counts as a match and gives (null, true, null). An array of any other length, including
     * zero, gives false together with all its elements as strings, so ["A","B"] gives (null,
     * false, [A, B]). A JSON error gives its message with false and no list.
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
     * Returns the POSITION of every element whose SERIALNO equals serialNo, in array order; for
     * [{S1,P1},{S2,P2},{S1,P3}] and S1 the result is [P1, P3]. A JSONException, such as a missing
     * key, ends the scan and returns the positions gathered so far. A non-object element or a
     * non-string POSITION throws ClassCastException to the caller. Object.equals never matches a
     * numeric SERIALNO to the string.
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
     * Requests the pump list for the product number derived from the serial, then filters it back
     * to the full serial. If RESERVED is an object holding a RESULT array, the matching positions
     * are returned, possibly none. If RESERVED is an object without that array, the single
     * placeholder DEFAULT_POSITION is returned. If RESERVED is missing or not an object, the list
     * is empty. Errors give (message, null).
     */
    public static void sendPositionsRequest(String serialNo,  final OnSendPositionsCompletionHandler handler)
    {
        HashMap<String,String> data = new HashMap<>();
        // Only the product number is sent, for example "1234" for serial "1234-56"; the full
        // serial is used afterwards to pick out matching entries.
        data.put("PRODUCTNO", getProductNo(serialNo));


        sendRequest(ITTUser.getInstance().getIttSession(), "BL_MANAGER_SETUP_IALERT", "getPumpList", data, new OnSendRequestCompletionListener()
        {
            @Override
            public void onCompletion(String errorMessage, JSONObject resultData)
            {
                if(errorMessage != null)
                {
                    handler.onCompletion(errorMessage, null);
                    // Returning here keeps the handler from also being called with an empty list.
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
                                // The instanceof test just above ensures this second read of
                                // RESULT can be cast to JSONArray.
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
                    // Any exception, including a ClassCastException from extractPositions, ends as
                    // an error with no positions.
                    handler.onCompletion(jException.getLocalizedMessage(), null);
                }
            }
        } );
    }

    /**
     * Returns the text before the first hyphen: "1234-56-7" gives "1234", a serial with no hyphen
     * is returned whole, and "-56" gives an empty string. Null input returns null.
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
     * Requests equipment details for a serial number and device id. A RESERVED that is present and
     * not JSON null is cast to JSONArray and read by Gson as a list of string-to-string maps. Any
     * other type fails the cast, and the catch returns the exception message. A missing or null
     * RESERVED gives (null, null), so callers must accept a null list with no error.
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
                            // The TypeToken asks for a List, and Gson's default implementation of
                            // List is ArrayList, so assigning the result to an ArrayList works at
                            // runtime. Values are read as strings: numbers and booleans arrive as
                            // their text, while a nested object raises an exception that the catch
                            // reports.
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
     * Looks up the serial record for a device id. RESERVED must be a JSON object, whose members
     * Gson reads into a string map. getJSONObject throws for any other type, and the catch reports
     * that message as the error.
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
                        // Returning here keeps the error branch from also reaching the data
                        // branch.
                        return;
                    }

                    if(data.has("RESERVED") && data.get("RESERVED") !=JSONObject.NULL )
                    {
                        JSONObject object = data.getJSONObject("RESERVED");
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
     * Fetches the RPD text for a serial from API_URL and passes it to
     * myactivity.displayRpdResponse. A successful body is also saved with DBHelper.updateRPD, so
     * the failure branch can show it when the device is offline. An HTTP error shows the server's
     * message field as a toast. A transport failure shows the stored copy, which is null if none
     * was saved.
     */
    public void getRDPforSerialNumber(String deviceiAlertId,final String serialnumber)
    {
        myRpd = null;
        String accountId = KeyStoreController.getKeyStore().getString("accountID", "");
        // Unlike the static methods, this passes the text "null" as the default session value, not
        // a Java null.
        String sessionId = KeyStoreController.getKeyStore().getString("sessionid","null");
        //Sets the timeout to 60 seconds on request
        // and 60 on connection
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).build();
        // A new Retrofit instance with Gson conversion is built for each call, although this
        // endpoint's reply is read as a raw ResponseBody.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Aws aw = retrofit.create(Aws.class);
        // Arguments follow the order of the getRPD declaration: the serial for the path, the
        // session as Authorization, then the account id, the device language and the three app
        // headers.
        Call<ResponseBody> call = aw.getRPD(serialnumber, sessionId,accountId, Locale.getDefault().getLanguage(),getAppVersion(),getPlatform(),getPlatformVersion());
        // On Android, Retrofit runs enqueue callbacks on the main thread, so the toasts and
        // activity calls below can run directly inside them.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if(response.isSuccessful()) {
                    //success
                    String resultmessage = null;
                    try
                    {
                        // ResponseBody.string reads the whole body and closes it, so it can be
                        // called only once. The same text is shown and then stored for offline
                        // use.
                        resultmessage = response.body().string();
                        myactivity.displayRpdResponse(resultmessage);
                        //Stores the rpd for the serial
                        //in case of no internet
                        DBHelper.getInstance().updateRPD(serialnumber,resultmessage);
                    } catch (final IOException e) {

                        e.printStackTrace();
                        // If reading the body failed, resultmessage is still null, so the activity
                        // receives null together with the no_bom toast.
                        myactivity.displayRpdResponse(resultmessage);
                        Toast.makeText((Context) myactivity, R.string.no_bom,
                                Toast.LENGTH_LONG).show();


                    }
                } else {
                    String errorJsonMessage = null;

                    try {
                        // The error body is expected to be a JSON object with a string message.
                        // Any exception while reading or parsing it, including a missing message,
                        // leads to the no_bom toast below.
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
                // Offline fallback: the text that updateRPD last stored for this serial. Both
                // branches pass myRpd on, so the activity receives null when nothing was stored.
                myRpd = dbHelper.getRPD(serialnumber);
                if (myRpd !=null)
                {
                    myactivity.displayRpdResponse(myRpd);
                } else

                {   myactivity.displayRpdResponse(myRpd);
                }

                // The no_bom_int toast appears on every failure, whether or not a stored copy was
                // found.
                Toast.makeText((Context) myactivity, R.string.no_bom_int,

                        Toast.LENGTH_LONG).show();


            }
        });

    }

// The interface that contains the actual method that sends the request.
    private interface Aws {

        /**
         * The serial fills the ID path segment and is URL-encoded by Retrofit; every other value
         * travels as a header.
         */
        @GET("api/v1/eprismdata/assets/rpd/{ID}")
        Call<ResponseBody> getRPD(@Path("ID") String serialnumber, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);

        /**
         * Posts a route report request; the caller supplies the Content-type header and a prepared
         * RequestBody.
         */
        @POST("api/v1/eprismdata/account/routes/report")
        Call<ResponseBody> getRouteReport(@Header("Authorization") String authorization, @Header("Content-type") String content, @Body RequestBody jsonRoute, @Header("accountid") String accountId, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformVersion);
    }
    private interface GetUserInfo{
        /**
         * The email fills the path; the reply is read into GetUserInfoResponse.
         */
        @GET("api/v1/users/{email}")
        Call<GetUserInfoResponse> getUser(@Path("email") String email,@Header("Authorization") String token, @Header("accountid") String accountID, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion);
    }

    private interface JWKS {
        /**
         * Carries no Authorization or accountid header, only the content type and the app and
         * platform headers.
         */
        @GET("sensor/portal/jwks.json")
        Call<JwksResponse> getJwks(@Header("Content-type") String contentType,@Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion);
    }

    private interface UpdateUserInfo{
        /**
         * PUT whose body is the Data object serialized by Gson. Gson leaves out null fields by
         * default, so fields left null are not sent at all.
         */
        @PUT("api/v1/users/{email}")
        Call<UpdateUserInfoResponse> updateUser(@Path("email") String email,@Header("Authorization") String token, @Header("accountid") String accountID, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform,@Header("platformversion") String platformVersion , @Body UpdateUserInfoResponse.Data data);
    }

    private interface GetAccountHierarchy{
        /**
         * The account id appears twice, in the path and in the accountid header; callers pass the
         * same value to both.
         */
        @GET("api/v1/account/hierarchy/{accountID}")
        Call<GetAccountHierarchyResponse> getAccountHierarchy(@Path("accountID") String accountID,@Header("Authorization") String token, @Header("accountid") String accountIdHeader, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion);
    }

    private interface GetBaselineFFTs{
        /**
         * The headers come first and the three query parameters last; Retrofit appends them to the
         * URL as accountId, size and excludeSplitFft.
         */
        @GET("api/v2/baseline-ffts")
        Call<GetBaselineFFTsResponse> getBaselineFFTs(@Header("Authorization") String token, @Header("accountid") String accountIdHeader, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion, @Query("accountId") String accountID,@Query("size") int size, @Query("excludeSplitFft") boolean excludeSplitFft);
    }

    private interface CreateBaselineFFT{
        /**
         * Posts a CreateUserBaselineBody as JSON; the reply is read into
         * CreateUserBaselineFFTResponse.
         */
        @POST("api/v2/baseline-ffts")
        Call<CreateUserBaselineFFTResponse> createBaselineFFT(@Header("Authorization") String token, @Header("accountid") String accountIdHeader, @Header("locale") String locale, @Header("appversion") String appVersion,@Header("platform") String platform,@Header("platformversion") String platformVersion,@Body CreateUserBaselineFFTResponse.CreateUserBaselineBody createUserBaselineBody);
    }

    /**
     * Reply of the key-set endpoint: keys holds the JSON Web Keys, which Gson fills by field name.
     */
    public static class JwksResponse extends APIResponse{
        public Keys[] keys;

        public JwksResponse(Keys []keys) {
            this.keys = keys;
        }

            public static class Keys {
                /**
                 * Standard JSON Web Key members kept as text; for an RSA key, n and e are the
                 * base64url-encoded modulus and public exponent.
                 */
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
     * Loads the signed-in user's profile using the email kept in the key store. Without a stored
     * email it answers at once, on the calling thread, with a fixed message and sends nothing. On
     * success the handler gets the reply's data member. An HTTP error is shown as a toast and
     * returned as the server's message. Unreadable errors and transport failures are shown as a
     * toast and returned as server_com_error.
     */
    public static void getUserInformation(final OnUserInfoCompletionHandler handler) {
        String email = KeyStoreController.getKeyStore().getString("email", null);

        if (email != null) {
            String accountID = KeyStoreController.getKeyStore().getString("accountID", "");


            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BACKEND_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            GetUserInfo client = retrofit.create(GetUserInfo.class);

            String language = Locale.getDefault().getLanguage();
            // The session id from the key store goes into Authorization. A missing one is passed
            // as null, and Retrofit leaves out any header whose value is null.
            Call<GetUserInfoResponse> call = client.getUser(email,KeyStoreController.getKeyStore().getString("sessionid", null),accountID,language,getAppVersion(),getPlatform(),getPlatformVersion());
            call.enqueue(new Callback<GetUserInfoResponse>() {
                @Override
                public void onResponse(Call<GetUserInfoResponse> call, Response<GetUserInfoResponse> response) {
                    // isSuccessful is true only for status codes 200 through 299; every other code
                    // takes the error branch.
                    if (response.isSuccessful() == true) {
                        GetUserInfoResponse.Data retVal = response.body().data;
                        handler.onResponse(null, retVal);
                    } else {
                        try {
                            // errorBody holds the unread error reply, and string() reads and
                            // closes it. The body must be a JSON object with a String message
                            // member. If it is not JSON, lacks message, or message is not a
                            // String, the flow goes to the catch, which returns server_com_error.
                            // Most REST methods below follow this same pattern.
                            String errResp = response.errorBody().string();
                            JSONObject json = new JSONObject(errResp);
                            String message = (String) json.get("message");
                            // The toast uses App.context, not an activity, so it works from any
                            // screen but needs App.context to be set.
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
            // Returned synchronously, before any network call.
            handler.onResponse("Email has not been previously stored locally on your phone", null);
        }
    }

    /**
     * Downloads the JSON Web Key Set, and on success hands the Keys array to the handler. Every
     * HTTP error or failure yields server_com_error with no detail. The failure's message is
     * written to the debug log; String.valueOf turns a null message into the text "null", so the
     * log call always receives text.
     */
    public static void retrieveJwks(final OnUserInfoCompletionHandler handler){
        OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BACKEND_URL)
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
                } else {
                    handler.onResponse(App.context.getString(R.string.server_com_error), null);
                }
            }

            @Override
            public void onFailure(Call<JwksResponse> call, Throwable t) {
                Log.d("jwk",String.valueOf(t.getMessage()));
                handler.onResponse(App.context.getString(R.string.server_com_error), null);
            }
        });
    }

    /**
     * Sends new profile fields for the stored email with a PUT. On success it returns the whole
     * UpdateUserInfoResponse, not just its data member. Unlike getUserInformation, it shows a
     * toast only when the request fails to reach the server; HTTP errors are returned without a
     * toast.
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
                    .baseUrl(BACKEND_URL)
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
     * Checks reachability first and answers no_connection at once without a request, then requires
     * an accountID. The same id fills the path and the accountid header. On success the handler
     * gets the Data holding the account name and its Hierarchy. HTTP errors return the server's
     * message, and anything unreadable returns server_com_error.
     */
    public static void getUserAccountHierarchy(String accountID, final OnUserInfoCompletionHandler handler) {
        // isNetworkReachable runs on the calling thread, so an offline device gets the
        // no_connection text before this method returns.
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(BACKEND_URL)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                GetAccountHierarchy client = retrofit.create(GetAccountHierarchy.class);

                String language = Locale.getDefault().getLanguage();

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
     * Fetches the account's baseline FFTs in one page of up to 10000 entries, with excludeSplitFft
     * set to true. data stays a raw HashMap, so numbers inside it arrive as Double; a key 42 reads
     * as 42.0. deleteUserBaselineFFT accepts text ids of that form by parsing them as doubles.
     */
    public static void getUserBaselineFFTs(String accountID, final OnUserInfoCompletionHandler handler) {
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(BACKEND_URL)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                GetBaselineFFTs client = retrofit.create(GetBaselineFFTs.class);

                String language = Locale.getDefault().getLanguage();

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
     * Posts a new baseline. A 409 Conflict reply is passed on as the body's reason together with
     * its data object as a Gson JsonObject, so in that case the handler receives an error text and
     * data at the same time. Other HTTP errors give (message, null), and transport failures give
     * server_com_error.
     */
    public static void createUserBaselineFFT(String accountID, final OnUserInfoCompletionHandler handler, CreateUserBaselineFFTResponse.CreateUserBaselineBody createUserBaselineBody) {
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(BACKEND_URL)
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
                                if (response.raw().code()==409){
                                    String errResp = response.errorBody().string();
                                    // Parsed with Gson rather than org.json so the data member can
                                    // be handed on as a JsonObject. A missing reason makes
                                    // getAsString fail, which ends as server_com_error.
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
     * Deletes one baseline by id for the stored account. Success and a 404 Not Found both report
     * "success" as data; on a 404 the server's reason comes as the first argument, so the handler
     * sees both. Other errors give (message, null).
     */
    public static void deleteUserBaselineFFT(final OnUserInfoCompletionHandler handler, String fftId) {
        String accountID = KeyStoreController.getKeyStore().getString("accountID", "");

        if (accountID != null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BACKEND_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            DeleteBaselineFFT client = retrofit.create(DeleteBaselineFFT.class);

            String language = Locale.getDefault().getLanguage();

            // The id is parsed as a double and truncated to int, so "42.0" and "42.7" both become
            // 42. Text that is not a number, or null, throws on the calling thread before any
            // request is sent.
            Call<DeleteBaselineFFTResponse> call = client.deleteBaselineFFT((int)Double.valueOf(fftId).doubleValue(), KeyStoreController.getKeyStore().getString("sessionid", null), accountID,language,getAppVersion(),getPlatform(),getPlatformVersion() );
            call.enqueue(new Callback<DeleteBaselineFFTResponse>() {
                @Override
                public void onResponse(Call<DeleteBaselineFFTResponse> call, Response<DeleteBaselineFFTResponse> response) {
                    if (response.isSuccessful() == true) {
                        String retVal = response.body().data;
                        handler.onResponse(null, "success");
                    } else {
                        try {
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
     * Fetches diagnostics output for the account, 20 entries sorted by creation time ascending.
     * With a null cacheKey the plain query is sent. Otherwise cacheKey is passed as
     * minCreatedDatetime, which limits the reply to newer entries. A 404 is returned as the fixed
     * text "not found"; other HTTP errors return the server's message.
     */
    public static void getUserAccountDiagnostics( String accountID, final String cacheKey, final OnUserInfoCompletionHandler handler) {


        // Reachability is checked before any client is built, so an offline device gets
        // no_connection at once, on the calling thread.
        if(isNetworkReachable()){
            if (accountID != null) {
                OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(BACKEND_URL)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                GetAccountDiagnostics client = retrofit.create(GetAccountDiagnostics.class);

                String language = Locale.getDefault().getLanguage();

                Call<GetAccountDiagnosticsResponse> call;

                if(cacheKey==null){
                    // After the headers come the query values: page size 20, sort "created,asc",
                    // and the account id again as accountId.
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
                                // The message is read before the status code is checked, so a 404
                                // whose body lacks a message ends as server_com_error rather than
                                // "not found".
                                String message = (String) json.get("message");
                                String errorMessage = message;
                                int statusCode = response.raw().code();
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

    private interface RequestDiagnostics {
        /**
         * Posts the request body as a Gson JsonObject; the reply's data also comes back as a
         * JsonObject.
         */
        @POST("api/v2/diagnostics/output/request")
        Call<RequestDiagnosticsResponse> getRequestDiagnostics(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                               @Header("locale") String locale, @Header("appversion") String version,
                                                               @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                               @Body JsonObject jsonObject);
    }


    private interface ValidateDiagnostics {
        /**
         * The sensor id fills the path; no body is sent.
         */
        @GET("api/v2/sensors/{sensorID}/validate/diagnostics")
        Call<ValidateDiagnosticsResponse> getValidateDiagnostics(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                                 @Header("locale") String locale, @Header("appversion") String version,
                                                                 @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                                 @Path("sensorID") String sensorId);
    }


    /**
     * Both methods call the same GET and differ only in how the reply is typed: a raw JsonObject
     * for the asynchronous call, and a typed AssetTrain list for the synchronous one.
     */
    private interface GetAccountAssetTrains {
        @GET("api/v2/asset-trains")
        Call<GetAccountAssetTrainsResponse> getAccountAssetTrains(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                                  @Header("locale") String locale, @Header("appversion") String version,
                                                                  @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                                  @Query("accountId") String accountIdQuery);

        /**
         * Typed variant read into GetAccountAssetTrainsResponse1;
         * getUserAccountAssetTrainsSyncCall runs it with execute.
         */
        @GET("api/v2/asset-trains")
        Call<GetAccountAssetTrainsResponse1> getAccountAssetTrains1(@Header("Authorization") String auth, @Header("accountid") String accountId,
                                                                    @Header("locale") String locale, @Header("appversion") String version,
                                                                    @Header("platform") String platform, @Header("platformversion") String platformVersion,
                                                                    @Query("accountId") String accountIdQuery);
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
         * The account id fills the path and the accountid header; the three -1 segments are fixed
         * parts of the path.
         */
        @GET("api/v1/account/assets/list/{accountID}/-1/-1/-1")
        Call<GetAccountAssetsResponse> getAccountAssets(@Path("accountID") String accountId, @Header("Authorization") String auth,
                                                        @Header("accountid") String header_accountId, @Header("locale") String locale,
                                                        @Header("appversion") String version, @Header("platform") String platform,
                                                        @Header("platformversion") String platformVersion);
    }




    /**
     * Posts a diagnostics request to DIAGNOSTICS_API_URL. On an HTTP error, when data is an
     * object, its reason is appended to the message on a new line, so "Bad input" with reason "no
     * sensor" becomes "Bad input\nno sensor". A 404 instead returns the top-level reason. A socket
     * timeout is reported as connection_timeout_error rather than server_com_error.
     */
    public static void getUserRequestDiagnostics(String accountId, JsonObject jsonObject, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(DIAGNOSTICS_API_URL)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                RequestDiagnostics requestDiagnostics = retrofit.create(RequestDiagnostics.class);
                String lan = Locale.getDefault().getLanguage();
                Call<RequestDiagnosticsResponse> call = requestDiagnostics.getRequestDiagnostics(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), jsonObject);

                call.enqueue(new Callback<RequestDiagnosticsResponse>() {
                    @Override
                    public void onResponse(Call<RequestDiagnosticsResponse> call, Response<RequestDiagnosticsResponse> response) {

                        if (response.isSuccessful()) {

                            JsonObject jsonObject1 = response.body().data;

                            onUserInfoCompletionHandler.onResponse(null, jsonObject1);
                        } else {

                            try {

                                String error1 = response.errorBody().string();
                                JSONObject jObjError = new JSONObject(error1);

                                String message = (String) jObjError.get("message");

                                try {
                                    Object obj = jObjError.get("data");
                                    if (obj instanceof JSONObject) {

                                        JSONObject details = (JSONObject) obj;

                                        // getString throws instead of returning null when reason
                                        // is missing, so in that case it is the inner catch that
                                        // leaves message unchanged.
                                        if (details.getString("reason") != null) {
                                            message = message + "\n" + details.getString("reason");
                                        }
                                    }
                                } catch (JSONException exe) {
                                    exe.printStackTrace();
                                }


                                // On a 404 the top-level reason replaces the merged message. If
                                // reason is absent, get throws and the outer catch returns
                                // server_com_error.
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
                    public void onFailure(Call<RequestDiagnosticsResponse> call, Throwable t) {

                        String error = App.context.getString(R.string.server_com_error);
                        // OkHttp raises SocketTimeoutException when connecting, reading or writing
                        // exceeds the 60-second limits set above.
                        if (t instanceof SocketTimeoutException) {
                            error = App.context.getString(R.string.connection_timeout_error);
                        }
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
     * Calls the sensor validation endpoint for one sensor, following getUserRequestDiagnostics but
     * without merging data.reason and without a separate timeout message. A 404 returns the body's
     * top-level reason field.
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
                        .baseUrl(DIAGNOSTICS_API_URL)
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
     * Lists the account's asset trains asynchronously and passes data on as a raw JsonObject; a
     * 404 becomes the fixed text "not found".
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
                        .baseUrl(DIAGNOSTICS_API_URL)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                GetAccountAssetTrains userPendingInvites = retrofit.create(GetAccountAssetTrains.class);
                String lan = Locale.getDefault().getLanguage();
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
     * Synchronous variant: Call.execute blocks the calling thread until the reply arrives or times
     * out, and the handler runs on that same thread before this method returns. On Android it must
     * run off the main thread, where network access throws NetworkOnMainThreadException; the
     * RuntimeException catch below would report that as server_com_error. Success passes
     * data.content, a list of AssetTrain.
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
                        .baseUrl(DIAGNOSTICS_API_URL)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                GetAccountAssetTrains userPendingInvites = retrofit.create(GetAccountAssetTrains.class);
                String lan = Locale.getDefault().getLanguage();
                Call<GetAccountAssetTrainsResponse1> call = userPendingInvites.getAccountAssetTrains1(KeyStoreController.getKeyStore().getString("sessionid", null)
                        , accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion(), accountId);
                try {
                    Response<GetAccountAssetTrainsResponse1> response = call.execute();
                    if (response.isSuccessful()) {
                        GetAccountAssetTrainsResponse1 response1 = response.body();
                        // A reply without data throws NullPointerException here, which the
                        // RuntimeException catch below also reports as server_com_error.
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
     * Posts a new asset train. HTTP errors return the server's message; there is no special case
     * for 404.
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
                        .baseUrl(DIAGNOSTICS_API_URL)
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



    public static void updateUserAssetTrain(String accountId, JsonObject jsonObject, OnUserInfoCompletionHandler onUserInfoCompletionHandler) {

        if (isNetworkReachable()) {
            if (accountId != null) {

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(DIAGNOSTICS_API_URL)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                UpdateAssetTrain updateAssetTrain = retrofit.create(UpdateAssetTrain.class);
                String lan = Locale.getDefault().getLanguage();
                // The path id is taken from the body itself, so jsonObject must contain
                // assetTrainId as a primitive. If it is absent, get returns null and getAsString
                // throws NullPointerException on the calling thread before any request.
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
     * Lists the account's assets asynchronously from DIAGNOSTICS_API_URL and passes data on as a
     * raw JsonArray; a 404 becomes "not found".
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
                        .baseUrl(DIAGNOSTICS_API_URL)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                GetAccountAssets getAccountAssets = retrofit.create(GetAccountAssets.class);
                String lan = Locale.getDefault().getLanguage();
                Call<GetAccountAssetsResponse> call = getAccountAssets.getAccountAssets(accountId, KeyStoreController.getKeyStore().getString("sessionid", null),
                        accountId, lan, getAppVersion(), getPlatform(), getPlatformVersion());

                call.enqueue(new Callback<GetAccountAssetsResponse>() {
                    @Override
                    public void onResponse(Call<GetAccountAssetsResponse> call, Response<GetAccountAssetsResponse> response) {

                        if (response.isSuccessful()) {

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

    // Runs the request synchronously on the calling thread.
    public static void getUserAccountAssetsSyncCall(String accountID, OnUserInfoCompletionHandler myHandler) {

        // Reachability and the account id are checked before anything is built, so in every case
        // the handler runs on the calling thread before this method returns.
        if (isNetworkReachable()) {
            if(accountID != null){
                OkHttpClient httpClient = new OkHttpClient.Builder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build();

                // AssetAdapter is registered for the exact type ArrayList<Asset>, and Gson matches
                // registered types exactly. It therefore reads only fields declared with that
                // type, such as the data field of GetAccountAssetsResponse1.
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(
                        new TypeToken<ArrayList<GetAccountAssetsResponse.Asset>>(){}.getType(),
                        new AssetAdapter());
                Gson gson = builder.create();

                // Uses SENSOR_API_URL, while getUserAccountAssets sends the same path to
                // DIAGNOSTICS_API_URL.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(SENSOR_API_URL)
                        .client(httpClient)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build();
                GetAccountAssets1 apiAdapter = retrofit.create(GetAccountAssets1.class);
                String locale = Locale.getDefault().getLanguage();
                Call<GetAccountAssetsResponse1> call = apiAdapter
                        .getAccountAssets(accountID, KeyStoreController.getKeyStore().getString("sessionid", null),
                                accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());

                try {
                    Response<GetAccountAssetsResponse1> response = call.execute();
                    if (response.isSuccessful()) {
                        ArrayList<GetAccountAssetsResponse.Asset> data = response.body().data;
                        myHandler.onResponse(null, data);
                    } else {
                        String responseMessage = null;
                        try{
                            String errorBody = response.errorBody().string();
                            JSONObject obj = new JSONObject(errorBody);
                            responseMessage = (String) obj.get("message");
                            // A 404 replaces the message with "not found", as in the asynchronous
                            // variant.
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
                String responseMessage = "accountID not found";
                myHandler.onResponse(responseMessage, null);
            }
        }else{
            myHandler.onResponse(App.context.getString(R.string.no_connection), null);
        }
    }

    /**
     * Same path as GetAccountAssets, but read into GetAccountAssetsResponse1, whose list type
     * brings AssetAdapter into play.
     */
    private interface GetAccountAssets1 {
        @GET("api/v1/account/assets/list/{accountID}/-1/-1/-1")
        Call<GetAccountAssetsResponse1> getAccountAssets(@Path("accountID") String accountID,
                                                         @Header("Authorization") String token, @Header("accountid") String accountID2,
                                                         @Header("locale") String locale, @Header("appversion") String appVersion,
                                                         @Header("platform") String platform, @Header("platformversion") String version);
    }


    /**
     * Posts a new asset as a raw JsonObject with asbuilt and assetid query parameters, and returns
     * the reply's data as a JsonObject. There is no reachability check, so an offline device ends
     * in onFailure with server_com_error. Retrofit omits a query parameter whose value is null, so
     * a null assetId is simply left out of the URL.
     */
    public static void createUserAsset1(String accountID, OnUserInfoCompletionHandler myHandler,
                                        boolean asBuilt, String assetId, JsonObject jsonObject) {
        if (accountID != null) {
            OkHttpClient httpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(SENSOR_API_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            CreateAsset1 apiAdapter = retrofit.create(CreateAsset1.class);
            String locale = Locale.getDefault().getLanguage();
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
                            responseMessage = (String) obj.get("message");
                        } catch (Exception e) {
                            responseMessage = App.context.getString(R.string.server_com_error);
                        }
                        myHandler.onResponse(responseMessage, null);
                    }

                }

                @Override
                public void onFailure(Call<CreateAssetResponse1> call, Throwable t) {
                    String responseMessage = App.context.getString(R.string.server_com_error);
                    myHandler.onResponse(responseMessage, null);
                }
            });
        }else {
            String responseMessage = "accountID not found";
            myHandler.onResponse(responseMessage, null);
        }
    }


    private interface CreateAsset1 {
        /**
         * Takes the body as a raw JsonObject, with the asbuilt and assetid values as query
         * parameters.
         */
        @POST("api/v1/account/assets/create")
        Call<CreateAssetResponse1> createAsset1(@Header("Authorization") String token, @Header("accountid") String accountID,
                                                @Header("locale") String locale, @Header("appversion") String appVersion,
                                                @Header("platform") String platform, @Header("platformversion") String version,
                                                @Query("asbuilt") boolean asBuilt, @Query("assetid") String assetId,
                                                @Body JsonObject jsonObject);
    }


    /**
     * Sends a raw JsonObject for assetID with a PUT, together with the asbuilt query parameter.
     * data comes back as a JsonElement, so it may be an object, an array or a primitive.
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
                    .baseUrl(SENSOR_API_URL)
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
        /**
         * Raw-JSON counterpart of UpdateAsset, with the asset id in the path.
         */
        @PUT("api/v1/account/assets/update/{assetID}")
        Call<UpdateAssetResponse1> updateAsset1(@Path("assetID") String assetId, @Header("Authorization") String token,
                                                @Header("accountid") String accountID,
                                                @Header("locale") String locale, @Header("appversion") String appVersion,
                                                @Header("platform") String platform, @Header("platformversion") String version,
                                                @Query("asbuilt") boolean asBuilt, @Body JsonObject jsonObject);
    }


    /**
     * Reads the account id from the key store and lists the account's sensors grouped by asset;
     * Gson fills each Sensor by field name. Only a transport failure also shows a toast, besides
     * returning server_com_error.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAccountRegisteredSensors apiAdapter = retrofit.create(GetAccountRegisteredSensors.class);
            String locale = Locale.getDefault().getLanguage();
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
     * The device language fills both the languageCode path segment and the locale header, so a
     * device set to German requests "de". The reply's data stays a raw HashMap.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAssetDropDownValues apiAdapter = retrofit.create(GetAssetDropDownValues.class);

            Call<GetAssetDropDownValuesResponse> call = apiAdapter
                    .getAssetDropDownValues(locale, KeyStoreController.getKeyStore().getString("sessionid", null),
                            accountID, locale, getAppVersion(), getPlatform(), getPlatformVersion());


            call.enqueue(new Callback<GetAssetDropDownValuesResponse>() {
                @Override
                public void onResponse(Call<GetAssetDropDownValuesResponse> call, Response<GetAssetDropDownValuesResponse> response) {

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
     * Needs no account: the request has no accountid header and the method makes no id check. It
     * sends only the session, the locale and the app headers.
     */
    public static void getUserAssetDecisionTree(OnUserInfoCompletionHandler myHandler) {

        String locale = Locale.getDefault().getLanguage();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SENSOR_API_URL)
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
     * Looks up serial numbers for the entered text, which fills a path segment, and returns the
     * list of strings from data.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(httpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            GetAssetSerialNumbers apiAdapter = retrofit.create(GetAssetSerialNumbers.class);
            String locale = Locale.getDefault().getLanguage();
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
     * Looks up records for an entered serial. Unlike the neighbouring methods it passes the whole
     * reply object, not just data, so callers read data from GetAssetEPrismResponse.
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
                    .baseUrl(SENSOR_API_URL)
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
         * The account id fills the path and the accountid header; the three trailing -1 segments
         * are fixed parts of the path.
         */
        @GET("api/v1/account/sensors/byasset/list/{accountID}/-1/-1/-1")
        Call<GetAccountRegisteredSensorsResponse> getAccountRegisteredSensors(@Path("accountID") String accountID,
                                                                              @Header("Authorization") String token, @Header("accountid") String accountID2,
                                                                              @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                              @Header("platform") String platform, @Header("platformversion") String version);
    }

    private interface GetAssetDropDownValues {

        /**
         * The language code fills the path; getUserAssetDropDownValues sends the same value in the
         * locale header.
         */
        @GET("api/v1/account/assets/dropdowns/{languageCode}")
        Call<GetAssetDropDownValuesResponse> getAssetDropDownValues(@Path("languageCode") String languagecode,
                                                                    @Header("Authorization") String token, @Header("accountid") String accountID,
                                                                    @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                    @Header("platform") String platform, @Header("platformversion") String version);
    }

    private interface GetAssetDecisionTree {

        /**
         * Sends the session but no accountid header.
         */
        @GET("api/v2/assetdecisiontree")
        Call<GetAssetDecisionTreeResponse> getAssetDecisionTree(@Header("Authorization") String token,
                                                                @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                @Header("platform") String platform, @Header("platformversion") String version);
    }

    private interface GetAssetSerialNumbers {

        /**
         * The entered serial fills the path segment.
         */
        @GET("api/v1/eprismdata/assets/serialnumber/list/{serial}")
        Call<GetAssetSerialNumbersResponse> getAssetSerialNumbers(@Path("serial") String enteredSerial,
                                                                  @Header("Authorization") String token, @Header("accountid") String accountID,
                                                                  @Header("locale") String locale, @Header("appversion") String appVersion,
                                                                  @Header("platform") String platform, @Header("platformversion") String version);
    }

    /**
     * Request body of the publish call. Gson writes the single field as {"payload":"..."}, so the
     * field name is the JSON key and renaming the field changes the body.
     */
    public static class Payload {
        String payload;

        public Payload (String payload) {
            this.payload = payload;
        }
    }

    private interface GetTorishimaAsset {
        /**
         * Manufacturer, serial and language fill three path segments around the fixed 20 segment.
         */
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
         * Moves assets between the two accounts named in the path; the body is the TransferAssets
         * object from TransferAssetFragment2.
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

    public interface UploadMQTTData {
        /**
         * Publishes a Payload to the topic in the path; unlike most interfaces here it is declared
         * public.
         */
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
         * Sends no Authorization or accountid header, so it needs nothing from the key store.
         */
        @GET("api/v1/mobileclientversion/android")
        Call<GetMobileVersionResponse> getMobileVersion(@Header("locale") String locale,
                                                        @Header("appversion") String appversion,
                                                        @Header("platform") String platform,
                                                        @Header("platformversion") String platformversion);
    }

    private interface UpdateMobileClientVersion {
        /**
         * Posts client version details as a raw JsonObject body.
         */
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
        /**
         * The account in the path and the accountid header are separate parameters, and
         * changeAccount fills them with different values.
         */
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
        /**
         * Logout request carrying only the session, the locale and the app headers.
         */
        @GET("api/v1/logout")
        Call<ResponseBody> logout(@Header("Authorization") String token,
                                  @Header("locale") String locale,
                                  @Header("appversion") String appversion,
                                  @Header("platform") String platform,
                                  @Header("platformversion") String platformversion);
    }

    private interface DeleteUserInfo {
        /**
         * DELETE addressed by the email in the path, with the session and account id headers.
         */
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
        /**
         * Posts a CreateSensorBody; the reply's data is a raw HashMap.
         */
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
     * Fetches a feature asset record from one fixed manufacturer for a serial. The language in the
     * path is limited to Japanese or English, while the locale header keeps the raw device
     * language. On a 404 the handler gets the server message together with JsonNull.INSTANCE as
     * data. This lets it tell a missing record from other errors, which pass null.
     */
    public static void getUserTorishimaAsset(OnUserInfoCompletionHandler completionHandler,
                                             String serialNumber){
        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        if (accountID == null){
            completionHandler.onResponse("accountID not found",null);
            return;
        }
        // Raw device language for the locale header, for example "fr".
        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en
        final String serialNo = serialNumber;
        String deviceLanguage = Locale.getDefault().getLanguage();
        String language = "en";
        // only Japanese is served besides English
        if (deviceLanguage.equals("ja") || deviceLanguage.equals("JA")) {
            language = deviceLanguage;
        } else {
            language = "en";
        }
        final String lang = language;

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SENSOR_API_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.GetTorishimaAsset getTorishimaAsset = retrofit.create(ITTiAlertGetiAlertData.GetTorishimaAsset.class);
        // The first argument is the fixed manufacturer segment. lang fills the path language, and
        // languageToUse fills the locale header.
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

        call.enqueue(new Callback<ITTiAlertGetiAlertData.GetTorishimaAssetResponse>() {
            @Override
            public void onResponse(Call<ITTiAlertGetiAlertData.GetTorishimaAssetResponse> call, Response<GetTorishimaAssetResponse> response) {
                if (response.isSuccessful()) {

                    // Gson fills the same CreateAssetBody class that createUserAsset posts,
                    // matching JSON keys to field names.
                    ITTiAlertGetiAlertData.CreateAssetResponse.CreateAssetBody data = response.body().data;
                    completionHandler.onResponse(null, data);


                } else {
                    // error response, no access to resource?
                    try {
                        String resp = response.errorBody().string();

                        JSONObject jObj = new JSONObject(resp);
                        String err = (String) jObj.get("message");
                        int code = response.raw().code();
                        if(code == 404){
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
     * Moves assets from the stored account to the account given by successfullAssets, which fills
     * the destination path segment; the stored id is the source. The handler gets (null, true) on
     * success and (null, false) on any HTTP error. The first argument is non-null only when the
     * request failed to reach the server, so callers must look at the boolean.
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
                .baseUrl(SENSOR_API_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ITTiAlertGetiAlertData.TransferAsset transferAsset = retrofit.create(ITTiAlertGetiAlertData.TransferAsset.class);
        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en

        // The stored account id fills both the accountid header and the source path segment.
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
     * Publishes raw bytes to the given topic as a Base64 string in the payload field. On success
     * the handler receives the unread ResponseBody, which it then owns and must read or close. An
     * HTTP error returns the body's message.
     */
    public static void uploadUserMQTTData(byte[] data, String topicID,
            OnUserInfoCompletionHandler completionHandler){
        // NO_WRAP leaves out the line breaks that Base64.DEFAULT inserts every 76 characters, so
        // the payload is one unbroken string; the bytes {1, 2, 3} encode to "AQID".
        final String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
        ITTiAlertGetiAlertData.Payload payload = new ITTiAlertGetiAlertData.Payload(base64);

        String accountID = KeyStoreController.getKeyStore().getString("accountID","");

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SENSOR_API_URL)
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
     * Asks for the current and minimum supported Android app versions, sending no session or
     * account. A 404 becomes "not found", and success returns the Mobile object.
     */
    public static void getUserMobileVersion(OnUserInfoCompletionHandler completionHandler){

        String languageToUse = Locale.getDefault().getLanguage(); // e.g. en

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SENSOR_API_URL)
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
     * Posts client version details for the stored account. Success passes a new empty Object as
     * data, because the reply body is not read; callers should test only whether the first
     * argument is null.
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
                .baseUrl(SENSOR_API_URL)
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
     * Asks the server to change account, with fromAccountID as the path account and the stored id
     * as the accountid header. On success the handler gets the reply's data string. Every error
     * and failure is also shown as a toast through App.context.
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
                .baseUrl(SENSOR_API_URL)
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
     * Sends the logout request without any callback. The reply's message is parsed in both
     * branches but not passed anywhere, so callers cannot learn the outcome.
     */
    public static void logout(){
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SENSOR_API_URL)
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
     * Deletes the user identified by the stored email, sending the stored account id as a header.
     * Success passes a new empty Object as data; errors return the server's message or
     * server_com_error.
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
                .baseUrl(SENSOR_API_URL)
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
     * Registers a new sensor with the given body for the stored account. A 403 Forbidden reply is
     * reported as the fixed text "exists" instead of the server's message; other HTTP errors
     * return that message.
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
                .baseUrl(SENSOR_API_URL)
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
                        // The body's message is parsed before the status is checked, so a 403 body
                        // without a message ends as server_com_error rather than "exists".
                        int code = response.raw().code();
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

    private interface UpdateSensor {
        /**
         * The sensor id goes in the path and an UpdateSensorBody as JSON; data comes back as a
         * string.
         */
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
     * Updates one sensor. The local variable named token holds the stored account id and goes into
     * the accountid header, while the session goes into Authorization. Success returns the reply's
     * data string.
     */
    public static void updateUserSensor(OnUserInfoCompletionHandler completionHandler,
                                  String sensorID,
                                  UpdateSensorResponse.UpdateSensorBody updateSensorBody){
        String token = KeyStoreController.getKeyStore().getString("accountID", "");
        if (token != null) {

            //Build the HTTP client and Retrofit instance
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60,TimeUnit.SECONDS)
                    .writeTimeout(60,TimeUnit.SECONDS)
                    .build();

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(SENSOR_API_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateSensor requestService = retrofit.create(UpdateSensor.class);

            String locale = Locale.getDefault().getLanguage();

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

            updateSensorResponseCall.enqueue(new Callback<UpdateSensorResponse>() {
                @Override
                public void onResponse(Call<UpdateSensorResponse> call, Response<UpdateSensorResponse> response) {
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
                public void onFailure(Call<UpdateSensorResponse> call, Throwable t) {
                    String errorMessage = App.context.getString(R.string.server_com_error);
                    completionHandler.onResponse(errorMessage, null);
                }
            });

        } else {
            String errorMessage = "accountID not found";
            completionHandler.onResponse(errorMessage, null);
        }
    }

    private interface CreateAsset {
        /**
         * Same path as CreateAsset1, but the body is a typed CreateAssetBody and data is read as a
         * HashMap.
         */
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

    private interface UpdateAsset {
        /**
         * Typed counterpart of UpdateAsset1; data is read as a string.
         */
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

    private interface DeleteAsset {
        /**
         * The account id appears in the path and again in the accountid header; asbuilt travels as
         * a query parameter.
         */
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

    private interface GetAssetPair {
        /**
         * Looks up the pairs of an asset; data is a list of raw maps.
         */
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

    private interface GetAsset {
        /**
         * Looks up the asset linked to a sensor device name.
         */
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
     * Posts a typed CreateAssetBody. The first parameter, sensorID, is what goes into the
     * accountid header, and it is the only value checked for null. Success returns data as a raw
     * HashMap; errors return the server's message or server_com_error.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            CreateAsset requestService = retrofit.create(CreateAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);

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
     * Sends a typed UpdateAssetBody for assetID with a PUT. The token argument goes into the
     * accountid header and is the only value checked for null; success returns data as a string.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateAsset requestService = retrofit.create(UpdateAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            // The local variable has the same name as the response class. Java keeps variable
            // names and type names apart, so the generic argument in the callback below still
            // names the class.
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
     * Deletes an asset. The stored account id fills both the path segment and the accountid
     * header. Success returns data as a JsonElement, and error bodies give their message.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            DeleteAsset requestService = retrofit.create(DeleteAsset.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
            // token is passed twice, once for the accountID path segment and once for the
            // accountid header.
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
     * Fetches an asset's pairs. token goes into the accountid header, and success returns a list
     * of raw maps.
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
                    .baseUrl(SENSOR_API_URL)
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
     * Fetches the asset linked to a device name for the stored account. A 404 becomes "not found",
     * and success returns data as a raw map.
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
                    .baseUrl(SENSOR_API_URL)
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

    private interface UpdateAccountHierarchy {
        /**
         * The account id fills the path and the accountid header; the body wraps the Hierarchy.
         */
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
     * Replaces the stored account's hierarchy with the one in the body, which is sent as
     * {"hierarchy": ...}. Success returns the data string.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            UpdateAccountHierarchy requestService = retrofit.create(UpdateAccountHierarchy.class);

            String locale = Locale.getDefault().getLanguage();

            String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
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
     * Uploads an asset image from a content Uri. The bytes are read fully into memory and sent as
     * multipart form data in two parts, both named file: a text part with a fixed description and
     * a part with the bytes, typed image/jpeg. deviceName fills the asset path segment. If the
     * stream cannot be read, the trace is printed and whatever was read, possibly nothing, is
     * still uploaded.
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
                    .baseUrl(SENSOR_API_URL)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            // MultipartBody.FORM is multipart/form-data, used here as the media type of the
            // plain-text description part.
            RequestBody description = RequestBody.create(MultipartBody.FORM, "set a description");

            ContentResolver contentResolver = context.getContentResolver();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                InputStream inputStream = contentResolver.openInputStream(uri);
                if (inputStream != null) {
                    // Copies the stream in 1024-byte chunks until read returns -1; a 2500-byte
                    // image takes three reads, of 1024, 1024 and 452 bytes.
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
                        // The handler receives the whole Response, not only its body.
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
	private interface DownloadAssetImage {
		/**
		 * Account and asset ids fill the path; the image comes back as a raw body.
		 */
		@GET("api/v1/account/{accountID}/assets/{assetID}/image")
		Call<ResponseBody> downloadAssetImage(@Path("accountID") String accountID,
												   @Path("assetID") String assetID,
												   @Header("Authorization") String sessionID,
												   @Header("accountid") String accountid,
												   @Header("locale") String locale,
												   @Header("appversion") String appversion,
												   @Header("platform") String platform,
												   @Header("platformversion") String platformversion);

	}

	public interface SensorDetails {
		/**
		 * The filter=all query is written into the relative URL, and Retrofit keeps a static query
		 * string given in the annotation.
		 */
		@GET("api/v1/account/{accountID}/sensors/list?filter=all")
		Call<ListRegisteredSensorsResponse> getAllSensors(@Path("accountID") String accountID,
										@Header("Authorization") String sessionID,
										@Header("accountid") String accountid,
										@Header("locale") String locale,
										@Header("appversion") String appversion,
										@Header("platform") String platform,
										@Header("platformversion") String platformversion);

		@GET("api/v1/account/{accountID}/sensors/bymacaddress/{macAddress}")
		Call<ListSensorDetails> getSensorByID(@Path("accountID") String accountID,
												  @Path("macAddress") String macAddress,
												  @Header("Authorization") String sessionID,
												  @Header("accountid") String accountid,
												  @Header("locale") String locale,
												  @Header("appversion") String appversion,
												  @Header("platform") String platform,
												  @Header("platformversion") String platformversion);
	}

	private interface GetSensor {
		/**
		 * The sensor id fills the path; the Java parameter is named macAddress.
		 */
		@GET("api/v1/account/sensors/{sensorID}")
		Call<GetSensorResponse> getSensorBySensorID(@Path("sensorID") String macAddress,
												   @Header("Authorization") String sessionID,
												   @Header("accountid") String accountid,
												   @Header("locale") String locale,
												   @Header("appversion") String appversion,
												   @Header("platform") String platform,
												   @Header("platformversion") String platformversion);
	}

	private interface GetSensorHardwareStatus {
		/**
		 * The path segment is sensorID although the Java parameter is named accountID;
		 * getUserSensorHardwareStatus passes the sensor id.
		 */
		@GET("api/v1/sensors/{sensorID}/hardwareStatus")
		Call<GetSensorHardwareStatusResponse> getSensorHardwareStatus(@Path("sensorID") String accountID,
																	  @Header("Authorization") String sessionID,
																	  @Header("accountid") String accountid,
																	  @Header("locale") String locale,
																	  @Header("appversion") String appversion,
																	  @Header("platform") String platform,
																	  @Header("platformversion") String platformversion);
	}

	/**
	 * Downloads an asset's image from SENSORHUB_URL for the stored account. On success the handler
	 * gets the raw ResponseBody, which it owns and must read or close. HTTP errors return the
	 * body's message.
	 */
	public static void downloadUserAssetImage(OnUserInfoCompletionHandler handler, String assetID) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		// Only a null id is rejected here, unlike getAllSensors, which also rejects short ids.
		if (accountID == null) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(SENSORHUB_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		DownloadAssetImage downloadAssetImage = retrofit.create(DownloadAssetImage.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<ResponseBody> responseCall = downloadAssetImage.downloadAssetImage(accountID, assetID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					handler.onResponse(null, response.body());
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
			}
		});
	}

	/**
	 * Fetches the country and market code lists over SOAP. Both raw strings are saved as
	 * preferences before they are parsed into Value lists. The handler then receives markets
	 * before countries, the reverse of the order they are read. Servlet errors follow the same
	 * SERVLET_ERROR convention as sendRequestImp, and SOAP exceptions give "Communication Error".
	 */
	public static void getCountriesAndMarkets(OnCountriesAndMarketsCompletionHandler handler) {
		try {
			SoapCallManager manager = new SoapCallManager();
			manager.setMyhandler(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject fromsoap, Object localobj) {
					try {
						handleResponse(new JSONObject(fromsoap.getProperty(0).toString()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void doOnException(Exception inputException) {
					handler.onCompletion("Communication Error", null, null);
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
				}

				private void handleResponse(JSONObject json) throws JSONException {
					if (json.has("SERVLET_ERROR")) {
						String error_msg = null;
						try {
							if (json.has("SERVLET_MESSAGE_DESCR"))
								error_msg = (String) json.get("SERVLET_MESSAGE_DESCR");
							else if (json.has("SERVLET_MESSAGE")) {
								error_msg = (String) json.get("SERVLET_MESSAGE");
							}
						} catch (Exception e) {
						}
						if (error_msg != null && error_msg.equals("Session removed")) {
						}
						handler.onCompletion(error_msg, null, null);
						return;
					}
					// getString throws when either key is missing; doOnComplete only prints that
					// JSONException, so the handler is not called.
					String countriesList = json.getString("COUNTRY_CODE");
					String marketsList = json.getString("MARKET_CODE");
					// The strings are stored before parsing, so they are kept even if
					// createFromJson fails afterwards.
					KeyStoreController.getKeyStore().setPreference(GlobalDefaults.marketcode, marketsList.toString());
					KeyStoreController.getKeyStore().setPreference(GlobalDefaults.countrycode, countriesList.toString());
					ArrayList<OnCountriesAndMarketsCompletionHandler.Value> countries = OnCountriesAndMarketsCompletionHandler.Value.createFromJson(countriesList);
					ArrayList<OnCountriesAndMarketsCompletionHandler.Value> markets = OnCountriesAndMarketsCompletionHandler.Value.createFromJson(marketsList);
					handler.onCompletion(null, markets, countries);
				}
			});

			// Starts the registration-data request after the handler is set; the result arrives
			// through doOnComplete.
			manager.getRegistrationDataAsync();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the stored user id as RESERVED to the user-information method through the shared
	 * SoapCallManager instance. The reply's RESERVED text is shown through
	 * myactivity.displayUserInfo. The method returns an empty string at once; the data reaches the
	 * caller only through myactivity.
	 */
	public String getUserInfo(String arg0){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("RESERVED", KeyStoreController.getKeyStore().getString("userid", ""));
		JSONObject json = new JSONObject(map);
		String localjson = json.toString();

		try {
			// Sets the handler on the shared SoapCallManager instance, replacing any handler set
			// there earlier; sendRequestImp instead uses a new manager for each call.
			SoapCallManager.getInstance().setMyhandler(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(instance.getProperty(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String result = null;
					try {
						// RESERVED is turned to text whatever its JSON type, so an object arrives
						// as its JSON string.
						result = jobj.get("RESERVED").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w("USER INFO RESPONSE", jobj.toString());
					if (result!= null) {
						Log.w("USER INFO RESPONSE ", result);
						myactivity.displayUserInfo(result);
					}
				}

				@Override
				public void doOnException(Exception inputException) {
					Log.w("USER INFO EXCEPTION", inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(arg0, "BL_MANAGER_IALERT", "getUserInformation", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Sends the stored user id under RESERVED to the user-information method on the shared
	 * SoapCallManager, and passes the reply's RESERVED text to myactivity.displayUserInfo, as
	 * getUserInfo does.
	 */
	public void uploadCounter(String arg0,int counter){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("RESERVED", KeyStoreController.getKeyStore().getString("userid", ""));
		JSONObject json = new JSONObject(map);
		String localjson = json.toString();

		try {
			SoapCallManager.getInstance().setMyhandler(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					JSONObject jobj = null;
					try {
						jobj = new JSONObject(instance.getProperty(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String result = null;
					try {
						result = jobj.get("RESERVED").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.w("USER INFO RESPONSE", jobj.toString());
					if (result!= null) {
						Log.w("USER INFO RESPONSE ", result);
						myactivity.displayUserInfo(result);
					}
				}

				@Override
				public void doOnException(Exception inputException) {
					Log.w("USER INFO EXCEPTION", inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(arg0, "BL_MANAGER_IALERT", "getUserInformation", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks a serial number through the shared SoapCallManager with the stored session. The
	 * completion callback stores the reply text in equipdetails, and the post callback shows that
	 * field through displaySerialInfo. The value returned is whatever equipdetails held when the
	 * method was called; the reply itself is delivered through myactivity.
	 */
	public String getListSerial(String  arg){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("SERIALNO", arg);
		JSONObject json = new JSONObject(map);
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		// The serial map is nested under RESERVED, giving {"RESERVED":{"SERIALNO":"A-1"}} for arg
		// "A-1".
		map1.put("RESERVED", map);
		JSONObject json1 = new JSONObject(map1);

		// A missing session yields three spaces, which trim to empty, so the log reads "no
		// session"; the same three spaces are passed as the session argument.
		String localarg0 = KeyStoreController.getKeyStore().getString(GlobalDefaults.sessionid, "   ");
		
		// The session id is a secret, so only its presence is logged
		Log.w("EQUIPDETAILS ARG0", localarg0.trim().isEmpty() ? "no session" : "session present");
		String localjson = json1.toString();

		try {
			SoapCallManager.getInstance().setMyhandler(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					equipdetails = instance.getProperty(0).toString();
					Log.w("EQUIPDETAILS TO STRING",equipdetails);
				}

				@Override
				public void doOnException(Exception inputException) {
					// SOAP exceptions are reported to the activity as text.
					myactivity.exceptionRaised(inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
					myactivity.displaySerialInfo(equipdetails);
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(localarg0, "BL_MANAGER_IALERT", "serialNumberExists", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return equipdetails;
	}

	/**
	 * Same pattern as getListSerial, for equipment details. It sends
	 * {"RESERVED":{"SERIAL_NUMBER":arg}} to the equipment-info method, keeps the reply text in
	 * morequipdetails, and shows it through myactivity.displayUserInfo from the post callback.
	 */
	public String getEquipforASerialidid(String  arg){
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("SERIAL_NUMBER", arg);
		JSONObject json = new JSONObject(map);
		HashMap<String,Object> map1 = new HashMap<String,Object>();
		map1.put("RESERVED", map);
		JSONObject json1 = new JSONObject(map1);
		
		String localarg0 = KeyStoreController.getKeyStore().getString(GlobalDefaults.sessionid, "   ");
		
		// The session id is a secret, so only its presence is logged
		Log.w("EQUIPDETAILS ARG0", localarg0.trim().isEmpty() ? "no session" : "session present");
		
		
		String localjson = json1.toString();

		try {
			SoapCallManager.getInstance().setMyhandler(new SoapCompletionHandler() {
				@Override
				public void doOnComplete(SoapObject instance, Object myobj) {
					morequipdetails = instance.getProperty(0).toString();
				}

				@Override
				public void doOnException(Exception inputException) {
					myactivity.exceptionRaised(inputException.toString());
				}

				@Override
				public void doOnPost(String localresponse, Object myobject) {
					myactivity.displayUserInfo(morequipdetails);
					Log.w("GET EQUIPDETAILS 2",morequipdetails);
				}

			});
			SoapCallManager.getInstance().sendRequestAsync(localarg0, "BL_MANAGER_IALERT", "getEquipmentInfo", localjson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return morequipdetails;
	}

	/**
	 * Lists every sensor of the stored account from SENSORHUB_URL. A missing account id, or one of
	 * four characters or fewer, is rejected with "accountID not found" before any request: "abcd"
	 * is rejected and "abcde" is accepted. Success returns the list of Data items; HTTP errors
	 * return the body's message.
	 */
	public static void getAllSensors(OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(SENSORHUB_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		SensorDetails sensorDetails = retrofit.create(SensorDetails.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<ListRegisteredSensorsResponse> responseCall = sensorDetails.getAllSensors(accountID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<ListRegisteredSensorsResponse>() {
			@Override
			public void onResponse(Call<ListRegisteredSensorsResponse> call, Response<ListRegisteredSensorsResponse> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					ArrayList<ListRegisteredSensorsResponse.Data> data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<ListRegisteredSensorsResponse> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

	/**
	 * Looks up one sensor of the stored account by the MAC address passed as sensorSerial, with
	 * the same account-id length check as getAllSensors. A 404 becomes "not found", and success
	 * returns the Sensor object.
	 */
	public static void getSensorDetails(String sensorSerial, OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(SENSORHUB_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		SensorDetails sensorDetails = retrofit.create(SensorDetails.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<ListSensorDetails> responseCall = sensorDetails.getSensorByID(accountID, sensorSerial, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<ListSensorDetails>() {
			@Override
			public void onResponse(Call<ListSensorDetails> call, Response<ListSensorDetails> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					ListSensorDetails.Sensor data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						if (response.raw().code() == 404) {
							errorMessage = "not found";
						}
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<ListSensorDetails> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

	/**
	 * Fetches one sensor by id, with the same account-id length check; success returns
	 * GetSensorResponse.Data.
	 */
	public static void getUserSensor(String sensorID, OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(SENSORHUB_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		GetSensor getSensor = retrofit.create(GetSensor.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<GetSensorResponse> responseCall = getSensor.getSensorBySensorID(sensorID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<GetSensorResponse>() {
			@Override
			public void onResponse(Call<GetSensorResponse> call, Response<GetSensorResponse> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					GetSensorResponse.Data data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<GetSensorResponse> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

	/**
	 * Fetches a sensor's hardware status as a raw JsonObject, with the same account-id length
	 * check.
	 */
	public static void getUserSensorHardwareStatus(String sensorID, OnUserInfoCompletionHandler handler) {
		String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
		if (accountID == null || accountID.length() <= 4) {
			handler.onResponse("accountID not found", null);
			return;
		}
		OkHttpClient client =  new  OkHttpClient.Builder()
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.build();

		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(SENSORHUB_URL)
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		GetSensorHardwareStatus sensor = retrofit.create(GetSensorHardwareStatus.class);
		String appversion = getAppVersion();
		String platform = getPlatform();
		String platformversion = getPlatformVersion();
		String locale = Locale.getDefault().getLanguage();
		String sessionToken = KeyStoreController.getKeyStore().getString("sessionid", null);
		Call<GetSensorHardwareStatusResponse> responseCall = sensor.getSensorHardwareStatus(sensorID, sessionToken, accountID, locale, appversion, platform, platformversion);
		responseCall.enqueue(new Callback<GetSensorHardwareStatusResponse>() {
			@Override
			public void onResponse(Call<GetSensorHardwareStatusResponse> call, Response<GetSensorHardwareStatusResponse> response) {
				String errorMessage;
				if (response.isSuccessful()) {
					JsonObject data = response.body().data;
					handler.onResponse(null, data);
				} else {
					try {
						String errorMsgJson = response.errorBody().string();
						JSONObject jsonObject = new JSONObject(errorMsgJson);
						errorMessage = (String) jsonObject.get("message");
						handler.onResponse(errorMessage, null);
					} catch (Exception e) {
						errorMessage = App.context.getString(R.string.server_com_error);
						handler.onResponse(errorMessage, null);
					}
				}
			}

			@Override
			public void onFailure(Call<GetSensorHardwareStatusResponse> call, Throwable t) {
				String errorMessage;
				errorMessage = App.context.getString(R.string.server_com_error);
				handler.onResponse(errorMessage, null);
				return;
			}
		});
	}

    /**
     * Base of the reply classes: Gson fills status, reason and message by field name. Each
     * subclass adds a data field, and its declared type decides how the payload is read.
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
         * Empty constructor for subclasses built without values.
         */
        public APIResponse ()
        {
        }
    }

    /**
     * Reply of baseline creation; data is a raw HashMap, so its numbers are Doubles.
     */
    public static class CreateUserBaselineFFTResponse extends APIResponse {
        public HashMap data;

        public CreateUserBaselineFFTResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Request body for baseline creation. fftType is a string map, and fftRecordTs is a long,
         * which Gson writes as a whole JSON number.
         */
        public static class CreateUserBaselineBody {
            public HashMap<String, String> fftType;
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
     * Reply of the profile update; updateUserInformation hands the whole object to its caller.
     */
    public static class UpdateUserInfoResponse extends APIResponse
    {
        public Data data;

        public UpdateUserInfoResponse (String status, String reason, String message, Data data)
        {
            super (status, reason, message);
            this.data = data;
        }

        public static class Data
        {
            public String emailAlternative;
            public String firstName;
            public String lastName;
            public String title;
            public String phone;
            public String phoneAlternative;
            public String companyName;
            public HashMap <String,Boolean> subscriptions;

            /**
             * subscriptions is taken as a raw HashMap and stored in the typed field, so the
             * compiler does not check its entries; Gson writes whatever keys and values it holds.
             */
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

    /**
     * Reply of the hierarchy lookup: data names the account and carries its Hierarchy.
     */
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

    /**
     * Reply of baseline deletion; data is a plain string.
     */
    public static class DeleteBaselineFFTResponse extends APIResponse
    {
        public String data;

        public DeleteBaselineFFTResponse(String status, String reason, String message,String data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    /**
     * Reply of the diagnostics query, with data left as a raw JsonObject.
     */
    public static class GetAccountDiagnosticsResponse extends APIResponse
    {
        public JsonObject data;

        public GetAccountDiagnosticsResponse(String status, String reason, String message, JsonObject data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    /**
     * Reply of a diagnostics request, with data as a raw JsonObject.
     */
    public static class RequestDiagnosticsResponse extends APIResponse
    {
        public JsonObject data;

        public RequestDiagnosticsResponse(String status, String reason, String message, JsonObject data )
        {
            super (status, reason, message);
            this.data= data;
        }
    }

    /**
     * Reply of sensor validation, with data as a raw JsonObject.
     */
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
     * data is declared as ArrayList<Asset>, the exact type AssetAdapter is registered for in
     * getUserAccountAssetsSyncCall, so that adapter reads this field.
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
         * Package-private field; getUserAccountAssetTrainsSyncCall reads data.content from inside
         * this file.
         */
        AssetTrainsResponse data;

        public GetAccountAssetTrainsResponse1(String status, String reason, String message,AssetTrainsResponse data)
        {
            super (status, reason, message);
            this.data = data;
        }

        public static class AssetTrainsResponse
        {
            /**
             * Asset trains of the reply, filled by Gson from the content member.
             */
            public ArrayList<AssetTrain> content;

        }
    }

    private interface GetAssetEPrism
    {
        /**
         * The serial goes in the path; the reply is read into GetAssetEPrismResponse.
         */
        @GET("api/v1/eprismdata/assets/serialno/{serial}")
        Call<ITTiAlertGetiAlertData.GetAssetEPrismResponse> getAssetEPrism (@Path("serial") String serial, @Header("Authorization") String authorization, @Header("accountid") String accountid, @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }

    private interface DeleteBaselineFFT
    {
        /**
         * The baseline id is an int path value, so deleteUserBaselineFFT converts its text id to
         * int before the call.
         */
        @DELETE("api/v2/baseline-ffts/{baselineID}")
        Call<ITTiAlertGetiAlertData.DeleteBaselineFFTResponse> deleteBaselineFFT(@Path("baselineID") int baselineID, @Header("Authorization") String authorization, @Header("accountid") String accountid,
                                                                                 @Header("locale") String locale, @Header("appversion") String appVersion, @Header("platform") String platform, @Header("platformversion") String platformversion);
    }


    private interface GetAccountDiagnostics {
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


    /**
     * Replaces the sensor at macAddress in the stored account, using SERVICE_URL and sending
     * replaceSensorBody as JSON. The account id fills both the path and the accountid header.
     * Success returns data as a raw map.
     */
    public static void replaceUserSensor (OnUserInfoCompletionHandler completion, String macAddress, ReplaceSensorResponse.ReplaceSensorBody replaceSensorBody)
    {
        String accountID = KeyStoreController.getKeyStore ().getString ("accountID", "");
        if (accountID != null)
        {
            OkHttpClient okHttpClient = new OkHttpClient.Builder ().connectTimeout (60, TimeUnit.SECONDS).readTimeout (60, TimeUnit.SECONDS).writeTimeout (60, TimeUnit.SECONDS).build ();

            Retrofit retrofit = new Retrofit.Builder ().baseUrl (SERVICE_URL).client (okHttpClient).addConverterFactory (GsonConverterFactory.create ()).build ();
            ReplaceSensor service = retrofit.create (ReplaceSensor.class);
            String lang = Locale.getDefault ().getLanguage ();
            Call<ReplaceSensorResponse> call = service.replaceSensor (accountID, macAddress, KeyStoreController.getKeyStore ().getString ("sessionid", null), accountID, lang, getAppVersion(), getPlatform(), getPlatformVersion(), replaceSensorBody);

            call.enqueue (new Callback<ReplaceSensorResponse> ()
            {
                @Override
                public void onResponse (Call<ReplaceSensorResponse> call, Response<ReplaceSensorResponse> response)
                {
                    String errorMsg = null;

                    if (response.isSuccessful ())
                    {
                        HashMap data = response.body ().data;
                        completion.onResponse (null, data);
                    }
                    else
                    {
                        try
                        {
                            String errBody = response.errorBody ().string ();
                            JSONObject obj = new JSONObject (errBody);
                            errorMsg = (String)obj.get ("message");
                            completion.onResponse (errorMsg, null);
                        }
                        catch (Exception ee)
                        {
                            errorMsg = App.context.getString (R.string.server_com_error);
                            completion.onResponse (errorMsg, null);
                        }
                    }
                }

                @Override
                public void onFailure (Call<ReplaceSensorResponse> call, Throwable t)
                {
                    String errorMsg = App.context.getString (R.string.server_com_error);
                    completion.onResponse (errorMsg, null);
                }
            });
        }
        else
        {
            completion.onResponse ("accountID not found", null);
        }
    }

    /**
     * Reads the active network from ConnectivityManager. No active network gives false; otherwise
     * only the CONNECTED state counts, so a network still in CONNECTING gives false. App.context
     * must be set before this runs.
     */
    public static boolean isNetworkReachable ()
    {
        ConnectivityManager oCM = (ConnectivityManager)App.context.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo oNI = oCM.getActiveNetworkInfo ();
        if (oNI == null)
        {
            return false;
        }
        return oNI.getState () == NetworkInfo.State.CONNECTED;
    }

    private interface ReplaceSensor
    {
        /**
         * Account and MAC address go in the path, and the body carries a macAddress field.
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
         * Body of the replace call, holding a single macAddress field.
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

    public static class ChangeAccountResponse extends APIResponse {

        /**
         * The reply's data string, which changeAccount passes on unchanged.
         */
        public String data;

        public ChangeAccountResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    //endregion

    //region Sensor Endpoints

    public static class CreateSensorResponse extends APIResponse {

        /**
         * Raw map of the created sensor's fields, which createUserSensor passes on.
         */
        public HashMap data;

        public CreateSensorResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Request body for sensor creation. type is an int and ownershipClaimed a primitive
         * boolean, so Gson always writes both.
         */
        public static class CreateSensorBody {
            public String accountID;
            public String macAddress;
            public String tag;
            public int type;
            public boolean ownershipClaimed;

            public CreateSensorBody(String accountID, String macAddress, String tag, int type, boolean ownershipClaimed) {
                this.accountID = accountID;
                this.macAddress = macAddress;
                this.tag = tag;
                this.type = type;
                this.ownershipClaimed = ownershipClaimed;
            }
        }
    }

    public static class UpdateSensorResponse extends APIResponse {

        public String data;

        public UpdateSensorResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Request body for sensor updates. The constructor does not set mountingType, and Gson
         * omits null fields by default, so mountingType is sent only after setMountingType gives
         * it a value.
         */
        public static class UpdateSensorBody {
            public String mountingType;
            public String accountID;
            public String assetID;
            public boolean ownershipClaimed;
            public String tag;

            public UpdateSensorBody(String accountID, String assetID, boolean ownershipClaimed, String tag) {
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
     * Reply of the typed asset creation; data is a raw map.
     */
    public static class CreateAssetResponse extends APIResponse {

        public HashMap data;

        public CreateAssetResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Request body for the typed asset creation, also used to read the feature asset reply.
         * Gson writes each field under its own name, so NPSHR stays in capitals. The Integer
         * driverType is left out when null, while the primitive equipmentType and isVariableSpeed
         * are always written, as 0 and false when unset.
         */
        public static class CreateAssetBody {
            public String accountID;
            public String name;
            public String number;
            public int equipmentType;
            public String equipmentTypeOther;
            public String manufacturer;
            public String manufacturerOther;
            public String manufacturerNumber;
            public String model;
            public String speed;
            public String horsepower;
            public boolean isVariableSpeed;
            public String fanBladesQty;
            public String pumpSize;
            public String pumpGroup;

            public Integer driverType;
            public String driverTypeOther;
            public String driverInputSpeed;
            public String driverOutputSpeed;
            public String ratedBrakePower;

            public String motorFrequency;
            public String motorVolts;
            public String motorPhase;

            public String equipmentDriveEndBearingType;
            public String equipmentDriveEndBearingNumber;
            public String equipmentDriveEndBSF;
            public String equipmentDriveEndBPFI;
            public String equipmentDriveEndBPFO;
            public String equipmentDriveEndCage;

            public String equipmentNonDriveEndBearingType;
            public String equipmentNonDriveEndBearingNumber;
            public String equipmentNonDriveEndBSF;
            public String equipmentNonDriveEndBPFI;
            public String equipmentNonDriveEndBPFO;
            public String equipmentNonDriveEndCage;

            //pump fields
            public String casingMaterial;
            public String impellerMaterial;
            public String impellerDiameter;
            public String impellerVanesQty;
            public String shaftMaterial;
            public String sleeveMaterial;
            public String boxSealChamberType;
            public String mechanicalSeal;
            public String mechanicalSealPartNumber;
            public String service;
            public String ratedFlow;
            public String ratedTDH;
            public String liquid;
            public String temperature;
            public String fluidViscosity;
            public String NPSHR;
            public String efficiencyPercent;

            public String driveDriveEndBearingType;
            public String driveDriveEndBearingNumber;
            public String driveDriveEndBSF;
            public String driveDriveEndBPFI;
            public String driveDriveEndBPFO;
            public String driveDriveEndCage;

            public String driveNonDriveEndBearingType;
            public String driveNonDriveEndBearingNumber;
            public String driveNonDriveEndBSF;
            public String driveNonDriveEndBPFI;
            public String driveNonDriveEndBPFO;
            public String driveNonDriveEndCage;

            /**
             * Leaves every field at its default; Gson uses this constructor when it reads a reply
             * into this class.
             */
            public CreateAssetBody() {
            }

            /**
             * Assigns the parameters in declaration order. Most of them are Strings, so swapping
             * two neighbouring arguments still compiles; callers must follow this order exactly.
             */
            public CreateAssetBody(String accountID, String name, String number, int equipmentType, String equipmentTypeOther, String manufacturer, String manufacturerOther, String manufacturerNumber, String model, String speed, String horsepower, boolean isVariableSpeed, String fanBladesQty, String pumpSize, String pumpGroup,Integer driverType,String driverTypeOther,String driverInputSpeed,String driverOutputSpeed ,String ratedBrakePower ,
                                   String motorFrequency,String motorVolts ,String motorPhase ,
                                   String equipmentDriveEndBearingType ,String equipmentDriveEndBearingNumber ,String equipmentDriveEndBSF ,String equipmentDriveEndBPFI ,String equipmentDriveEndBPFO ,String equipmentDriveEndCage ,
                                   String equipmentNonDriveEndBearingType ,String equipmentNonDriveEndBearingNumber ,String equipmentNonDriveEndBSF ,String equipmentNonDriveEndBPFI ,String equipmentNonDriveEndBPFO ,String equipmentNonDriveEndCage ,
                                   String casingMaterial ,String impellerMaterial ,String impellerDiameter ,String impellerVanesQty ,String shaftMaterial ,String sleeveMaterial ,String boxSealChamberType ,String mechanicalSeal ,String mechanicalSealPartNumber ,String service ,String ratedFlow ,String ratedTDH ,String liquid ,String temperature ,String fluidViscosity ,String NPSHR ,String efficiencyPercent ,
                                   String driveDriveEndBearingType ,String driveDriveEndBearingNumber ,String driveDriveEndBSF ,String driveDriveEndBPFI ,String driveDriveEndBPFO ,String driveDriveEndCage ,
                                   String driveNonDriveEndBearingType ,String driveNonDriveEndBearingNumber ,String driveNonDriveEndBSF ,String driveNonDriveEndBPFI ,String driveNonDriveEndBPFO ,String driveNonDriveEndCage ) {
                this.accountID = accountID;
                this.name = name;
                this.number = number;
                this.equipmentType = equipmentType;
                this.equipmentTypeOther = equipmentTypeOther;
                this.manufacturer = manufacturer;
                this.manufacturerOther = manufacturerOther;
                this.manufacturerNumber = manufacturerNumber;
                this.model = model;
                this.speed = speed;
                this.horsepower = horsepower;
                this.isVariableSpeed = isVariableSpeed;
                this.fanBladesQty = fanBladesQty;
                this.pumpSize = pumpSize;
                this.pumpGroup = pumpGroup;

                this.driverType = driverType;
                this.driverTypeOther = driverTypeOther;
                this.driverInputSpeed = driverInputSpeed;
                this.driverOutputSpeed = driverOutputSpeed;
                this.ratedBrakePower = ratedBrakePower ;

                this.motorFrequency = motorFrequency ;
                this.motorVolts = motorVolts ;
                this.motorPhase = motorPhase ;

                this.equipmentDriveEndBearingType = equipmentDriveEndBearingType ;
                this.equipmentDriveEndBearingNumber = equipmentDriveEndBearingNumber;
                this.equipmentDriveEndBSF = equipmentDriveEndBSF;
                this.equipmentDriveEndBPFI = equipmentDriveEndBPFI;
                this.equipmentDriveEndBPFO = equipmentDriveEndBPFO;
                this.equipmentDriveEndCage = equipmentDriveEndCage;

                this.equipmentNonDriveEndBearingType = equipmentNonDriveEndBearingType;
                this.equipmentNonDriveEndBearingNumber = equipmentNonDriveEndBearingNumber ;
                this.equipmentNonDriveEndBSF = equipmentNonDriveEndBSF;
                this.equipmentNonDriveEndBPFI = equipmentNonDriveEndBPFI;
                this.equipmentNonDriveEndBPFO = equipmentNonDriveEndBPFO;
                this.equipmentNonDriveEndCage = equipmentNonDriveEndCage;

                this.casingMaterial = casingMaterial;
                this.impellerMaterial = impellerMaterial;
                this.impellerDiameter = impellerDiameter;
                this.impellerVanesQty = impellerVanesQty;
                this.shaftMaterial = shaftMaterial;
                this.sleeveMaterial = sleeveMaterial;
                this.boxSealChamberType = boxSealChamberType;
                this.mechanicalSeal = mechanicalSeal;
                this.mechanicalSealPartNumber = mechanicalSealPartNumber;
                this.service = service;
                this.ratedFlow = ratedFlow;
                this.ratedTDH = ratedTDH;
                this.liquid = liquid;
                this.temperature = temperature;
                this.fluidViscosity = fluidViscosity;
                this.NPSHR = NPSHR;
                this.efficiencyPercent = efficiencyPercent;

                this.driveDriveEndBearingType = driveDriveEndBearingType;
                this.driveDriveEndBearingNumber = driveDriveEndBearingNumber;
                this.driveDriveEndBSF = driveDriveEndBSF;
                this.driveDriveEndBPFI = driveDriveEndBPFI;
                this.driveDriveEndBPFO = driveDriveEndBPFO;
                this.driveDriveEndCage = driveDriveEndCage;

                this.driveNonDriveEndBearingType = driveNonDriveEndBearingType;
                this.driveNonDriveEndBearingNumber = driveNonDriveEndBearingNumber;
                this.driveNonDriveEndBSF = driveNonDriveEndBSF;
                this.driveNonDriveEndBPFI = driveNonDriveEndBPFI;
                this.driveNonDriveEndBPFO = driveNonDriveEndBPFO;
                this.driveNonDriveEndCage = driveNonDriveEndCage;
            }
        }
    }

    /**
     * Reply of the typed asset update; data is a string.
     */
    public static class UpdateAssetResponse extends APIResponse {
        public String data;

        public UpdateAssetResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * Request body for the typed asset update. Unlike CreateAssetBody it carries comments and
         * the int location fields plant, area and zone, and has no accountID. Those ints are
         * always written, as 0 when not given.
         */
        public static class UpdateAssetBody {
            public String name;
            public String number;
            public String comments;
            public int equipmentType;
            public String equipmentTypeOther;
            public String manufacturer;
            public String manufacturerOther;
            public String manufacturerNumber;
            public String model;
            public String speed;
            public String horsepower;
            public boolean isVariableSpeed;
            public String fanBladesQty;
            public String pumpSize;
            public String pumpGroup;

            public Integer driverType;
            public String driverTypeOther;
            public String driverInputSpeed;
            public String driverOutputSpeed;
            public String ratedBrakePower;

            public String motorFrequency;
            public String motorVolts;
            public String motorPhase;

            public String equipmentDriveEndBearingType;
            public String equipmentDriveEndBearingNumber;
            public String equipmentDriveEndBSF;
            public String equipmentDriveEndBPFI;
            public String equipmentDriveEndBPFO;
            public String equipmentDriveEndCage;

            public String equipmentNonDriveEndBearingType;
            public String equipmentNonDriveEndBearingNumber;
            public String equipmentNonDriveEndBSF;
            public String equipmentNonDriveEndBPFI;
            public String equipmentNonDriveEndBPFO;
            public String equipmentNonDriveEndCage;

            //pump fields
            public String casingMaterial;
            public String impellerMaterial;
            public String impellerDiameter;
            public String impellerVanesQty;
            public String shaftMaterial;
            public String sleeveMaterial;
            public String boxSealChamberType;
            public String mechanicalSeal;
            public String mechanicalSealPartNumber;
            public String service;
            public String ratedFlow;
            public String ratedTDH;
            public String liquid;
            public String temperature;
            public String fluidViscosity;
            public String NPSHR;
            public String efficiencyPercent;

            public String driveDriveEndBearingType;
            public String driveDriveEndBearingNumber;
            public String driveDriveEndBSF;
            public String driveDriveEndBPFI;
            public String driveDriveEndBPFO;
            public String driveDriveEndCage;

            public String driveNonDriveEndBearingType;
            public String driveNonDriveEndBearingNumber;
            public String driveNonDriveEndBSF;
            public String driveNonDriveEndBPFI;
            public String driveNonDriveEndBPFO;
            public String driveNonDriveEndCage;

            public int plant;
            public int area;
            public int zone;


            /**
             * Same ordering rule as CreateAssetBody's constructor, with comments in third place
             * and plant, area and zone last.
             */
            public UpdateAssetBody(String name, String number, String comments, int equipmentType, String equipmentTypeOther, String manufacturer, String manufacturerOther, String manufacturerNumber, String model, String speed, String horsepower, boolean isVariableSpeed, String fanBladesQty, String pumpSize, String pumpGroup,Integer driverType,String driverTypeOther,String driverInputSpeed,String driverOutputSpeed ,String ratedBrakePower ,
                                   String motorFrequency,String motorVolts ,String motorPhase ,
                                   String equipmentDriveEndBearingType ,String equipmentDriveEndBearingNumber ,String equipmentDriveEndBSF ,String equipmentDriveEndBPFI ,String equipmentDriveEndBPFO ,String equipmentDriveEndCage ,
                                   String equipmentNonDriveEndBearingType ,String equipmentNonDriveEndBearingNumber ,String equipmentNonDriveEndBSF ,String equipmentNonDriveEndBPFI ,String equipmentNonDriveEndBPFO ,String equipmentNonDriveEndCage ,
                                   String casingMaterial ,String impellerMaterial ,String impellerDiameter ,String impellerVanesQty ,String shaftMaterial ,String sleeveMaterial ,String boxSealChamberType ,String mechanicalSeal ,String mechanicalSealPartNumber ,String service ,String ratedFlow ,String ratedTDH ,String liquid ,String temperature ,String fluidViscosity ,String NPSHR ,String efficiencyPercent ,
                                   String driveDriveEndBearingType ,String driveDriveEndBearingNumber ,String driveDriveEndBSF ,String driveDriveEndBPFI ,String driveDriveEndBPFO ,String driveDriveEndCage ,
                                   String driveNonDriveEndBearingType ,String driveNonDriveEndBearingNumber ,String driveNonDriveEndBSF ,String driveNonDriveEndBPFI ,String driveNonDriveEndBPFO ,String driveNonDriveEndCage ,
                                   int plant ,int area ,int zone) {
                this.name = name;
                this.number = number;
                this.comments = comments;
                this.equipmentType = equipmentType;
                this.equipmentTypeOther = equipmentTypeOther;
                this.manufacturer = manufacturer;
                this.manufacturerOther = manufacturerOther;
                this.manufacturerNumber = manufacturerNumber;
                this.model = model;
                this.speed = speed;
                this.horsepower = horsepower;
                this.isVariableSpeed = isVariableSpeed;
                this.fanBladesQty = fanBladesQty;
                this.pumpSize = pumpSize;
                this.pumpGroup = pumpGroup;

                this.driverType = driverType;
                this.driverTypeOther = driverTypeOther;
                this.driverInputSpeed = driverInputSpeed;
                this.driverOutputSpeed = driverOutputSpeed;
                this.ratedBrakePower = ratedBrakePower ;

                this.motorFrequency = motorFrequency ;
                this.motorVolts = motorVolts ;
                this.motorPhase = motorPhase ;

                this.equipmentDriveEndBearingType = equipmentDriveEndBearingType ;
                this.equipmentDriveEndBearingNumber = equipmentDriveEndBearingNumber;
                this.equipmentDriveEndBSF = equipmentDriveEndBSF;
                this.equipmentDriveEndBPFI = equipmentDriveEndBPFI;
                this.equipmentDriveEndBPFO = equipmentDriveEndBPFO;
                this.equipmentDriveEndCage = equipmentDriveEndCage;

                this.equipmentNonDriveEndBearingType = equipmentNonDriveEndBearingType;
                this.equipmentNonDriveEndBearingNumber = equipmentNonDriveEndBearingNumber ;
                this.equipmentNonDriveEndBSF = equipmentNonDriveEndBSF;
                this.equipmentNonDriveEndBPFI = equipmentNonDriveEndBPFI;
                this.equipmentNonDriveEndBPFO = equipmentNonDriveEndBPFO;
                this.equipmentNonDriveEndCage = equipmentNonDriveEndCage;

                this.casingMaterial = casingMaterial;
                this.impellerMaterial = impellerMaterial;
                this.impellerDiameter = impellerDiameter;
                this.impellerVanesQty = impellerVanesQty;
                this.shaftMaterial = shaftMaterial;
                this.sleeveMaterial = sleeveMaterial;
                this.boxSealChamberType = boxSealChamberType;
                this.mechanicalSeal = mechanicalSeal;
                this.mechanicalSealPartNumber = mechanicalSealPartNumber;
                this.service = service;
                this.ratedFlow = ratedFlow;
                this.ratedTDH = ratedTDH;
                this.liquid = liquid;
                this.temperature = temperature;
                this.fluidViscosity = fluidViscosity;
                this.NPSHR = NPSHR;
                this.efficiencyPercent = efficiencyPercent;

                this.driveDriveEndBearingType = driveDriveEndBearingType;
                this.driveDriveEndBearingNumber = driveDriveEndBearingNumber;
                this.driveDriveEndBSF = driveDriveEndBSF;
                this.driveDriveEndBPFI = driveDriveEndBPFI;
                this.driveDriveEndBPFO = driveDriveEndBPFO;
                this.driveDriveEndCage = driveDriveEndCage;

                this.driveNonDriveEndBearingType = driveNonDriveEndBearingType;
                this.driveNonDriveEndBearingNumber = driveNonDriveEndBearingNumber;
                this.driveNonDriveEndBSF = driveNonDriveEndBSF;
                this.driveNonDriveEndBPFI = driveNonDriveEndBPFI;
                this.driveNonDriveEndBPFO = driveNonDriveEndBPFO;
                this.driveNonDriveEndCage = driveNonDriveEndCage;

                this.plant = plant;
                this.area = area;
                this.zone = zone;
            }
        }
    }

    /**
     * Reply of asset deletion; data can be any JSON value.
     */
    public static class DeleteAssetResponse extends APIResponse {
        public JsonElement data;

        public DeleteAssetResponse(String status, String reason, String message, JsonElement data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Reply of the asset lookup by device name, with data as a raw map.
     */
    public static class GetAssetResponse extends APIResponse {
        public GetAssetResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }
        public HashMap data;
    }

    /**
     * Reply of the pair lookup; data is a list of raw maps.
     */
    public static class GetAssetPairResponse extends APIResponse {
        public GetAssetPairResponse(String status, String reason, String message, ArrayList<HashMap> data) {
            super(status, reason, message);
            this.data = data;
        }
        public ArrayList<HashMap> data;
    }
    private interface UploadAssetImage {

        /**
         * Multipart POST. file is a text part named file, and body is a MultipartBody.Part that
         * carries its own name, so uploadUserAssetImage sends two parts, both named file.
         */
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
     * Reply of the hierarchy update; data is a string.
     */
    public static class UpdateAccountHierarchyResponse extends APIResponse {
        public UpdateAccountHierarchyResponse(String status, String reason, String message, String data){
            super(status, reason, message);
            this.data = data;
        }

        public String data;

        /**
         * Body that wraps the Hierarchy under the key hierarchy.
         */
        public static class UpdateAccountHierarchyBody{
            public UpdateAccountHierarchyBody(Hierarchy hierarchy){
                this.hierarchy = hierarchy;
            }

            public Hierarchy hierarchy;
        }
    }



    /**
     * Reply of UpdateAsset1; data can be any JSON value.
     */
    public static class UpdateAssetResponse1 extends APIResponse{
        public UpdateAssetResponse1(String status, String reason, String message, JsonElement data){
            super(status, reason, message);
            this.data = data;
        }

        public JsonElement data;
    }


    /**
     * Reply of the sensor lookup by MAC address.
     */
    public static class ListSensorDetails extends APIResponse{
        public ListSensorDetails(String status, String reason, String message, Sensor data){
            super(status, reason, message);
            this.data = data;
        }


        public Sensor data;

        public static class Sensor{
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
            /**
             * ownershipClaimed and ownershipClaimedByThisAccount are Boolean wrappers and stay
             * null when the reply omits them, while the primitive professionalAccount falls back
             * to false.
             */
            public Boolean ownershipClaimed;
            public Boolean ownershipClaimedByThisAccount;
            public boolean professionalAccount;
            public String assetID;
            public String mountingType;
        }
    }

    /**
     * Reply of the full sensor listing; each Data item is one sensor.
     */
    public static class ListRegisteredSensorsResponse extends APIResponse{
        public ListRegisteredSensorsResponse(String status, String reason, String message, ArrayList<Data> data){
            super(status, reason, message);
            this.data = data;
        }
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
            /**
             * type is an int here, while GetAccountRegisteredSensorsResponse.Sensor declares it as
             * a String.
             */
            public int type;
            public boolean defaultThresholds;
            public boolean watching;
            public String created;
            public String mountingType;
        }
    }

    /**
     * Reply of a single sensor lookup by id.
     */
    public static class GetSensorResponse extends APIResponse{
        public GetSensorResponse(String status, String reason, String message, Data data){
            super(status, reason, message);
            this.data = data;
        }

        public Data data;

        public static class Data{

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
             * Most of the fields below are not set by the constructor and are filled only by Gson.
             * The Double and Boolean ones stay null when the reply omits them, while the long band
             * limits fall back to 0.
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

    public static class UploadAssetImageResponse extends APIResponse {
        public UploadAssetImageResponse(String status, String reason, String message, String data) {
            super(status, reason, message);
            this.data = data;
        }

        public String data;
    }

    /**
     * Hardware status, left as a raw JsonObject.
     */
    public static class GetSensorHardwareStatusResponse extends APIResponse{
        public GetSensorHardwareStatusResponse(String status, String reason, String message, JsonObject data){
            super(status, reason, message);
            this.data = data;
        }

        public JsonObject data;
    }

    public static class GetMobileVersionResponse extends APIResponse {
        public GetMobileVersionResponse(String status, String reason, String message, Mobile data) {
            super(status, reason, message);
            this.data = data;
        }

        public Mobile data;

        /**
         * Versions and builds are strings, so comparing them needs parsing by the caller; as text,
         * "10" sorts before "9".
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

    /**
     * Reuses CreateAssetBody as the data type, so the feature asset reply fills the same fields a
     * creation body sends.
     */
    public static class GetTorishimaAssetResponse extends APIResponse {
        public GetTorishimaAssetResponse(String status, String reason, String message, CreateAssetResponse.CreateAssetBody data) {
            super(status, reason, message);
            this.data = data;
        }

        public CreateAssetResponse.CreateAssetBody data;
    }

    /**
     * data is a raw ArrayList; Gson reads its object elements as maps whose numbers are Doubles.
     */
    public static class GetAssetEPrismResponse extends APIResponse {
        public GetAssetEPrismResponse(String status, String reason, String message, ArrayList data) {
            super(status, reason, message);
            this.data = data;
        }

        public ArrayList data;
    }

    /**
     * Reply of the serial lookup; data is the list of matching serial strings.
     */
    public static class GetAssetSerialNumbersResponse extends APIResponse {
        public GetAssetSerialNumbersResponse(String status, String reason, String message, ArrayList<String> data) {
            super(status, reason, message);
            this.data = data;
        }

        public ArrayList<String> data;
    }

    /**
     * Reply of the decision-tree request, with data as a raw map.
     */
    public static class GetAssetDecisionTreeResponse extends APIResponse {
        public GetAssetDecisionTreeResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }
        public HashMap data;
    }

    /**
     * Reply of the dropdown request, with data as a raw map keyed as the server sends it.
     */
    public static class GetAssetDropDownValuesResponse extends APIResponse {
        public GetAssetDropDownValuesResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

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
            /**
             * type is a String here, unlike the int type of ListRegisteredSensorsResponse.Data.
             */
            public String type;
            public boolean watching;
            public boolean active;
            /**
             * A map to Object, so any numeric value inside arrives as a Double.
             */
            public HashMap<String, Object> sensorMeasurement;
        }
    }

    /**
     * Reply of CreateAsset1; data stays a raw JsonObject.
     */
    public static class CreateAssetResponse1 extends APIResponse {
        public CreateAssetResponse1(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }

        public JsonObject data;
    }


    /**
     * Reply of the asynchronous asset-train listing, with data as a raw JsonObject.
     */
    public static class GetAccountAssetTrainsResponse extends APIResponse{
        public JsonObject data;

        public GetAccountAssetTrainsResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }


    /**
     * Reply of the asynchronous asset listing; data stays a raw JsonArray.
     */
    public static class GetAccountAssetsResponse extends APIResponse{
        public JsonArray data;

        public GetAccountAssetsResponse(String status, String reason, String message, JsonArray data) {
            super(status, reason, message);
            this.data = data;
        }


        /**
         * One component of an asset train. It combines the fields that Gson or AssetAdapter read
         * from the server with editing state: assetData holds the stored JSON, temporaryAssetData
         * holds the values built from form input, and the ITTField references link the object to
         * its form. The static helpers search lists by role, and the is methods classify by
         * componentType, equipmentType and equipmentCategory.
         */
        public static class Asset {
            /**
             * Role flags changed through setDrivenConnection and setDriverConnection.
             * getDrivenConnectionInList and getDriverConnectionInList return the first asset with
             * each flag.
             */
            private boolean isDrivenConnection;
            private boolean isDriverConnection;

            public String id;
            public String accountID;
            public String componentType; //driven, driver, intermediate
            public String equipmentCategory; //open space, close coupled
            public boolean asBuilt;
            /**
             * As-built copy of this asset; clone copies it recursively.
             */
            public Asset asBuiltAsset;
            /**
             * Integer rather than int, so a missing location stays null, which mustBeCreated reads
             * as an asset not yet stored.
             */
            public Integer plant;
            public Integer area;
            public Integer zone;
            public String name;
            public String number;
            public Integer equipmentType;
            public String equipmentTypeOther;
            public boolean isVariableSpeed;
            public String manufacturer;
            public String manufacturerOther;
            public String manufacturerNumber;
            public String model;
            public String speed;
            public String horsepower;
            public Integer driverType;
            public AssetTrain assetTrain;
            /**
             * Stored JSON of the asset; clone shares this object rather than copying it.
             */
            private JsonObject assetData;
            /**
             * Form state that clone does not copy.
             */
            private List<ITTField> selectedAssetFields;
            private List<ITTField> assetFieldsToShow;

            //temporaryAssetData from user input
            private JsonObject temporaryAssetData;

            public String assetTrainId;
            public String assetTrainName;
            public Integer assetTrainOrder;//order in the asset train

            public String equipmentSubcategoryField;//equipment subcategory

            /**
             * componentType values tested by isDriven, isDriver and isIntermediate with
             * case-sensitive equals, so only these exact strings match.
             */
            public static final String option_driven = "ITT_OPTION_DRIVEN";
            public static final String option_driver = "ITT_OPTION_DRIVER";
            public static final String option_intermediate = "ITT_OPTION_INTERMEDIATE";

            private ITTField nameField;
            private ITTField componentTypeField;
            private ITTField motorHPField;



            public Asset() {
            }

            /**
             * The int location arguments are boxed into the Integer fields, so an asset built here
             * always has a plant and mustBeCreated returns false for it.
             */
            public Asset(String id, String accountID, boolean asBuilt,
                         int plant, int area, int zone, String name, String number, int equipmentType,
                         String equipmentTypeOther, boolean isVariableSpeed, String manufacturer, String manufacturerOther,
                         String manufacturerNumber, String model, String speed, String horsepower, Integer driverType) {
                this.id = id;
                this.accountID = accountID;
                this.asBuilt = asBuilt;
                this.plant = plant;
                this.area = area;
                this.zone = zone;
                this.name = name;
                this.number = number;
                this.equipmentType = equipmentType;
                this.equipmentTypeOther = equipmentTypeOther;
                this.isVariableSpeed = isVariableSpeed;
                this.manufacturer = manufacturer;
                this.manufacturerOther = manufacturerOther;
                this.manufacturerNumber = manufacturerNumber;
                this.model = model;
                this.speed = speed;
                this.horsepower = horsepower;
                this.driverType = driverType;
            }



            //returns the position of the first asset with the same id, or -1
            public static int findAssetPositionInList(Asset asset, List<Asset> assetList) {
                // For ids [a, b, a] and id a the answer is 0. The given asset's id must not be
                // null, or equals throws NullPointerException; list entries with a null id simply
                // never match.
                int listSize = assetList.size();
                for (int i = 0; i < listSize; i++) {
                    Asset currentAsset = assetList.get(i);
                    if (asset.id.equals(currentAsset.id)) {
                        return i;
                    }
                }

                return -1;
            }


            //gets driven from list
            public static Asset getDrivenInList(List<Asset> assets) {

                // Returns the first driven asset in list order, or null for a null list or no
                // match; any later driven entries are ignored.
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDriven()) {
                            return asset;
                        }
                    }
                }
                return null;
            }

            public static Asset getDriverInList(List<Asset> assets) {
                // Same search, for the first driver asset.
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDriver()) {
                            return asset;
                        }
                    }
                }
                return null;
            }

            public static Asset getGearboxInList(List<Asset> assets) {
                // Returns the first asset whose equipmentType is the gearbox option, whatever its
                // component type.
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isGearbox()) {
                            return asset;
                        }
                    }
                }
                return null;
            }


            public static List<Asset> getClosedCoupledInList(List<Asset> assets) {
                // Unlike the single-result helpers, this gathers every closed-coupled asset in
                // order, and returns an empty list, never null, when nothing matches or the input
                // is null.
                List<Asset> closedCoupledAssets = new ArrayList<>();
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isClosedCoupled()) {
                            closedCoupledAssets.add(asset);
                        }
                    }
                }
                return closedCoupledAssets;
            }


            public static Asset getDrivenConnectionInList(List<Asset> assets) {
                // First asset flagged as the driven connection, or null.
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDrivenConnection()) {
                            return asset;
                        }
                    }
                }
                return null;
            }


            public static Asset getDriverConnectionInList(List<Asset> assets) {
                // First asset flagged as the driver connection, or null.
                if (assets != null) {
                    for (Asset asset : assets) {
                        if (asset.isDriverConnection()) {
                            return asset;
                        }
                    }
                }
                return null;
            }


            public static Asset findAssetInListByComponentType(Asset assetItem, List<Asset> assets) {
                // Finds the first asset whose componentType equals the given asset's. Neither
                // assets nor assetItem.componentType may be null, since neither is checked.
                for (int i = 0; i < assets.size(); i++) {
                    Asset assetCur = assets.get(i);

                    if (assetItem.componentType.equals(assetCur.componentType)) {
                        return assetCur;
                    }
                }

                return null;
            }

            @Override
            public Asset clone() {
                // Copies the plain fields and clones asBuiltAsset recursively, but shares
                // assetTrain and assetData with the original, so an edit to that JsonObject
                // through one is seen by the other. Selected fields, temporaryAssetData and the
                // ITTField references are not copied and start as null in the clone.
                Asset clonedAsset = new Asset();

                clonedAsset.id = this.id;
                clonedAsset.accountID = this.accountID;
                clonedAsset.asBuilt = this.asBuilt;
                clonedAsset.asBuiltAsset = this.asBuiltAsset != null ? this.asBuiltAsset.clone() : null;

                clonedAsset.plant = this.plant;
                clonedAsset.area = this.area;
                clonedAsset.zone = this.zone;

                clonedAsset.name = this.name;
                clonedAsset.number = this.number;

                clonedAsset.isVariableSpeed = this.isVariableSpeed;
                clonedAsset.equipmentType = this.equipmentType;
                clonedAsset.equipmentTypeOther = this.equipmentTypeOther;
                clonedAsset.manufacturer = this.manufacturer;
                clonedAsset.manufacturerOther = this.manufacturerOther;
                clonedAsset.manufacturerNumber = this.manufacturerNumber;
                clonedAsset.model = this.model;
                clonedAsset.speed = this.speed;
                clonedAsset.horsepower = this.horsepower;
                clonedAsset.driverType = this.driverType;

                clonedAsset.componentType = this.componentType;
                clonedAsset.equipmentCategory = this.equipmentCategory;
                clonedAsset.equipmentSubcategoryField = this.equipmentSubcategoryField;

                clonedAsset.assetTrainId = this.assetTrainId;
                clonedAsset.assetTrainName = this.assetTrainName;
                clonedAsset.assetTrainOrder = this.assetTrainOrder;
                clonedAsset.assetTrain = this.assetTrain;
                clonedAsset.assetData = this.assetData;
                clonedAsset.isDrivenConnection = this.isDrivenConnection;
                clonedAsset.isDriverConnection = this.isDriverConnection;

                return clonedAsset;
            }


            public String getLocationName() {
                // Reads the global Hierarchy and returns an empty string until one is loaded.
                Hierarchy hierarchy = Hierarchy.getHierarchy();
                return hierarchy != null ? hierarchy.descriptionOfHierarchyLocation(plant, area, zone) : "";
            }

            public boolean isDriven() {
                // Case-sensitive match on the stored component type; a null component type gives
                // false.
                return this.componentType != null && this.componentType.equals(option_driven);
            }

            public boolean isDriver() {
                return this.componentType != null && this.componentType.equals(option_driver);
            }

            public boolean isIntermediate() {
                return this.componentType != null && this.componentType.equals(option_intermediate);
            }

            public boolean isGouldsPump() {
                // True only when equipmentType equals the pump option's value parsed as an int and
                // the manufacturer contains a fixed upper-case name. The manufacturer is
                // upper-cased first, so its letter case does not matter. parseInt throws
                // NumberFormatException if that option value is not numeric.
                return equipmentType != null && equipmentType.equals(Integer.parseInt(AssetTrainScreenHelper.getOption_pump().value)) &&
                        manufacturer != null && manufacturer.toUpperCase().contains("GOULDS PUMPS");
            }

            public boolean isGearbox() {
                // Compares against the gearbox option's value parsed as an int; a null
                // equipmentType gives false.
                return equipmentType != null && equipmentType.equals(Integer.parseInt(AssetTrainScreenHelper.getOption_gearbox().value));
            }

            public boolean isIntermediateGearbox() {
                // Together with isIntermediateNotGearbox, splits intermediate components into
                // gearboxes and all others.
                return isIntermediate() && isGearbox();
            }


            public boolean isIntermediateNotGearbox() {
                return isIntermediate() && !isGearbox();
            }


            public boolean isClosedCoupled() {
                // Compares equipmentCategory with the closed-coupled option's id, not its value.
                return this.equipmentCategory != null && this.equipmentCategory.equals(AssetTrainScreenHelper.getOption_closed_coupled().id);
            }


            public boolean mustBeCreated() {
                // setTemporaryAssetDataAndCheckForChanges uses this to choose between adding
                // accountID and adding the location.
                return plant == null; //if asset has no location, then it was not created
            }

            public JsonObject getAssetData() {
                return assetData;
            }

            public void setAssetData(JsonObject assetData) {
                this.assetData = assetData;
            }



            public List<ITTField> getSelectedAssetFields() {
                return selectedAssetFields;
            }

            public void setSelectedAssetFields(List<ITTField> selectedAssetFields) {
                this.selectedAssetFields = selectedAssetFields;
            }


            public void setAssetFieldsToShow(List<ITTField> assetFieldsToShow) {
                this.assetFieldsToShow = assetFieldsToShow;
            }


            public boolean isDrivenConnection() {
                return isDrivenConnection;
            }

            public void setDrivenConnection(boolean drivenConnection) {
                isDrivenConnection = drivenConnection;
            }

            public boolean isDriverConnection() {
                return isDriverConnection;
            }

            public void setDriverConnection(boolean driverConnection) {
                isDriverConnection = driverConnection;
            }


            //Builds asset temporary data given the user input. Also returns true if changes were made
            public boolean setTemporaryAssetDataAndCheckForChanges(ArrayList<FormElementController> assetFormItems, AssetTrain assetTrain, Integer ittOrderInTrain) {
                boolean checkForChanges = false;
                // temporaryAssetData is rebuilt from scratch on every call, so entries from an
                // earlier call never remain. Every form item must be a FieldController, or the
                // cast throws ClassCastException.
                temporaryAssetData = new JsonObject();

                for (FormElementController formElementController : assetFormItems) {

                    ITTField ittField = ((FieldController) (formElementController)).getIttField();

                    // Label-type fields hold no value and are skipped entirely.
                    if(!ittField.isItLabelKindOfUIField())
                    {
                        String propertyName = ittField.propertyName;
                        JsonObject assetDataTemp = this.assetData;
                        // assetData is null for an asset that was never loaded; in that case each
                        // field is compared with null.
                        JsonElement assetDataValue = assetDataTemp == null ? null : assetDataTemp.get(propertyName); //current value, could be null
                        JsonElement selectedValue = AssetTrainScreenHelper.getAssetPropertyValueFromSelectedFieldOption(ittField);


                        //when updating, also check if values where actually modified
                        if (!AssetTrainScreenHelper.arePropertyValuesEqual(ittField, assetDataValue, selectedValue)) {
                            checkForChanges = true;
                        }

                        // A selected value is written as is. With no selection, string, integer
                        // and double fields are all written as an empty string, so the key is
                        // present with "" rather than missing; fields of other kinds are left out.
                        if(selectedValue != null)
                        {
                            temporaryAssetData.add(propertyName, selectedValue);
                        }
                        else if (ittField.isItStringKindOfField())
                        {
                            temporaryAssetData.addProperty(propertyName, "");
                        }
                        else if (ittField.isItIntegerKindOfField() || ittField.isItDoubleKindOfField())
                        {
                            temporaryAssetData.addProperty(propertyName, "");
                        }

                    }
                }


                // A new asset gets the stored account id; an existing one gets the train's plant,
                // area and zone instead.
                if(mustBeCreated()) {
                    checkForChanges = true; //when creating asset, always report a change
                    String accountID = KeyStoreController.getKeyStore().getString("accountID", "");
                    temporaryAssetData.addProperty("accountID", accountID);
                }
                else
                {
                    temporaryAssetData.addProperty("plant", assetTrain.plant);
                    temporaryAssetData.addProperty("area", assetTrain.area);
                    temporaryAssetData.addProperty("zone", assetTrain.zone);
                }

                // Train id and order are written in both cases. A null or different current value
                // for either one marks a change, so moving an asset from order 2 to order 3
                // returns true even when no field changed.
                temporaryAssetData.addProperty("assetTrainId", assetTrain.assetTrainId);
                temporaryAssetData.addProperty("assetTrainOrder", ittOrderInTrain);

                if(assetTrainId == null || !assetTrainId.equals(assetTrain.assetTrainId) || assetTrainOrder == null || !assetTrainOrder.equals(ittOrderInTrain)) {
                    checkForChanges = true;
                }

                return checkForChanges;
            }



            public JsonObject getTemporaryAssetData() {
                return temporaryAssetData;
            }

            public void setTemporaryAssetData(JsonObject temporaryAssetData) {
                this.temporaryAssetData = temporaryAssetData;
            }

            /**
             * accountID is removed, and plant, area and zone are added from the train only where
             * they are absent, so values already present are kept. temporaryAssetData must already
             * have been built, or this throws NullPointerException.
             */
            public void setTemporaryAssetDataForUpdate(AssetTrain assetTrain) {

                //if asset was already created, always include location and remove accountID
                if (temporaryAssetData.has("accountID")) {
                    temporaryAssetData.remove("accountID");
                }
                if (!temporaryAssetData.has("plant")) {
                    temporaryAssetData.addProperty("plant", assetTrain.plant);
                }
                if (!temporaryAssetData.has("area")) {
                    temporaryAssetData.addProperty("area", assetTrain.area);
                }
                if (!temporaryAssetData.has("zone")) {
                    temporaryAssetData.addProperty("zone", assetTrain.zone);
                }
            }


            /**
             * Builds a body for moving the asset to another train. Only the keys listed by
             * getInitialFieldsPropertyNames are copied from assetData; then the selected train's
             * id and location and this asset's current assetTrainOrder are added. assetData must
             * not be null.
             */
            public JsonObject getTemporaryHierarchyAssetData(AssetTrain selectedHierarchyAT){
                JsonObject hierarchyData= new JsonObject();
                Set<Map.Entry<String, JsonElement>> setJson=assetData.entrySet();
                AssetTrainScreenHelper.getInstance();
                List<String> initialFieldsPropertyNames = AssetTrainScreenHelper.getInitialFieldsPropertyNames();
                for(Map.Entry<String, JsonElement> entry:setJson){
                    String key=entry.getKey();
                    JsonElement value=entry.getValue();
                    if(key != null){
                        if(initialFieldsPropertyNames.contains(key)){
                            if(value!=null){
                                hierarchyData.add(key,value);
                            }else{
                                hierarchyData.addProperty(key,"");
                            }
                        }
                    }
                }
                hierarchyData.addProperty("assetTrainId", selectedHierarchyAT.assetTrainId);
                hierarchyData.addProperty("assetTrainOrder", assetTrainOrder);
                hierarchyData.addProperty("plant", selectedHierarchyAT.plant);
                hierarchyData.addProperty("area", selectedHierarchyAT.area);
                hierarchyData.addProperty("zone", selectedHierarchyAT.zone);

                return hierarchyData;
            }


            //copies the location of the given asset train into this asset
            public void setHierarchyAssetData(AssetTrain assetTrain) {
                // Writes the location into both assetData and the Integer fields so the two agree.
                // Afterwards plant is set, so mustBeCreated returns false. assetData must not be
                // null.
                assetData.addProperty("plant", assetTrain.plant);
                assetData.addProperty("area", assetTrain.area);
                assetData.addProperty("zone", assetTrain.zone);

                plant = assetTrain.plant;
                area = assetTrain.area;
                zone = assetTrain.zone;
            }

            //returns 1 if selected is driven, 2, driver, 3 otherwise
            public int getComponentTypeMode() {
                return isDriven() ? 1 : isDriver() ? 2 : 3;
            }

            public void setComponentTypeField(ITTField componentTypeField) {
                this.componentTypeField = componentTypeField;
            }

            public String getAssetTabName() {
                // The form's selected component type takes precedence over the stored
                // componentType, so the tab title follows unsaved edits.
                String componentType = componentTypeField != null && componentTypeField.getSelectedOption() != null ? componentTypeField.getSelectedOption().id : this.componentType;

                return AssetTrainScreenHelper.getComponentTypeOptionTitle(this, componentType, true);
            }

            public String getComponentTypeName() {
                // Gives the form's selection the same precedence, here for the component type's
                // title.
                String componentType = componentTypeField != null && componentTypeField.getSelectedOption() != null ? componentTypeField.getSelectedOption().id : this.componentType;

                return AssetTrainScreenHelper.getComponentTypeOptionTitle(componentType);
            }


            public ITTField getNameField() {
                return nameField;
            }

            public void setNameField(ITTField nameField) {
                this.nameField = nameField;
            }


            public String getName() {
                // With a name field attached, the form's selection wins and an empty selection
                // gives "". Without one the stored name is used. A null result always becomes "".
                String name  = (nameField == null) ? this.name : ((nameField.getSelectedOption() == null) ? "" : nameField.getSelectedOption().value);

                return name == null ? "" : name;
            }

            public String getOriginalName() {
                // Ignores the form and always returns the stored name, so it gives the value from
                // before editing.
                String name  = this.name;
                return name == null ? "" : name;
            }


            public void setMotorHPField(ITTField motorHPField) {
                this.motorHPField = motorHPField;
            }

            public ITTPeripheral getiALERTSensorOnDriveEnd() {
                // Asks ScanScreenHelper for a peripheral on this asset at one of three positions:
                // a default SensorPosition and the equipment and motor drive-end positions.
                return ScanScreenHelper.getPeripheralOnPositionsOfAsset(id,
                        Arrays.asList(new SensorOpenSpace.SensorPosition(), new SensorOpenSpace.SensorPosition().getEquipmentDriveEndPosition(), new SensorOpenSpace.SensorPosition().getMotorDriveEndPosition()));
            }

            public ITTPeripheral getiALERTSensorOnNonDriveEnd() {

                // Same lookup over the equipment and motor non-drive-end positions.
                return ScanScreenHelper.getPeripheralOnPositionsOfAsset(id,
                        Arrays.asList(new SensorOpenSpace.SensorPosition().getEquipmentNonDriveEndPosition(), new SensorOpenSpace.SensorPosition().getMotorNonDriveEndPosition()));
            }

            public boolean isValid() {
                AssetTrainScreenHelper.getInstance();

                // Builds the field tree selected for this asset's stored data and returns false at
                // the first required field without a value.
                List<ITTField> assetFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), this, this.getAssetData());

                for (ITTField field : assetFields) {
                    //check for missing required field
                    if(field.required && !field.valueForFieldExists() ) {
                        return false;
                    }

                }
                return true;
            }


            public boolean isMissingRequiredFields() {
                //Go over all settings fields and check if all data has been input

                AssetTrainScreenHelper.getInstance();

                // Runs the same scan as isValid, with the result inverted.
                List<ITTField> assetFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), this, this.getAssetData());

                for (ITTField field : assetFields) {
                    //check for missing required field
                    if(field.required && !field.valueForFieldExists() ) {
                        return true;
                    }

                }
                return false;
            }

            public boolean isMissingDiagnosticsFields() {
                //Go over all settings fields and check if all data has been input

                AssetTrainScreenHelper.getInstance();

                // Looks only at optional fields marked for diagnostics; required fields are
                // ignored here.
                List<ITTField> assetFields = AssetTrainScreenHelper.getSelectedFieldsTree(AssetTrainScreenHelper.getInitialFieldsTree(), this, this.getAssetData());

                for (ITTField field : assetFields) {
                    //check for missing diagnostics field
                    if(!field.required && field.diagnostics && !field.valueForFieldExists() ) {
                        return true;
                    }

                }
                return false;
            }


            public int getAssetTabNameColor() {

                // Scans only assetFieldsToShow, in order, and returns the colour of the first
                // incomplete field: red for a missing required field, yellow for a missing
                // optional diagnostics field. A yellow field listed before a red one therefore
                // gives yellow. Returns -1 when the list is null or every field is complete.
                if(assetFieldsToShow != null) {
                    for (ITTField field : assetFieldsToShow) {
                        if(field.required && !field.valueForFieldExists() ) {
                            return FieldController.getDivider_red_color();
                        }
                        else if(!field.required && field.diagnostics && !field.valueForFieldExists() ) {
                            return FieldController.getDivider_yellow_color();
                        }
                    }
                }

                return -1;
            }

        }


    }

    /**
     * Reply of the asset-train update, with data as a raw JsonObject.
     */
    public static class UpdateAssetTrainResponse extends APIResponse{
        public JsonObject data;

        public UpdateAssetTrainResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }


    /**
     * Reply of asset-train creation, with data as a raw JsonObject.
     */
    public static class CreateAssetTrainResponse extends APIResponse{
        public JsonObject data;

        public CreateAssetTrainResponse(String status, String reason, String message, JsonObject data) {
            super(status, reason, message);
            this.data = data;
        }
    }

    /**
     * Reply of the baseline list; data stays a raw map.
     */
    public static class GetBaselineFFTsResponse extends APIResponse {
        public HashMap data;

        public GetBaselineFFTsResponse(String status, String reason, String message, HashMap data) {
            super(status, reason, message);
            this.data = data;
        }

        /**
         * One baseline, held in two layers. baselineFftKey, fftType, fftRecordTs and sensor come
         * from the reply or the constructor, and setOtherProperties derives the rest. The getters
         * for id, type id, device, sensor and asset read only derived fields, so they return null
         * or 0 until setOtherProperties runs.
         */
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

            public BaselineFFT(long baselineFftKey, iAlertFFTRecord.FFTType fftType, long fftRecordTs, HashMap sensor){
                this.baselineFftKey = baselineFftKey;
                this.fftType = fftType;
                this.fftRecordTs = fftRecordTs;
                this.sensor = sensor;

            }

            public void setOtherProperties(){
                // Derives the text id from the key (1024 gives "1024"), the type id from fftType,
                // and the device, sensor and asset ids from the sensor map's macAddress, sensorId
                // and assetId entries. fftType must not be null. Those entries must be strings, or
                // the casts throw ClassCastException; missing entries give null.
                this.baselineid = String.valueOf(this.baselineFftKey);
                this.fftTypeId = this.fftType.getId();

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

            public void clear(){
                // Resets every field. sensor.clear empties the map in place, so any other holder
                // of the same map also sees it emptied.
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
                this.fftRecordAssetID = null;
            }

        }
    }

    /**
     * Reply of the user lookup; getUserInformation passes on only data.
     */
    public static class GetUserInfoResponse extends APIResponse{
        public Data data;

        public GetUserInfoResponse(String status, String reason, String message, Data data){
            super(status, reason, message);
            this.data = data;
        }

        public class Data{
            /**
             * Accounts of the user, filled by Gson from the accounts member as
             * MainActivity.Accounts elements.
             */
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

    /**************************************************************************************************/

}
