// Stand-in for the outside nexusdialog form library, which no registry here serves. Written from
// this project's callers: the error of a required field left empty.
package com.github.dkharrat.nexusdialog.validations;

import android.content.res.Resources;

public class RequiredField extends ValidationError {

    public RequiredField(String fieldLabel) {
        super(fieldLabel);
    }

    @Override
    public String getMessage(Resources resources) {
        return getFieldName() + " is required";
    }
}
