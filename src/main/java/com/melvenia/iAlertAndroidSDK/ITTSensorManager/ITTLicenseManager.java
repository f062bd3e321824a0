/*
 * Checks a license key once per process and exposes two feature flags that the key's claims can
 * switch off. The key is Base64 text that is decrypted with AES-CBC, using a key derived by PBKDF2
 * from a fixed password and a salt built from the package name. The result is a signed JWT,
 * checked against the embedded RSA public key. getInstance starts this check on its own
 * HandlerThread and returns at once, so the isAllows getters report their default of true until
 * the check finishes. The check then tests the bundle identifier, the platform and a validity
 * window.
 */
package com.melvenia.iAlertAndroidSDK.ITTSensorManager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class ITTLicenseManager {


    private static final String publicKeyPem =
            "-----BEGIN RSA PUBLIC KEY-----\n" +
                    "MIIEIjANBgkqhkiG9w0BAQEFAAOCBA8AMIIECgKCBAEA1myR/EsZoKyQJ9ZcM/ca\n" +
                    "CsEM97v+8v8rCDwQeDa5kljasc1T4jnIWE/u6zpr+kQbofPhS+me4dRt8vsaHIfC\n" +
                    "+FDJBksLGQ0xRiGJWf6gpXf2eJbsROxqbDaOYFgnNpRgowpVmEL3SUkO8nC3LpP4\n" +
                    "rs4Dei5JjOf6qoAsAoc9hR1tu3163HRIrUQqMxSLWsAxccLqX7s6WS+WK6Ia98XH\n" +
                    "skYwLIXZKGoCvUiXJkIN+Ysy0Yd9teES8AwnSitbsP86MlhyNTeCml/5PV4ir2T0\n" +
                    "42BXOMPGzVmTc6Z71vK9n7lbV1erkpdKbUkR4W0qnLy1X+Ei47bKuTuEus8iZX//\n" +
                    "L4RAGEufl+ObQ/zt7EXSJYxqvmirnCYJ2W/fem8Eon7QYHODJm/zi4Mpbdphg89A\n" +
                    "ccWqMUtqCt6DQEkOIgQa1Vx6x1lUtvSp6Mm93lnEU5n01PUMVmD177EdMeIV/XWx\n" +
                    "ZVcdx3VhI3qMSUfKV9PNgJEcEVsSnhGBQP9MGcCwi+qXLVnPIS0DrDsrOdwJYWRk\n" +
                    "ou2PkfpjuAmtCDK6BvJkhnSONYgezIiP2rT8Z7At4HHsUQmb25XPgEb8YH4A+ZIq\n" +
                    "lhfs0jJFg56p69noA0RniaJCv/Je0lX4fOLzPpZXICKu1MnX3s+P72kgMnV47s/U\n" +
                    "1JGJbcvQZzMv2leNRcERa8lhrRn1cljoyG3rpVFXkYLjCjYA2McnDtXFplP7CU1z\n" +
                    "FPs7KFUCO1ejYhMHRCdaVCeEcRu0bRNXT4KcqxbU0kLtfXiYM0cLtL4jveBTWuiF\n" +
                    "ckef3Tt217CAVaEoGtQDyUQU4S/B+KP7MnkyzJoFuAh5HzJURY08cWMIIujk1O5u\n" +
                    "LRt4cjSZLmtditwuuSY3O4Vm0KWGxNbKDa+hJiMih3Yn+lUDwAe1IgKZ3iRjUdwK\n" +
                    "UimLvFgpPMZ+o5DUOOiL1PhuKQjq+Qfg2ROql2sdEZjiEMeIOHLvr8qxzlVIjHj5\n" +
                    "mAt+vUouvVA5WYEF8bfyPtarGjkjjTNL4TgRAc5+1QgRutRTH8ILmrPmTn3ErdFF\n" +
                    "JPPg9WWoPtwWGAtQgHEp+0VmSMn9c6VYSOMfORrJ3HLr12puUjXQbWkrSYluM/hw\n" +
                    "jVTwmbW9xNjfsDGRJojZPiUk/+XKx+eKA2rBm9Pj9AarDUwlAWVmXJhwFUBk7sax\n" +
                    "BB2mFWWRVtUcoeVgwMuaX/LHw9O/AgirZ3IvjsUGIeoj+9WNGVaJW2Vr0LXuIIVK\n" +
                    "qR5mXHyZy1u3BigOviK4G2uzTdSFUO1+o+vWl6qgRVMVTgkYmKJ1IeJN7e7UHdE/\n" +
                    "t1FbaZnPnFtNk/5MizMQx+wSZp3NLZPx7G4ruw6PQkZIS1PArih3qYka/JSSeHYu\n" +
                    "kQIDAQAB\n" +
                    "-----END RSA PUBLIC KEY-----";

    /**
     * Created lazily by getInstance. Later calls return the same object and ignore their
     * arguments, including a different license key.
     */
    private static ITTLicenseManager instance;
    private Context mContext = null;


    /**
     * Both flags default to true and change only when validateKey finds the matching claim.
     */
    private boolean allowsiALERT3 = true;
    private boolean allowsFFTTWF = true;


    private ITTLicenseManager() {
    }

    static ITTLicenseManager getInstance(Context context, String licenseKey) {
        if (instance == null) {
            instance = new ITTLicenseManager();


            instance.mContext = context;
            // Validation runs off the calling thread, so getInstance never blocks on decryption or
            // key parsing. The boolean that validateKey returns is not kept.
            HandlerThread handlerThread = new HandlerThread("ITTLicenseManager", Thread.MAX_PRIORITY);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            new Handler(looper).post(() -> instance.validateKey(licenseKey, publicKeyPem));
        }

        return instance;
    }

    private boolean validateKey(String licenseKey, String publicKeyPem) {

        // Registers Bouncy Castle at provider position 2; if it is already installed,
        // java.security leaves the order unchanged.
        Security.insertProviderAt(new BouncyCastleProvider(), 2);

        boolean validKey = false;
        try {
            String jws = decryptedBearerFromEncryptedJWT(licenseKey);
            // Strips the PEM armour so that only the Base64 body reaches getRSAPublicKey. The END
            // marker has no newline after it, the BEGIN marker does, and any newlines left over
            // are then removed.
            publicKeyPem = publicKeyPem.replaceAll("-----END RSA PUBLIC KEY-----", "");
            publicKeyPem = publicKeyPem.replaceAll("-----BEGIN RSA PUBLIC KEY-----\n", "");
            publicKeyPem = publicKeyPem.replaceAll("\n", "");
            RSAPublicKey publicKey = getRSAPublicKey(publicKeyPem);


            // Throws if the signature does not match the public key or the token cannot be parsed;
            // the catch below then leaves validKey false.
            Claims claims = (Claims) Jwts.parser()
                    .setSigningKey(publicKey)
                    .parseClaimsJws(jws)
                    .getBody();

            // A missing bundleIdentifier or platform claim throws NullPointerException, which is
            // caught, and the key counts as invalid.
            boolean validBundle = claims.get("bundleIdentifier").equals(getBundleIdentifier());
            boolean validPlatform = ((String) claims.get("platform")).equalsIgnoreCase("Android");

            Locale mLocale = new Locale("en_US_POSIX");
            // Parses the fromDate and toDate claims with this millisecond pattern; the Z is
            // matched as a literal character.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", mLocale);

            Date currentDate = new Date();

            Date fromDate = df.parse((String) claims.get("fromDate"));
            Date toDate = df.parse((String) claims.get("toDate"));

            // Both comparisons are strict, so a key is rejected at the exact fromDate or toDate
            // instant.
            boolean currentAfterFromDate = currentDate.after(fromDate);
            boolean toAfterCurrentDate = toDate.after(currentDate);

            if (validBundle && validPlatform && currentAfterFromDate && toAfterCurrentDate) {
                validKey = true;
            }

            // Each flag takes its claim value when the claim is present, independent of validKey.
            // A non-Boolean value throws ClassCastException, which is caught.
            if (claims.containsKey("allowsiALERT3")) {
                allowsiALERT3 = (Boolean) claims.get("allowsiALERT3");
            }

            if (claims.containsKey("allowsFFTTWF")) {
                allowsFFTTWF = (Boolean) claims.get("allowsFFTTWF");
            }


        } catch (Exception e) {
            Log.d("validateKey()", "Error: " + e.getMessage());
        }


        return validKey;
    }


    /**
     * Base64-decodes the license text, decrypts it with AES-CBC and PKCS5 padding, and returns the
     * plaintext, which validateKey treats as the signed JWT. The bytes are turned into a String
     * with the default charset.
     */
    private String decryptedBearerFromEncryptedJWT(String jwt) throws Exception {
        String secretKey = getSecretKeyString();
        String salt = getSalt();

        IvParameterSpec ivParameterSpec = getIVParameterSpec();
        SecretKeySpec secretKeySpec = getSecretKeySpec(secretKey, salt, ivParameterSpec);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        String verificationToken = new String(cipher.doFinal(
                Base64.decode(jwt.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT)));

        return verificationToken;
    }

    private String getSecretKeyString() {
        return "<LICENSE_SECRET_KEY>";
    }

    // Repeats the bundle identifier until it is at least 16 characters long
    private String getSalt() {
        // For example, "com.a.b" (7 characters) is repeated three times to 21 characters and cut
        // to the first 16.
        String bundleIdentifier = getBundleIdentifier();
        String result = "";
        while (result.length() < 16) {
            result += bundleIdentifier;
        }

        return result.substring(0, 16);
    }

    private String getBundleIdentifier() {
        return mContext.getPackageName();
    }

    private IvParameterSpec getIVParameterSpec() {
        byte[] bytes = new byte[]{(byte) 0x12, (byte) 0x20, (byte) 0x40, (byte) 0x5, (byte) 0x11, (byte) 0x2, (byte) 0x2C, (byte) 0x63,
                (byte) 0x13, (byte) 0x16, (byte) 0x17, (byte) 0xC, (byte) 0x1C, (byte) 0x1, (byte) 0x5, (byte) 0x8};
        return new IvParameterSpec(bytes);
    }

    /**
     * PBKDF2 with HMAC-SHA256 and 4096 iterations, asking for 256 bits, gives a 32-byte AES-256
     * key. The salt bytes use the default charset, while the password is encoded as UTF-8.
     */
    private SecretKeySpec getSecretKeySpec(String password, String salt,
                                           IvParameterSpec iv) throws Exception {
        PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(new SHA256Digest());
        gen.init(password.getBytes("UTF-8"), salt.getBytes(), 4096);
        byte[] keyBytes = ((KeyParameter) gen.generateDerivedParameters(256)).getKey();
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        return key;
    }

    private RSAPublicKey getRSAPublicKey(String publicKeyPEM) throws Exception {
        byte[] decoded = Base64.decode(publicKeyPEM, Base64.DEFAULT);
        Base64.encodeToString(decoded, Base64.DEFAULT);

        // X509EncodedKeySpec expects DER SubjectPublicKeyInfo bytes, which is what the Base64 body
        // decodes to.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decoded);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
    }

    /**
     * Returns true until validation completes and the allowsiALERT3 claim clears it.
     */
    boolean isAllowsiALERT3() {
        return allowsiALERT3;
    }

    boolean isAllowsFFTTWF() {
        return allowsFFTTWF;
    }
}
