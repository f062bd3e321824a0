// Stand-in for the identity sync service's dataset record (the library is not served here): one
// key and its value.
package com.amazonaws.mobileconnectors.cognito;

public class Record {

    private final String key;
    private final String value;

    Record(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
