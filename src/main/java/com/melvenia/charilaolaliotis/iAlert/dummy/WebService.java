/*
 * Sends SOAP 1.1 requests to one fixed endpoint and returns the reply as text. Each public method
 * builds a request named after the given remote method and adds string parameters. It posts the
 * request synchronously, with a SOAPAction made of the namespace plus the method name. Any failure
 * is turned into a fixed error string.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {

    // SOAP_ACTION is same as NAMESPACE
    private static String NAMESPACE = "http://soap-server.example/";
    private static String SOAP_ACTION="http://soap-server.example/";
    private static String URL = "https://soap-service.example/lite2/eprismws?wsdl";

    /**
     * Sends one string parameter called "name". Returns the response's text, or "Error occured"
     * when the call, the parsing or the cast fails.
     */
    public static String invokeHelloWorldWS(String value, String methodName) {
        // Create request
        SoapObject request = new SoapObject(NAMESPACE, methodName);

        PropertyInfo firstName = new PropertyInfo();

        firstName.setName("name");
        firstName.setValue(value);
        firstName.setType(String.class);
        request.addProperty(firstName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        String result;
        try {
            // Blocks the calling thread for the network round trip. With method "Hello", the
            // SOAPAction becomes the namespace followed by "Hello". The reply must be a single
            // primitive value for the cast to succeed.
            androidHttpTransport.call(SOAP_ACTION + methodName, envelope);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
            result = resultString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "Error occured";
        }

        return result;
    }

    /**
     * Same exchange as invokeHelloWorldWS, but with two string parameters, "name" and "lastname".
     * Failures also yield "Error occured".
     */
    public static String sendlogininfo(String firstname, final String lastname, String methodName) {
        // Create request

         SoapObject request = new SoapObject(NAMESPACE, methodName);

        PropertyInfo firstName = new PropertyInfo();
        firstName.setName("name");
        firstName.setValue(firstname);
        firstName.setType(String.class);
        request.addProperty(firstName);

        PropertyInfo lastName = new PropertyInfo();

        lastName.setName("lastname");
        lastName.setValue(lastname);
        lastName.setType(String.class);
        request.addProperty(lastName);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

        String result;
        try {
            androidHttpTransport.call(SOAP_ACTION + methodName, envelope);
            SoapPrimitive resultString = (SoapPrimitive) envelope.getResponse();
            result = resultString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            result = "Error occured";
        }

        return result;
    }
}
