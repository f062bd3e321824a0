/*
 * Keeps app settings, account details and the last chosen sensor in the default SharedPreferences
 * through one shared instance created lazily from App.context. Account queries parse a JWT session
 * token, either passed in or read from the stored "sessionid" key with its first eight characters
 * dropped, and search the token's "accounts" claim. saveActivePeripheral flattens a peripheral
 * into keyed values and getActivePeripheral rebuilds it from the same keys, except that iAlert3
 * packets, trend record and structures come from ObjectBox. Every public instance method is
 * synchronized, so calls on the instance from different threads run one at a time.
 */
package com.melvenia.userdetails;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ObjectBox;
import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.melvenia.App;
import com.melvenia.charilaolaliotis.iAlert.MainActivity;
import com.melvenia.charilaolaliotis.iAlert.dummy.ExampleListItem;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3OHSSystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3SystemStructure;
import com.melvenia.charilaolaliotis.iAlert.iAlert3.data.iAlert3TrendRecord;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPeripheral;
import com.melvenia.charilaolaliotis.iAlert.models.ITTPressureSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3OilHealthSensor;
import com.melvenia.charilaolaliotis.iAlert.models.ITTiAlert3Sensor;
import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.LEPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.PressureAdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.iAlert3AdvertisingPacket;

public class KeyStoreController {

    /**
     * Created on the first getKeyStore call and reused afterwards; App.context must be usable by
     * then.
     */
    private static KeyStoreController singleton;
    private SharedPreferences preferences = null;

    private KeyStoreController(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static KeyStoreController getKeyStore() {
        // The instance is built only when none exists yet; later calls return the same one.
        if (singleton == null)
            singleton = new KeyStoreController(App.context);
        return singleton;
    }

    /**
     * Writes one value under key, picking the typed put by the runtime class; any other type,
     * including null, writes nothing, yet commit still runs.
     */
    synchronized public void setPreference(String key, Object object) {
        SharedPreferences.Editor editor = preferences.edit();
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        }
        // commit is synchronous, blocking the calling thread until the write finishes.
        editor.commit();
    }

    /**
     * Stores the four account fields in one edit so they are committed together; accountType is
     * the value isAccountProfessional reads first.
     */
    synchronized public void setAccountPreferences(String accountID, String accountRole, String accountName, int accountType) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("accountID", accountID)
                .putString("role", accountRole)
                .putString("accountName", accountName)
                .putInt("accountType", accountType);
        editor.commit();
    }

    /**
     * Returns the first account flagged isDefault in the token's accounts claim, or null when the
     * token is null, the literal "null", unparseable, or has no default account. For accounts [A
     * not default, B default, C default] it returns B. sessionID is parsed as given, unlike the
     * stored token used by the methods below.
     */
    synchronized public MainActivity.Accounts getDefaultAccount(String sessionID) {
        MainActivity.Accounts[] accounts = null;
        MainActivity.Accounts account = null;

        // The literal text "null" is treated like a missing token, so a stringified null never
        // reaches the parser.
        if (sessionID != null && !sessionID.equals("null")) {
            try {
                JWT jwt = new JWT(sessionID);
                Claim accountsclaim = jwt.getClaim("accounts");
                accounts = accountsclaim.asArray(MainActivity.Accounts.class);
            } catch (Exception e) {
                // A malformed token only prints the trace; accounts stays null and the method
                // falls through to its not-found result.
                e.printStackTrace();
            }
        }


        if (accounts != null && accounts.length > 0) {
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].isDefault == true) {
                    account = accounts[i];
                    break;
                }
            }
        }

        return account;
    }


    /**
     * Reads the stored "sessionid", drops its first eight characters, and returns the id of the
     * first default account in that token, or "" when nothing is stored, the value is "null",
     * parsing fails or no account is default.
     */
    synchronized public String getOldDefaultAccountID() {
        MainActivity.Accounts[] accounts = null;
        String accountID = "";

        String oldsessionID = getString("sessionid", null);

        if (oldsessionID != null && !oldsessionID.equals("null")) {

            try {
                // A stored value shorter than eight characters throws here and is caught below,
                // giving the empty result.
                oldsessionID = oldsessionID.substring(8);
                JWT jwt = new JWT(oldsessionID);
                Claim accountsclaim = jwt.getClaim("accounts");
                accounts = accountsclaim.asArray(MainActivity.Accounts.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (accounts != null && accounts.length > 0) {

            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].isDefault == true) {
                    accountID = accounts[i].id;
                    break;
                }
            }

        }

        return accountID;
    }


    /**
     * Same lookup as getOldDefaultAccountID but returns the default account's role; each method
     * parses the stored token separately on every call.
     */
    synchronized public String getOldDefaultAccountRole() {
        MainActivity.Accounts[] accounts = null;
        String accountrole = "";

        String oldsessionID = getString("sessionid", null);


        if (oldsessionID != null && !oldsessionID.equals("null")) {

            try {
                oldsessionID = oldsessionID.substring(8);
                JWT jwt = new JWT(oldsessionID);
                Claim accountsclaim = jwt.getClaim("accounts");
                accounts = accountsclaim.asArray(MainActivity.Accounts.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (accounts != null && accounts.length > 0) {

            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].isDefault == true) {
                    accountrole = accounts[i].role;
                    break;
                }
            }

        }

        return accountrole;
    }


    /**
     * Checks whether any account in the given token has an id equal to accountID; here sessionID
     * is parsed without trimming its first eight characters. A null, "null" or unparseable token
     * gives false.
     */
    synchronized public boolean isOldAccountInSessionId(String accountID, String sessionID) {
        MainActivity.Accounts[] accounts = null;
        boolean isAccountInSession = false;

        if (sessionID != null && !sessionID.equals("null")) {

            try {
                JWT jwt = new JWT(sessionID);
                Claim accountsclaim = jwt.getClaim("accounts");
                accounts = accountsclaim.asArray(MainActivity.Accounts.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (accounts != null && accounts.length > 0) {

            for (int i = 0; i < accounts.length; i++) {
                // Compared as accounts[i].id.equals(accountID), so a null accountID matches
                // nothing.
                if (accounts[i].id.equals(accountID)) {
                    isAccountInSession = true;
                    break;
                }
            }

        }

        return isAccountInSession;
    }


    /**
     * Treats the account as professional when its type is 1 or more, using the stored accountType
     * and, only when that key is absent, the type of the account in the stored token whose id
     * matches the stored accountID.
     */
    synchronized public boolean isAccountProfessional() {
        boolean isProfessional = false;


        int accountType = getInt("accountType", -1);

        // -1 marks an absent key: a stored 0 gives false without consulting the token, while no
        // stored value triggers the token lookup. Example: no accountType, stored accountID "a7",
        // token account "a7" with type 2 gives true; if no id matches, accountType stays -1 and
        // the result is false.
        if (accountType == -1) {

            String oldAccountID = getString("accountID", "");

            MainActivity.Accounts[] accounts = null;

            String oldsessionID = getString("sessionid", null);

            if (oldsessionID != null && !oldsessionID.equals("null")) {
                try {
                    oldsessionID = oldsessionID.substring(8);
                    JWT jwt = new JWT(oldsessionID);
                    Claim accountsclaim = jwt.getClaim("accounts");
                    accounts = accountsclaim.asArray(MainActivity.Accounts.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (accounts != null && accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++) {
                    if (accounts[i].id.equals(oldAccountID)) {
                        accountType = accounts[i].type;
                        break;
                    }
                }
            }
        }

        if (accountType >= 1) {
            isProfessional = true;
        }

        return isProfessional;
    }

    /**
     * Flattens the peripheral into keys that getActivePeripheral reads back; the type is stored as
     * the SensorType ordinal, so reordering that enum would make saved values rebuild as a
     * different sensor.
     */
    synchronized public void saveActivePeripheral(ITTPeripheral peripheral) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("peripheralItemTitle", peripheral.getItemTitle());
        editor.putString("peripheralTag", peripheral.getTag());
        editor.putLong("peripheralDate", peripheral.getDate());
        editor.putInt("peripheralType", peripheral.getSensorType().ordinal());

        // Packet fields are written only when a packet exists; otherwise keys from an earlier save
        // keep their old values.
        LEPacket packet = peripheral.getPacket();
        if (packet != null) {
            editor.putString("peripheraliAlertID", packet.getiAlertID());
            editor.putString("peripheraliAlertAddress", packet.getiAlertAddress());
            // Raw advertising bytes are Base64 encoded because preferences hold strings and
            // primitives, not byte arrays.
            editor.putString("peripheralPacketData", Base64.encodeToString(packet.getAdvertisingPacketData(), Base64.DEFAULT));
        }

        // The checks stop at the first match; an ITTiAlert3OilHealthSensor is an ITTiAlert3Sensor,
        // so it takes the last branch.
        if (peripheral instanceof ExampleListItem) {
            editor.putInt("peripheralBatteryBricks", ((ExampleListItem) peripheral).getBatteryBricks());
            editor.putInt("peripheralAcquisitionRate", ((ExampleListItem) peripheral).getAcquisitionRate());
            editor.putInt("peripheralAlarmWakeupRate", ((ExampleListItem) peripheral).getAlarmWakeupRate());
        } else if (peripheral instanceof ITTPressureSensor) {
            editor.putInt("peripheralAcquisitionRate", ((ITTPressureSensor) peripheral).getAcquisitionRate());
        } else if (peripheral instanceof ITTiAlert3Sensor) {
            editor.putInt("peripheralBatteryBricks", ((ITTiAlert3Sensor) peripheral).getBatteryBricks());
            editor.putInt("peripheralAcquisitionRate", ((ITTiAlert3Sensor) peripheral).getAcquisitionRate());
            editor.putInt("peripheralAlarmWakeupRate", ((ITTiAlert3Sensor) peripheral).getAlarmWakeupRate());
        }

        // apply updates memory at once and writes to disk in the background, unlike the commit
        // used by the other setters.
        editor.apply();
    }

    /**
     * Rebuilds the saved peripheral from its stored type ordinal, returning null when the ordinal
     * matches none of the handled types. Title, tag and date come from preferences for every
     * handled type.
     */
    synchronized public ITTPeripheral getActivePeripheral() {

        String peripheralItemTitle = getString("peripheralItemTitle", "");
        String peripheralTag = getString("peripheralTag", "");
        long peripheralDate = getLong("peripheralDate", 0);
        // With nothing saved the type reads as 0, so the result then depends on which SensorType
        // has ordinal 0.
        int type = getInt("peripheralType", 0);

        ITTPeripheral ittPeripheral = null;
        if (type == ITTPeripheral.SensorType.iAlert2.ordinal()) {

            String iAlertID = getString("peripheraliAlertID", "");
            String iAlertAddress = getString("peripheraliAlertAddress", "");
            byte[] packetData = Base64.decode(getString("peripheralPacketData", ""), Base64.DEFAULT);

            ExampleListItem exampleListItem = new ExampleListItem(peripheralItemTitle, peripheralTag, peripheralDate);
            ittPeripheral = exampleListItem;
            LEPacket packet = LEPacket.generatePacket(iAlertID, iAlertAddress, packetData);
            exampleListItem.setAdvertisingPacket((AdvertisingPacket) packet);

            exampleListItem.setBatteryBricks(getInt("peripheralBatteryBricks", 0));
            exampleListItem.setAcquisitionRate(getInt("peripheralAcquisitionRate", 0));
            exampleListItem.setAlarmWakeupRate(getInt("peripheralAlarmWakeupRate", 0));
        } else if (type == ITTPeripheral.SensorType.PressureSensor.ordinal()) {
            String iAlertID = getString("peripheraliAlertID", "");
            String iAlertAddress = getString("peripheraliAlertAddress", "");
            byte[] packetData = Base64.decode(getString("peripheralPacketData", ""), Base64.DEFAULT);

            ITTPressureSensor pressureSensor = new ITTPressureSensor(peripheralItemTitle, peripheralTag, peripheralDate);
            ittPeripheral = pressureSensor;
            LEPacket packet = LEPacket.generatePacket(iAlertID, iAlertAddress, packetData);
            pressureSensor.setAdvertisingPacket((PressureAdvertisingPacket) packet);
            pressureSensor.setAcquisitionRate(getInt("peripheralAcquisitionRate", 0));
        } else if (type == ITTPeripheral.SensorType.iAlert3.ordinal() || type == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
            ITTiAlert3Sensor iAlert3Sensor = null;

            ITTPeripheral.SensorType sensorType;
            if (type == ITTPeripheral.SensorType.iAlert3.ordinal()) {
                sensorType = ITTPeripheral.SensorType.iAlert3;
                iAlert3Sensor = new ITTiAlert3Sensor(peripheralItemTitle, peripheralTag, peripheralDate);
            } else {
                sensorType = ITTPeripheral.SensorType.iAlert3OHS;
                iAlert3Sensor = new ITTiAlert3OilHealthSensor(peripheralItemTitle, peripheralTag, peripheralDate);
            }

            ittPeripheral = iAlert3Sensor;

            // For iAlert3 types the packets come from ObjectBox keyed by sensor type and item
            // title, not from the Base64 key; the false lookup fills the normal packet and the
            // true lookup the bootloader one.
            iAlert3AdvertisingPacket packet = ObjectBox.getiAlert3AdvertisingPacket(sensorType, peripheralItemTitle, false);
            // The normal packet is set only when found, while the bootloader packet, trend record
            // and system structures below are set even when null.
            if (packet != null) {
                iAlert3Sensor.setAdvertisingPacket(packet);
            }

            packet = ObjectBox.getiAlert3AdvertisingPacket(sensorType, peripheralItemTitle, true);
            iAlert3Sensor.setBootloaderAdvertisingPacket(packet);

            iAlert3TrendRecord trendRecord = ObjectBox.getiAlert3DoTrendRecord(sensorType, peripheralItemTitle);
            iAlert3Sensor.setDoTrendRecord(trendRecord);

            iAlert3SystemStructure systemStructure = ObjectBox.getiAlert3SystemStructure(peripheralItemTitle);
            iAlert3Sensor.setSystemStructure(systemStructure);

            // The cast below holds because this ordinal is the one that constructed an
            // ITTiAlert3OilHealthSensor above.
            if (type == ITTPeripheral.SensorType.iAlert3OHS.ordinal()) {
                iAlert3OHSSystemStructure ohsSystemStructure = ObjectBox.getiAlert3OHSSystemStructure(peripheralItemTitle);
                ((ITTiAlert3OilHealthSensor) iAlert3Sensor).setOhsSystemStructure(ohsSystemStructure);
            }
        }

        return ittPeripheral;
    }

    /**
     * Synchronized reads used by the methods above; the intrinsic lock is reentrant, so calling
     * them from other synchronized methods of this instance does not block.
     */
    synchronized public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    synchronized public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    synchronized public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    synchronized public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

}
