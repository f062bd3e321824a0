/*
 * Builds one system of units holding velocity and per-minute frequency units, reached through the
 * singleton getInstance. Each constant is passed through units() during static initialization,
 * which adds it to the shared UNITS set. getUnits then exposes that set read-only.
 */
package com.melvenia.ialert.sensor.model;

import j$.util.DesugarCollections;

import java.util.HashSet;
import java.util.Set;

import javax.measure.quantity.Frequency;
import javax.measure.quantity.Velocity;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.SystemOfUnits;
import javax.measure.unit.Unit;

class Units extends SystemOfUnits {

	/**
	 * Declared before the unit constants because static initializers run in source order, and
	 * units() needs the set to exist.
	 */
	private static HashSet<Unit<?>> UNITS = new HashSet<Unit<?>>();

	private static final Units INSTANCE = new Units();

	static Units getInstance() { return INSTANCE; }

	@Override
	public Set<Unit<?>> getUnits() {
		// A read-only view of the shared set, not a snapshot.
		return DesugarCollections.unmodifiableSet(UNITS);
	}

	private static <U extends Unit<?>> U units(U unit) {
		UNITS.add(unit);
		return unit;
	}

    static final Unit<Velocity> INCHES_PER_SECOND = units((Unit<Velocity>)(NonSI.INCH.divide(SI.SECOND).asType(Velocity.class)));

    static final Unit<Velocity> MILIMETERS_PER_SECOND = units((Unit<Velocity>)(SI.MILLIMETER.divide(SI.SECOND).asType(Velocity.class)));

    /**
     * HERTZ divided by 60 is one cycle per minute; ORDERS is defined by the same expression.
     */
    static final Unit<Frequency> CPM = units((Unit<Frequency>)(SI.HERTZ.divide(60.0).asType(Frequency.class)));

    static final Unit<Frequency> ORDERS = units((Unit<Frequency>)(SI.HERTZ.divide(60.0).asType(Frequency.class)));
}
