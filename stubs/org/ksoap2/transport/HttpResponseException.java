// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: an HTTP error status answered to a SOAP call.
package org.ksoap2.transport;

import java.io.IOException;

/**
 * Keeps only a message; ksoap2's HttpResponseException also records the HTTP status code.
 */
public class HttpResponseException extends IOException {

    public HttpResponseException(String message) {
        super(message);
    }
}
