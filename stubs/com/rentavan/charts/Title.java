// Stand-in for the outside chart library (no registry serves it): the settings of an axis title.
package com.rentavan.charts;

public class Title {

    public enum Orientation { HORIZONTAL, VERTICAL }

    public enum Position { CENTER }
}
