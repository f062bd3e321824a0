// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: a response element that holds only text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
