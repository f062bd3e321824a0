/*
 * Holds one place read from the locator asset and turns it into what a map needs: a position
 * through getLatLng and a marker bitmap through getIcon, coloured by its Type. The constructor is
 * package-private, so places are made only inside the Locator package. Every field is final, so a
 * place never changes after it is read.
 */
package com.melvenia.charilaolaliotis.iAlert.Locator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * A sales or service place that the locator shows as a marker, as read by LocatorParser. It is
 * Serializable so that LocationDetailsFragment can keep it in its arguments.
 */
public class Location implements Serializable {

    /**
     * The kinds of place in the locator's legend, each with the colour of its marker.
     */
    public enum Type {
        /**
         * Each key must match the "type" string of an entry in the locations asset, or fromKey
         * finds no type for that entry.
         */
        SERVICE_CENTER("service_center", Color.rgb(21, 101, 192)),
        AUTHORIZED_SERVICE_CENTER("authorized_service_center", Color.rgb(46, 125, 50)),
        AUTHORIZED_SALES("authorized_sales", Color.rgb(239, 108, 0)),
        SALES("sales", Color.rgb(198, 40, 40));

        private final String key;
        private final int color;

        Type(String key, int color) {
            this.key = key;
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        /**
         * Returns null for a key that names no type.
         */
        static Type fromKey(String key) {
            // Keys are compared with equals, so matching is case-sensitive, and a null key matches
            // nothing and falls through to null.
            for (Type type : values()) {
                if (type.key.equals(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final float ICON_SIZE_DP = 24f;

    private final String name;
    private final Type type;
    private final String address;
    private final String phone;
    private final String email;
    private final double latitude;
    private final double longitude;

    Location(String name, Type type, String address, String phone, String email, double latitude, double longitude) {
        this.name = name;
        this.type = type;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public LatLng getLatLng() {
        // Builds a new LatLng on each call from the two stored doubles.
        return new LatLng(latitude, longitude);
    }

    /**
     * Marker image: a disc in the colour of the type with a white rim, 24 dp across.
     */
    public Bitmap getIcon(Context context) {
        // Converts dp to pixels; with a density of 2.0 the bitmap is 48 by 48 pixels and the
        // radius is 24.
        int size = Math.round(ICON_SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;

        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(type.getColor());
        // The coloured disc has 0.8 of the full radius, so with a 24 px radius it is 19.2 px and
        // leaves a white ring 4.8 px wide.
        canvas.drawCircle(radius, radius, radius * 0.8f, paint);
        return bitmap;
    }
}
