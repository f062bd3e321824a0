// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: a SOAP envelope with its version and the bodies going out and coming in.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1; any higher version is written and read as SOAP 1.2. */
    public static final int VER11 = 110;

    private static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;

    /** The body parsed from the response: a SoapObject, or a SoapFault when the server reported one. */
    public Object bodyIn;

    /** The request body to send. */
    public Object bodyOut;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String getEnvelopeNamespace() {
        return version <= VER11 ? ENV11 : ENV12;
    }
}
