/*
 * Holds an interval, a Frequency unit and an end date, and maps the unit to and from lowercase
 * words and to uppercase calendar frequency names.
 */
package com.melvenia.iAlert.routes;

import java.util.Date;

public class RecurrenceFrequency {

    private int interval;
    private Frequency frequency;
    private Date endDate;

    public RecurrenceFrequency() {
    }

    public RecurrenceFrequency(int interval, Frequency frequency, Date endDate) {
        this.interval = interval;
        this.frequency = frequency;
        this.endDate = endDate;
    }

    public enum Frequency {
        Days, Weeks, Months, Years
    }

    public int getInterval() {
        return interval;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }
    public Frequency getFrequency() {
        return frequency;
    }

    public String getFrequencyAsString()
    {
        // Years, and any value not listed, give an empty string; a null frequency makes the switch
        // throw NullPointerException.
        switch(this.getFrequency())
        {
            case Days:
                return "day";
            case Weeks:
                return "week";
            case Months:
                return "month";
            case Years:
            default:
                break;
        }

        return "";
    }

    public String getFrequencyAsStringForCalendar()
    {
        // Years gives an empty string here as well, so callers get no calendar frequency for
        // yearly values.
        switch(this.getFrequency())
        {
            case Days:
                return "DAILY";
            case Weeks:
                return "WEEKLY";
            case Months:
                return "MONTHLY";
            case Years:
            default:
                break;
        }

        return "";
    }

    public void setFrequency(Frequency frequency) {
        this.frequency = frequency;
    }

    /**
     * Matching is exact and case-sensitive. "day", "week" and "month" round-trip with
     * getFrequencyAsString, while null, "year" or any other text leaves the current frequency
     * unchanged.
     */
    public void setFrequencyAsString(String frequency) {

        if(frequency != null)
        {
            if(frequency.equals("day"))
            {
                this.setFrequency(Frequency.Days);
            } else if(frequency.equals("week"))
            {
                this.setFrequency(Frequency.Weeks);
            }
            else if(frequency.equals("month"))
            {
                this.setFrequency(Frequency.Months);
            }
        }
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
