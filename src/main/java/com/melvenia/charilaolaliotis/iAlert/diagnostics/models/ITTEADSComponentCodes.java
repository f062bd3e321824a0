/*
 * Value object holding component codes: a type, codes for one to four sensors, two alternate
 * codes, a default flag and three Integer fields, compared field by field.
 */
package com.melvenia.charilaolaliotis.iAlert.diagnostics.models;

public class ITTEADSComponentCodes {

    public String type;
    public String codeForCountOfSensors1;
    public String codeForCountOfSensors2;
    public String codeForCountOfSensors3;
    public String codeForCountOfSensors4;
    public Boolean isDefaultComponentCodes;
    public Integer p;
    public Integer P;
    public Integer Y;
    public String codeForCountOfSensors1Alt;
    public String codeForCountOfSensors2Alt;

    /**
     * Equal when the other object is the same instance, or when all eleven fields match by equals.
     * A null field on the other object makes the result false, and so does any argument that is
     * not an ITTEADSComponentCodes, null included. The boxed Boolean and Integer fields are
     * compared by value, not by reference.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof ITTEADSComponentCodes) {
            ITTEADSComponentCodes anotherITTEADSComponentCodes = (ITTEADSComponentCodes) object;
            if (anotherITTEADSComponentCodes == this) {
                result = true;
            } else {
                if (this.type.equals(anotherITTEADSComponentCodes.type)
                        && this.codeForCountOfSensors1.equals(anotherITTEADSComponentCodes.codeForCountOfSensors1)
                        && this.codeForCountOfSensors1Alt.equals(anotherITTEADSComponentCodes.codeForCountOfSensors1Alt)
                        && this.codeForCountOfSensors2.equals(anotherITTEADSComponentCodes.codeForCountOfSensors2)
                        && this.codeForCountOfSensors2Alt.equals(anotherITTEADSComponentCodes.codeForCountOfSensors2Alt)
                        && this.codeForCountOfSensors3.equals(anotherITTEADSComponentCodes.codeForCountOfSensors3)
                        && this.codeForCountOfSensors4.equals(anotherITTEADSComponentCodes.codeForCountOfSensors4)
                        && this.isDefaultComponentCodes.equals(anotherITTEADSComponentCodes.isDefaultComponentCodes)
                        && this.p.equals(anotherITTEADSComponentCodes.p)
                        && this.P.equals(anotherITTEADSComponentCodes.P)
                        && this.Y.equals(anotherITTEADSComponentCodes.Y)) {
                    result = true;
                }
            }
        }
        return result;
    }
}
