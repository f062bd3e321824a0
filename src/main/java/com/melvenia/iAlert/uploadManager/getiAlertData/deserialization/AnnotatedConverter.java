/*
 * Retrofit asks this factory for a response converter once per service method. It scans the
 * method's annotations in order, looks up each annotation's type in the map and delegates to the
 * first match. Returning null tells Retrofit to ask its next registered factory.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converter factory that picks, per service method, the factory mapped to the first of the
 * method's annotations found in the map, so each kind of response is read by its own Gson and
 * type adapter. A method with none of the annotations gets no converter from here.
 */
public class AnnotatedConverter extends Converter.Factory {

    private final Map<Class<? extends Annotation>, Converter.Factory> factories;

    public AnnotatedConverter(Map<Class<? extends Annotation>, Converter.Factory> factories) {
        this.factories = factories;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Converter.Factory factory = factoryFor(annotations);
        // A null here is not an error; Retrofit moves on to the other converter factories.
        return factory != null ? factory.responseBodyConverter(type, annotations, retrofit) : null;
    }

    private Converter.Factory factoryFor(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            // The lookup uses the exact annotation class. If a method carries two mapped
            // annotations, their order on the method decides which one wins.
            Converter.Factory factory = factories.get(annotation.annotationType());
            if (factory != null) {
                return factory;
            }
        }
        return null;
    }
}
