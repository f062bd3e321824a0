/*
 * Callbacks SoapCallManager invokes: parsed reply, transport or parse exception, and final string
 * result.
 */
package com.melvenia.userdetails;

import org.ksoap2.serialization.SoapObject;

public interface SoapCompletionHandler {


    public void doOnComplete(SoapObject resultData, Object item);

    public void doOnException(Exception ex);

    public void doOnPost(String result, Object item);
}
