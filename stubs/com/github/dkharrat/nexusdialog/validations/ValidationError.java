// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: one failed check of a form field, with the message shown for it.
package com.github.dkharrat.nexusdialog.validations;

import android.content.res.Resources;

public abstract class ValidationError {

    private final String fieldName;

    public ValidationError(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public abstract String getMessage(Resources resources);
}
