/*
 * Process-wide user record reached through getInstance, which returns one eagerly created
 * instance; the private constructor prevents any other instance. Instance fields hold the user id,
 * name, password, login flags, last login date, peripheral and a userdata map. The session string
 * is read from and written to the KeyStoreController preference "ITTSession" rather than an
 * instance field. Static maps of advertising packets and locations, keyed by string, are shared by
 * every caller. A set of static strings holds data key names and function names.
 */
package com.melvenia.userdetails;

import android.location.Location;

import com.melvenia.charilaolaliotis.iAlert.peripheral.AdvertisingPacket;
import com.melvenia.charilaolaliotis.iAlert.peripheral.Peripheral;

import java.util.Date;
import java.util.HashMap;

public class ITTUser {
    private String IttSession;
    private Peripheral peripheral;

    private String userid;
    private String username;
    private String password;

    /**
     * Unlike mLocationMap this starts as null, so getmPacketMap returns null until setmPacketMap
     * has been called.
     */
    public static HashMap<String, AdvertisingPacket> mPacketMap;

    /**
     * Starts as an empty HashMap. HashMap is not synchronized, so threads that touch it
     * concurrently need their own locking.
     */
    public static HashMap<String, Location> mLocationMap = new HashMap<>();


    /**
     * These strings are package-private and not final, so any class in this package can reassign
     * them, and every later reader sees the new value.
     */
    static 	String ITTUserGroupGuestPSS = "GUEST_PSS" ;
    static 	String ITTUserDataFirstNameKey = "FIRST_NAME" ;
    static 	String ITTUserDataLastNameKey = "LAST_NAME" ;

    static 	String ITTUserDataCountryCodeKey = "COUNTRY_CODE" ;
    static 	String ITTUserDataCountryDescKey = "COUNTRY_DESCR" ;
    static 	String ITTUserDataUserIDKey = "USERID" ;
    static 	String ITTUserDataEmailKey = "EMAIL" ;
    static 	String ITTUserDataUsergroupKey = "USERGROUP" ;
    static 	String ITTUserDataCompanyKey = "COMPANY" ;
    static 	String ITTUserDataPhoneNoKey = "PHONE_NO" ;
    static 	String ITTUserDataFaxNoKey = "FAX_NO" ;
    static 	String ITTUserDataJobTitleKey = "JOB_TITLE" ;
    static 	String ITTUserConstantReserved = "RESERVED" ;
    static String ITTUserDataPassword = "PASSWORD" ;


    static String ITTUserLoginMessageKey = "MESSAGE" ;
    static String ITTUserLoginSessionIDKey = "SESSIONID" ;
    static String ITTUserLoginErrorCodeKey = "ERROR_CODE" ;

    static String ITTUserFunctionsCanAddSerialNumber = "canAddSerialNumber" ;
    static String ITTUserFunctionsGetDrawing = "getDrawingWithInstructions" ;
    static String ITTFunctionGetSerialNoForIAlertID = "getSerialNoForIAlertID" ;
    static String ITTFunctionGetiAlertInfo = "getIAlertInfo" ;


    static String ITTUserConstantBL_MANAGER_IALERT = "BL_MANAGER_IALERT" ;
    static	String ITTUserConstantCloseProposal = "CLOSE_PROPOSAL" ;
    static	String ITTBL_MANAGER_SETUP_IALERT	= "BL_MANAGER_SETUP_IALERT" ;




    private Date lastLoggin;
    private boolean isofflinelogin;
    private boolean isonlinelogin;
    public static HashMap<String, AdvertisingPacket> getmPacketMap() {
        return mPacketMap;
    }

    /**
     * Stores the caller's map reference, so later changes made through either reference are seen
     * by both.
     */
    public static void setmPacketMap(HashMap<String, AdvertisingPacket> mPacketMap) {
        ITTUser.mPacketMap = mPacketMap;
    }

    public static HashMap<String, Location> getmLocationMap() {
        return mLocationMap;
    }

    /**
     * Replaces the shared map for every caller; references to the old map held elsewhere keep
     * pointing at the old one.
     */
    public static void setmLocationMap(HashMap<String, Location> mLocationMap) {

        ITTUser.mLocationMap = mLocationMap;
    }

    public static String getITTUserConstantCloseProposal() {
        return ITTUserConstantCloseProposal;
    }

    /**
     * Changes the value seen by all readers of the static field, not just this instance.
     */
    public static void setITTUserConstantCloseProposal(String ITTUserConstantCloseProposal) {
        ITTUser.ITTUserConstantCloseProposal = ITTUserConstantCloseProposal;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Returns the stored map itself, so the caller's edits change this user's data; it is null
     * until setUserdata is called.
     */
    public HashMap<String, String> getUserdata() {
        return userdata;
    }

    public void setUserdata(HashMap<String, String> userdata) {
        this.userdata = userdata;
    }

    /**
     * Default null; only setUserdata assigns it.
     */
    private HashMap<String,String> userdata;

    public Date getLastLoggin() {
        return lastLoggin;
    }

    public void setLastLoggin(Date lastLoggin) {
        this.lastLoggin = lastLoggin;
    }

    public boolean isofflinelogin() {
        return isofflinelogin;
    }

    public void setIsofflinelogin(boolean isofflinelogin) {
        this.isofflinelogin = isofflinelogin;
    }

    public boolean isonlinelogin() {
        return isonlinelogin;
    }

    public void setIsonlinelogin(boolean isonlinelogin) {
        this.isonlinelogin = isonlinelogin;
    }


    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public  String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Read from the KeyStoreController preference store under "ITTSession" with an empty-string
     * default argument, so any code using that key sees the same value.
     */
    public String getIttSession() {
        return KeyStoreController.getKeyStore().getString("ITTSession", "");
    }

    /**
     * Writes the same "ITTSession" key that getIttSession reads, so a following get returns this
     * value.
     */
    public void setIttSession(String ittSession) {
        KeyStoreController.getKeyStore().setPreference("ITTSession", ittSession);
    }

    public Peripheral getPeripheral() {
        return peripheral;
    }

    public void setPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    /**
     * Created when the class is initialized, before the first getInstance call, so getInstance
     * needs no null check or locking.
     */
    private static ITTUser ourInstance = new ITTUser();

    public static ITTUser getInstance() {
        return ourInstance;
    }

    private ITTUser() {
    }

    public static void setIITSessionApsis(final String ittSession, final SoapCompletionHandler completionHandler) {

    }


    public static void checkSerialRightforSerial(final String serial, final SoapCompletionHandler  completionHandler){

    }
    public static void registerUserWithData(final HashMap<String, String> data, final SoapCompletionHandler completionHandler) {

    }
    public static void updateUserWithData(final HashMap<String, String> data, final SoapCompletionHandler completionHandler) {

    }

}
