/*
 * Chart data point that keeps x, y and z in the library's MultiValueDataPoint, plus an extra
 * untyped avg value.
 */
package com.melvenia.android.myapplication.shichartfragment;

import com.rentavan.charts.MultiValueDataPoint;

public class ReportDatapoint<Tx,Tv> extends MultiValueDataPoint {

    private Object avg;

    public Object getAvg() {
        return avg;
    }

    public ReportDatapoint(Object x, Object y, Object z,Object avg){
        super(x,y,z);
        this.avg=avg;
    }
}
