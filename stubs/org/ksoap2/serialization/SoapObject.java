// Stand-in for the outside ksoap2 library (org.ksoap2), which no registry here serves. Written from
// this project's callers: a SOAP element (namespace and name) with its properties in order.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public void addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        info.setType(value == null ? null : value.getClass());
        addProperty(info);
    }

    public void addProperty(PropertyInfo info) {
        properties.add(info);
    }

    /** The value of the property at that index: a SoapPrimitive or SoapObject in a response. */
    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            sb.append(info.name).append('=').append(info.value).append("; ");
        }
        return sb.append('}').toString();
    }
}
