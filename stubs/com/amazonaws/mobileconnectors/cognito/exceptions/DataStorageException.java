// Stand-in for the identity sync service's storage failure (the library is not served here).
package com.amazonaws.mobileconnectors.cognito.exceptions;

import com.amazonaws.AmazonClientException;

public class DataStorageException extends AmazonClientException {

    public DataStorageException(String message) {
        super(message);
    }
}
