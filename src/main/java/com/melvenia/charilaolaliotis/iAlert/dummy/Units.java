/*
 * Defines a single system of units that registers custom velocity, pressure and frequency units
 * built from the standard SI and non-SI units. Each constant is added to the static UNITS set
 * while the class is being initialised, and getUnits returns a read-only view of that set. UNITS
 * has to be initialised before the constants that add to it, which its position above them
 * ensures.
 */
package com.melvenia.charilaolaliotis.iAlert.dummy;

import j$.util.DesugarCollections;

import java.util.HashSet;
import java.util.Set;

import javax.measure.quantity.Frequency;
import javax.measure.quantity.Pressure;
import javax.measure.quantity.Velocity;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.SystemOfUnits;
import javax.measure.unit.Unit;

public class Units extends SystemOfUnits {



    /** Usable instance for this system of units. */
    private static final Units INSTANCE = new Units();

    /**
     * Filled by units() while the static fields are initialised. If it were moved below the
     * constants, the first add would find it still null.
     */
    private static HashSet<Unit<?>> UNITS = new HashSet<Unit<?>>();


    public static final Unit<Velocity> INCHES_PER_SECOND = units(NonSI.INCH
            .divide(SI.SECOND).asType(Velocity.class));

    public static final Unit<Velocity> MILIMETERS_PER_SECOND = units(SI.MILLIMETER
            .divide(SI.SECOND).asType(Velocity.class));

    /**
     * One pound per square inch is about 51.715 millimetres of mercury.
     */
    public static final Unit<Pressure> POUNDS_PER_SQUARE_INCH = units(NonSI.MILLIMETER_OF_MERCURY
            .times(51.71493).asType(Pressure.class));

    public static final Unit<Pressure> KILO_PASCAL= units(SI.PASCAL
            .times(1000.0).asType(Pressure.class));

    /**
     * One cycle per minute is one sixtieth of a hertz.
     */
    public static final Unit<Frequency> CPM = units(SI.HERTZ
            .divide(60.0).asType(Frequency.class));

    /**
     * Has the same definition as CPM.
     */
    public static final Unit<Frequency> ORDERS = units(SI.HERTZ
            .divide(60.0).asType(Frequency.class));


    /**
     * Returns the single instance of this class.
     *
     * @return this system of units.
     */
    public static Units getInstance() {
        return INSTANCE;
    }

    // Implements SystemOfUnits abstract method.
    @Override
    public Set<Unit<?>> getUnits() {
        // Callers cannot change the set through this view, but it still reflects the registered
        // set.
        return DesugarCollections.unmodifiableSet(UNITS);
    }

    /**
     * Registers the unit and returns the same object, so each constant is declared and registered
     * in one expression.
     */
    private static <U extends Unit<?>> U units(U unit) {
        UNITS.add(unit);
        return unit;
    }

}
