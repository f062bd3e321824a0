// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: the values of a form by field name, announcing each change.
package com.github.dkharrat.nexusdialog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public class FormModel {

    private final Map<String, Object> values = new HashMap<>();
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);

    public Object getValue(String name) {
        return values.get(name);
    }

    /** Listeners hear of the change, named by the field, when the value differs from the old one. */
    public void setValue(String name, Object value) {
        Object old = values.put(name, value);
        changes.firePropertyChange(name, old, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }
}
