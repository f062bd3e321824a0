// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: one named property of a SoapObject, with its value and type.
package org.ksoap2.serialization;

public class PropertyInfo {

    String name;
    Object value;
    Object type;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The type written as xsi:type of the element, e.g. String.class. */
    public void setType(Object type) {
        this.type = type;
    }
}
