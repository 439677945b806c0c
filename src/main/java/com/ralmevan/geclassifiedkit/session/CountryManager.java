/*
 * Answers country-dependent questions for the app by delegating to an AccountSource, which must be
 * set with setSource before any other method is called, since each one dereferences it. Country
 * checks compare the code exactly and case-sensitively, so a lower-case my does not match MY. Each
 * URL getter lets a JVM system property override the source's value; e.g. setting assistant.apiUrl
 * replaces the result of getApiUrl.
 */
package com.ralmevan.geclassifiedkit.session;

public class CountryManager {

    private static CountryManager instance = null;
    private static final Object LOCK = new Object();

    private AccountSource source;

    public static CountryManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new CountryManager();
            }
            return instance;
        }
    }

    private CountryManager() {

    }

    public void setSource(AccountSource source) {
        this.source = source;
    }

    public boolean isMalaysiaOrAustralia() {
        return source.getCountryCode().contentEquals("MY") || source.getCountryCode().contentEquals("AU");
    }

    public boolean isSingapore() {
        if (source.getCountryCode().contentEquals("SG")) {
            return true;
        }
        return false;
    }

    public String getCountryCode() {
        return source.getCountryCode();
    }

    public String getApiUrl() {
        return System.getProperty("assistant.apiUrl", source.getApiUrl());
    }

    public String getChatUrl() {
        return System.getProperty("assistant.chatUrl", source.getChatUrl());
    }

    public String getChatHttpUrl() {
        return System.getProperty("assistant.chatHttpUrl", source.getChatHttpUrl());
    }

    public int getAppLogoId() {
        return source.getAppLogoId();
    }

    public void promptSignIn() {
        this.source.promptSignIn();
    }

    /**
     * Supplies the country code, the endpoint URLs, the logo resource id and a way to prompt
     * sign-in.
     */
    public static interface AccountSource {

        String getCountryCode();

        String getApiUrl();

        String getChatUrl();

        String getChatHttpUrl();

        int getAppLogoId();

        void promptSignIn();
    }
}
