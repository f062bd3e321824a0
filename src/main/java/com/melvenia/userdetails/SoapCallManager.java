/*
 * Sends SOAP 1.1 requests to a fixed web service and reports results through one
 * SoapCompletionHandler held by an eagerly created singleton. Each blocking call builds an
 * envelope, runs the HTTP call with a 60-second timeout, passes transport or parse exceptions to
 * the handler, then hands a SoapObject reply to doOnComplete and returns its text or "". The Async
 * variants run that call on an AsyncTask worker thread and deliver the returned string to doOnPost
 * on the main thread, so doOnException and doOnComplete fire on the worker. The handler must be
 * set before any call, since replies and failures are delivered through it.
 */
package com.melvenia.userdetails;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class SoapCallManager {

    /**
     * The handler set on this shared instance serves every caller, and it is read at callback
     * time, so a later setMyhandler redirects callbacks of requests still running.
     */
    private static SoapCallManager ourInstance = new SoapCallManager();

    public SoapCompletionHandler getMyhandler() {
        return myhandler;
    }

    public void setMyhandler(SoapCompletionHandler myhandler) {
        this.myhandler = myhandler;
    }

    private SoapCompletionHandler myhandler;

    static private String SERVICE_URL = "https://apsis.example/lite2/eprismws?wsdl";


    public static SoapCallManager getInstance() {
        return ourInstance;
    }

    /**
     * Calls getUserRegData with an empty arg0 and returns the reply's toString, or "" when the
     * call fails or the body is not a SoapObject.
     */
    public String getRegistrationData() {
        String result = "";

        final SoapSerializationEnvelope envelopeNew = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        String serviceUrl = SERVICE_URL;


        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        SoapObject request = new SoapObject("http://server.example/", "getUserRegData");
        request.addProperty("arg0", "");
        envelope.setOutputSoapObject(request);

        // The timeout is in milliseconds, so 60000 gives each call up to one minute.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl, 60000);
        try {

            // Exceptions are reported but not rethrown, so the method goes on to read bodyIn
            // regardless.
            androidHttpTransport.call("http://server.example//getUserRegData", envelope);
        } catch (SocketTimeoutException sTEx) {
            getMyhandler().doOnException(sTEx);
        } catch (HttpResponseException hre) {
            getMyhandler().doOnException(hre);
        } catch (IOException ioEx) {
            getMyhandler().doOnException(ioEx);
        } catch (XmlPullParserException xe) {
            getMyhandler().doOnException(xe);
        }

        SoapObject resultData = null;
        try {
            // A reply body that is not a SoapObject makes the cast throw; it is caught and
            // resultData stays null.
            resultData = (SoapObject) envelope.bodyIn;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (resultData != null) {
            // doOnComplete gets the parsed object before the string is returned, so it runs on
            // whichever thread called this method.
            getMyhandler().doOnComplete(resultData, null);
            result = resultData.toString();

        }
        return result;
    }

    /**
     * Runs getRegistrationData off the main thread; doOnPost receives its string, "" on failure,
     * after doOnException or doOnComplete has already fired.
     */
    public void getRegistrationDataAsync() throws Exception {

        new AsyncTask<Void, Void, String>() {

            @Override

            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                return getRegistrationData();
            }

            @Override

            protected void onPostExecute(String response) {

                getMyhandler().doOnPost(response, null);

            }

        }.execute();
    }


    /**
     * Same flow as getRegistrationData for the sendRequest operation, passing the four arguments
     * as arg0 to arg3 in order and logging the URL, arguments 1 to 3 and the reply.
     */
    public String sendRequest(String arg0, String arg1, String arg2, String arg3) {
        String result = "";

        final SoapSerializationEnvelope envelopeNew = new SoapSerializationEnvelope(SoapEnvelope.VER11);

        String serviceUrl = SERVICE_URL;

        Log.w("REQUEST URL", serviceUrl);

        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        SoapObject request = new SoapObject("http://server.example/", "sendRequest");

        Log.w("SEND REQUEST ARG1", arg1);
        Log.w("SEND REQUEST ARG2", arg2);
        Log.w("SEND REQUEST ARG3", arg3);

        request.addProperty("arg0", arg0);
        request.addProperty("arg1", arg1);
        request.addProperty("arg2", arg2);
        request.addProperty("arg3", arg3);

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl, 60000);
        try {

            androidHttpTransport.call("http://server.example//sendRequest", envelope);
        } catch (SocketTimeoutException sTEx) {
            getMyhandler().doOnException(sTEx);
        } catch (HttpResponseException hre) {
            getMyhandler().doOnException(hre);
        } catch (IOException ioEx) {
            getMyhandler().doOnException(ioEx);
        } catch (XmlPullParserException xe) {
            getMyhandler().doOnException(xe);
        }

        SoapObject resultData = null;
        try {
            resultData = (SoapObject) envelope.bodyIn;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.w("SEND REQUEST ERROR ", ex.toString());
        }
        if (resultData != null) {
            Log.w("SEND REQUEST RESPONSE ", resultData.toString());
            getMyhandler().doOnComplete(resultData, null);
            result = resultData.toString();

        }
        return result;
    }

    /**
     * Async form of sendRequest; the arguments are final so the anonymous task can capture them.
     */
    public void sendRequestAsync(final String arg0, final String arg1, final String arg2, final String arg3) throws Exception {

        new AsyncTask<Void, Void, String>() {

            @Override

            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(Void... params) {
                return sendRequest(arg0, arg1, arg2, arg3);
            }

            @Override

            protected void onPostExecute(String response) {

                Log.w("IALERT RESULT IS ", response);
                getMyhandler().doOnPost(response, null);

            }

        }.execute();
    }


}
