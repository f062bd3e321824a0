/*
 * Builds a Retrofit whose only converter factory is an AnnotatedConverter over a map from
 * annotation class to Gson converter factory, then asks it for a body converter with each method's
 * annotations. A reply under @Trends must go through the registered MarkingAdapter, and a reply
 * under @Timeline must go through plain Gson, so the choice follows the annotation and not the
 * response type, which is the same for both.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.deserialization;

import static org.junit.Assert.assertEquals;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * AwsSyncManager maps each service annotation to its own Gson: a reply is read by the adapter of
 * its method's annotation, and the timeline by Gson's default parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotatedConverterTest {

    /**
     * Runtime retention is needed so getAnnotations() can see the annotation when read() looks up
     * the method.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Trends {}

    @Retention(RetentionPolicy.RUNTIME)
    @interface Timeline {}

    interface Service {
        @Trends
        void trends();

        @Timeline
        void timeline();
    }

    /**
     * Both methods ask for this same type, so only the annotation can choose the converter.
     */
    private static final Type DOCUMENT = new TypeToken<HashMap<String, Object>>() {}.getType();

    /**
     * Stands in for GetSensorTrendsAdapter: it answers with a marker instead of parsing.
     */
    private static class MarkingAdapter extends TypeAdapter<HashMap<String, Object>> {
        /**
         * Left empty, as only reading is exercised.
         */
        @Override
        public void write(JsonWriter out, HashMap<String, Object> value) {
        }

        @Override
        public HashMap<String, Object> read(JsonReader in) throws IOException {
            // Consumes the whole value, so the reply is fully read even though its content is
            // ignored.
            in.skipValue();
            HashMap<String, Object> map = new HashMap<>();
            map.put("readBy", "trends adapter");
            return map;
        }
    }

    private Object read(Retrofit retrofit, String method, String json) throws Exception {
        // The annotations reach the converter factory just as Retrofit would pass them for a call
        // to that method.
        Annotation[] annotations = Service.class.getMethod(method).getAnnotations();
        Converter<ResponseBody, Object> converter = retrofit.responseBodyConverter(DOCUMENT, annotations);
        return converter.convert(ResponseBody.create(MediaType.parse("application/json"), json));
    }

    @Test
    public void eachReplyIsReadByTheConverterOfItsAnnotation() throws Exception {
        HashMap customConverters = new HashMap<>();
        customConverters.put(Trends.class, GsonConverterFactory.create(
                new GsonBuilder().registerTypeAdapter(DOCUMENT, new MarkingAdapter()).create()));
        customConverters.put(Timeline.class, GsonConverterFactory.create());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.sensor-cloud.example/")
                .addConverterFactory(new AnnotatedConverter(customConverters))
                .build();

        // The body's content is never used: the marker shows that the trends converter was chosen.
        assertEquals("trends adapter", ((HashMap<?, ?>) read(retrofit, "trends", "{\"t\":[]}")).get("readBy"));
        // Plain Gson parses the object into a map, so the value of "fft" comes back as it was
        // sent.
        assertEquals("x", ((HashMap<?, ?>) read(retrofit, "timeline", "{\"fft\":\"x\"}")).get("fft"));
    }
}
