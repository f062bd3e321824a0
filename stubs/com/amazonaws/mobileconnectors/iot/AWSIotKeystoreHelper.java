// Stand-in for the IoT library's key store helper (the library is not served here): loads the
// key store file saved under the given directory and name, and requires it to hold the
// certificate id.
package com.amazonaws.mobileconnectors.iot;

import com.amazonaws.AmazonClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

public final class AWSIotKeystoreHelper {

    private AWSIotKeystoreHelper() {}

    public static KeyStore getIotKeystore(String certId, String keystorePath, String keystoreName,
                                          String keystorePassword) {
        File file = new File(keystorePath, keystoreName);
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, keystorePassword.toCharArray());
            if (!keyStore.containsAlias(certId)) {
                throw new AmazonClientException("Key store " + file + " holds no certificate " + certId);
            }
            return keyStore;
        } catch (AmazonClientException e) {
            throw e;
        } catch (Exception e) {
            throw new AmazonClientException("Could not load key store " + file, e);
        }
    }
}
