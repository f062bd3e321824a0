/*
 * Plain mutable holder for account and login attributes, with no logic beyond field access. Each
 * field has one getter and one setter that read or write it directly, with no validation, copying
 * or cross-field checks. The setters are independent, so fields can be set in any order and any
 * combination.
 */
package com.melvenia.userdetails;

public class ITTPrismParameters {

    /**
     * String fields start as null, and their getters return null until they are set.
     */
    private String browser;
    /**
     * Explicitly false, which matches the default of the other boolean fields; a fresh instance
     * reports not lite until setIsLite(true).
     */
    private boolean isLite = false;
    private boolean useTransactionHolder;

    private String companyname;

    /**
     * Starts at 0. setLogincount stores any int, including negative values, because no range check
     * is made.
     */
    private int logincount;
    private boolean ismobile ;
    /**
     * This is only a flag. setPasswd neither reads nor updates it, so the caller must keep it
     * consistent with the stored password.
     */
    private boolean passwdencrypted;
    private String passwd;

    private String debuginfo;
    private String launchurl ;

    private String jobtitle ;
    private boolean isgodwin;
    private String statecode;
    private String faxno;

    private boolean ispssonly ;

    private boolean rememberpassword ;

    private String city ;

    private String pumpserial ;
    /**
     * Held as a boolean flag rather than as answer text, and defaults to false.
     */
    private boolean 	passwordReminderAnswer ;

    private String postalcode;

    private String marketcode;
    private String reserved;

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public boolean isLite() {
        return isLite;
    }

    /**
     * Writes the isLite field that isLite() reads.
     */
    public void setIsLite(boolean lite) {
        isLite = lite;
    }

    public boolean isUseTransactionHolder() {
        return useTransactionHolder;
    }

    public void setUseTransactionHolder(boolean useTransactionHolder) {
        this.useTransactionHolder = useTransactionHolder;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public int getLogincount() {
        return logincount;
    }

    public void setLogincount(int logincount) {
        this.logincount = logincount;
    }

    public boolean isPasswdencrypted() {
        return passwdencrypted;
    }

    public void setPasswdencrypted(boolean passwdencrypted) {
        this.passwdencrypted = passwdencrypted;
    }

    public String getPasswd() {
        return passwd;
    }

    /**
     * Stores the string exactly as given and does nothing to it, whatever passwdencrypted holds.
     */
    public void setPasswd(String passwd) {
        this.passwd = passwd;
    }

    public String getDebuginfo() {
        return debuginfo;
    }

    public void setDebuginfo(String debuginfo) {
        this.debuginfo = debuginfo;
    }

    public String getLaunchurl() {
        return launchurl;
    }

    public void setLaunchurl(String launchurl) {
        this.launchurl = launchurl;
    }

    public String getJobtitle() {
        return jobtitle;
    }

    public void setJobtitle(String jobtitle) {
        this.jobtitle = jobtitle;
    }

    public boolean isgodwin() {
        return isgodwin;
    }

    /**
     * Pairs with isgodwin() above, which reads the same field.
     */
    public void setIsgodwin(boolean godwin) {
        isgodwin = godwin;
    }

    public String getStatecode() {
        return statecode;
    }

    public void setStatecode(String statecode) {
        this.statecode = statecode;
    }

    public String getFaxno() {
        return faxno;
    }

    public void setFaxno(String faxno) {
        this.faxno = faxno;
    }

    public boolean ispssonly() {
        return ispssonly;
    }

    public void setIspssonly(boolean ispssonly) {
        this.ispssonly = ispssonly;
    }

    public boolean isRememberpassword() {
        return rememberpassword;
    }

    public void setRememberpassword(boolean rememberpassword) {
        this.rememberpassword = rememberpassword;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPumpserial() {
        return pumpserial;
    }

    public void setPumpserial(String pumpserial) {
        this.pumpserial = pumpserial;
    }

    public boolean isPasswordReminderAnswer() {
        return passwordReminderAnswer;
    }

    public void setPasswordReminderAnswer(boolean passwordReminderAnswer) {
        this.passwordReminderAnswer = passwordReminderAnswer;
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public boolean ismobile() {
        return ismobile;
    }

    /**
     * Pairs with ismobile() above.
     */
    public void setIsmobile(boolean ismobile) {
        this.ismobile = ismobile;
    }

    public String getMarketcode() {
        return marketcode;
    }

    public void setMarketcode(String marketcode) {
        this.marketcode = marketcode;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }
}
