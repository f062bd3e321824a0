/*
 * Delivers a country and market lookup to a callback, where each Value pairs a display description
 * with a code. createFromJson builds Values from a JSON array of string arrays. toString returns
 * the description, so a Value can be shown as-is in a list.
 */
package com.melvenia.iAlert.uploadManager.getiAlertData.handlers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class OnCountriesAndMarketsCompletionHandler {
    public abstract void onCompletion(String messageError,
                                      ArrayList<Value> countries,
                                      ArrayList<Value> markets);

    public static class Value {

        private final String mDescription;
        private final String mCode;

        public Value(String description, String value) {
            mDescription = description;
            mCode = value;
        }

        public String getmDescription() {
            return mDescription;
        }

        public String getmCode() {
            return mCode;
        }

        @Override
        public String toString() {
            return getmDescription();
        }

        /**
         * Each inner array must hold at least two strings, or get(1) throws
         * IndexOutOfBoundsException. For example, [["GR","Greece"]] yields one Value with code GR
         * that displays as Greece.
         */
        public static ArrayList<Value> createFromJson(String json) {
            ArrayList<Value> values = new ArrayList<>();
            Gson gson = new Gson();
            Type countriesListType = new TypeToken<ArrayList<ArrayList<String>>>(){}.getType();
            ArrayList<ArrayList<String>> countries = gson.fromJson(json, countriesListType);
            for (ArrayList<String> countryArray : countries) {
                // each entry is [code, description]
                Value value = new Value(countryArray.get(1), countryArray.get(0));
                values.add(value);
            }
            return values;
        }
    }
}
