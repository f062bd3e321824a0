// Stand-in for the outside chart library (no registry serves it): the settings of an axis's ticks.
package com.rentavan.charts;

public class TickMark {

    public enum Orientation { HORIZONTAL }

    public enum ClippingMode { NEITHER_PERSIST, TICKS_AND_LABELS_PERSIST }
}
