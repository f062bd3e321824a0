package com.melvenia.userdetails;

/**
 * Keys that are saved in the Preferences
 * Keep them here to be able to know that
 * we have used the correct key
 *
 */
public class GlobalDefaults {

    /**
     * These fields are not final, so reassigning one changes the key used everywhere after that.
     */
    public static String userid="userid";

    public static String firstname="firstname";
    public static String lastname= "lastname";
    public static String countrycode= "countrycode";
    public static String marketcode= "marketcode";

    public static String ialertid= "ialertid";
    public static String serial= "serial";

    public static String tagid= "tagid";
    public static String equipmentclass= "equipmentclass";
    public static String motorhp= "motorhp";
    public static String rpm ="rpm";

    /**
     * The stored key string is "metric".
     */
    public static String mrtric= "metric";

    /**
     * Holds epoch milliseconds for the report start, written by ReportSelectionFragment.
     */
    public static String reportdaterange= "reportdaterange";

    public static String sessionid= "sessionid";
    public static String password= "password";
    public static String email="email";


}
