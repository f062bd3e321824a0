/*
 * Represents one selectable choice of a form field, which may carry a list of child fields, and
 * marker options for Other and for no selection. Static factories build the common kinds. The type
 * tests compare the id against reference options from AssetTrainScreenHelper. equals and hashCode
 * key on the id when there is one and on the value otherwise. That lets options copied with
 * createUsingOriginalOption or clone match their source in collections.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvenia.charilaolaliotis.iAlert.diagnostics.AssetTrainScreenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ITTOption {

    public String id;
    public String title;
    public String value;
    public List<ITTField> fields;
    public String uiValue;
    public boolean retired;
    public ITTEADSComponentCodes eadsComponentCodes;
    public boolean isCurrentlySelected;
    public boolean isOtherOption;
    public boolean isNoOption;

    /**
     * Copies only the id, title, value and the shared component-codes reference; a null original
     * gives an empty option.
     */
    public static ITTOption createUsingOriginalOption(ITTOption originalOption) {
        ITTOption newOption = new ITTOption();
        if (originalOption != null) {
            newOption.id = originalOption.id;
            newOption.title = originalOption.title;
            newOption.value = originalOption.value;
            newOption.eadsComponentCodes = originalOption.eadsComponentCodes;
        }
        return newOption;
    }

    public static ITTOption createOptionWithIdAndTitle(String id, String title) {
        ITTOption newOption = new ITTOption();
        newOption.id = id;
        newOption.title = title;
        return newOption;
    }

    public static ITTOption createOptionWithValue(String value) {
        ITTOption newOption = new ITTOption();
        newOption.value = value;
        return newOption;
    }

    public static ITTOption createBooleanYesOption() {
        ITTOption newOption = new ITTOption();
        newOption.title = "YES";
        newOption.value = "YES";
        return newOption;
    }

    public static ITTOption createBooleanNoOption() {
        ITTOption newOption = new ITTOption();
        newOption.title = "NO";
        newOption.value = "NO";
        return newOption;
    }

    /**
     * For an equipment-type field, the option gets the id and title Other and the value -1;
     * otherwise it gets only the value Other. The given field becomes the option's single child
     * field.
     */
    public static ITTOption createOtherOption(@NonNull ITTField ittField) {
        ITTOption newOption = new ITTOption();
        if (ittField.isEquipmentTypeOther()) {
            newOption.id = "Other";
            newOption.title = "Other";
            newOption.value = String.valueOf(-1);
        } else {
            newOption.value = "Other";
        }
        newOption.retired = false;
        List<ITTField> allFields = new ArrayList<>();
        allFields.add(ittField);
        newOption.fields = allFields;
        newOption.isOtherOption = true;
        return newOption;
    }

    /**
     * Marker for no selection, with the id -2 and a single-space title.
     */
    public static ITTOption createNoOption() {
        ITTOption newOption = new ITTOption();
        newOption.id = String.valueOf(-2);
        newOption.title = " ";
        newOption.retired = false;
        newOption.isNoOption = true;
        return newOption;
    }

    public List<ITTField> getFields() {
        return fields;
    }

    /**
     * Decided by comparing the id with the helper's two Other options, not by the isOtherOption
     * field that createOtherOption sets.
     */
    public boolean isOtherOption() {
        return (isOptionOtherAsString() || isOptionOtherAsInt());
    }

    public boolean isNoOption() {
        return isNoOption;
    }

    public boolean isPumpOption() {
        boolean isPumpOption = false;
        if (id != null) {
            isPumpOption = this.id.equals(AssetTrainScreenHelper.getOption_pump().id);
        }
        return isPumpOption;
    }

    public boolean isGearboxOption() {
        boolean isGearboxOption = false;
        if (id != null) {
            isGearboxOption = this.id.equals(AssetTrainScreenHelper.getOption_gearbox().id);
        }
        return isGearboxOption;
    }

    public boolean isCouplingOption() {
        boolean isCouplingOption = false;
        if (id != null) {
            isCouplingOption = this.id.equals(AssetTrainScreenHelper.getOption_coupling().id);
        }
        return isCouplingOption;
    }

    /**
     * Uppercases the value and looks for a fixed text anywhere in it, so the match ignores case; a
     * null value gives false.
     */
    public boolean isNorreRiaOption() {
        boolean isNorreRiaOption = false;
        if (value != null) {
            isNorreRiaOption = this.value.toUpperCase().contains("GOULDS PUMPS");
        }
        return isNorreRiaOption;
    }

    public boolean isOptionOtherAsInt() {
        boolean isOtherOption = false;
        if (this.id != null) {
            isOtherOption = this.id.equals(AssetTrainScreenHelper.getOption_other_as_int().id);
        }
        return isOtherOption;
    }

    public boolean isOptionOtherAsString() {
        boolean isOtherOption = false;
        if (this.id != null) {
            isOtherOption = this.id.equals(AssetTrainScreenHelper.getOption_other_as_string().id);
        }
        return isOtherOption;
    }

    /**
     * Uses this option's id as the key when it has one and compares it with the other option's id;
     * otherwise the values are compared. An option with neither an id nor a value equals nothing.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof ITTOption) {
            ITTOption anotherITTOption = (ITTOption) object;
            // compare by id when this option has one, otherwise by value
            String thisCompareString = (this.id != null ? this.id : this.value);
            String anotherCompareString = (this.id != null ? anotherITTOption.id : anotherITTOption.value);
            result = thisCompareString != null && thisCompareString.equals(anotherCompareString);
        }
        return result;
    }

    /**
     * Hashes the same key that equals uses, so options that are equal by id also hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.id != null ? this.id : this.value);
    }

    /**
     * Overwrites the title, value and retired flag from the full option and keeps the id, fields
     * and other flags; null leaves this option unchanged.
     */
    public void enhanceUsingFullOption(@Nullable ITTOption fullOption) {
        if (fullOption != null) {
            this.title = fullOption.title;
            this.value = fullOption.value;
            this.retired = fullOption.retired;
        }
    }

    /**
     * Falls back to the value when the title is null or empty; the result is null when both are
     * missing.
     */
    public String getLocalizedOptionTitle() {
        String localizedOptionTitle;
        // we check only first for the title
        if (this.title != null && !this.title.isEmpty()) {
            localizedOptionTitle = this.title;
        } else {
            localizedOptionTitle = this.value;
        }
        return localizedOptionTitle;
    }

    /**
     * Copies every field. The component-codes object is shared, while the fields list is rebuilt
     * from each field's clone, and a null list stays null.
     */
    @Override
    public ITTOption clone() {
        ITTOption clonedOne = new ITTOption();
        clonedOne.id = this.id;
        clonedOne.title = this.title;
        clonedOne.value = this.value;
        clonedOne.uiValue = this.uiValue;
        clonedOne.retired = this.retired;
        clonedOne.eadsComponentCodes = this.eadsComponentCodes;
        clonedOne.isCurrentlySelected = this.isCurrentlySelected;
        clonedOne.isOtherOption = this.isOtherOption;
        clonedOne.isNoOption = this.isNoOption;
        if (this.fields != null) {
            clonedOne.fields = new ArrayList<>();
            for (ITTField ittField : this.fields) {
                clonedOne.fields.add(ittField.clone());
            }
        } else {
            clonedOne.fields = null;
        }
        return clonedOne;
    }
}
