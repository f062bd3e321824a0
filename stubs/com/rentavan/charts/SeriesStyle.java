// Stand-in for the outside chart library (no registry serves it): the look of a series.
package com.rentavan.charts;

public abstract class SeriesStyle {

    /** How the area between a line and its baseline is filled. */
    public enum FillStyle { NONE, FLAT, GRADIENT }
}
