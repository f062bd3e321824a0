// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: the Fault element of a SOAP response, thrown by getResponse().
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        // getMessage() gives the code and the string here, whereas ksoap2's SoapFault gives
        // faultstring alone.
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
