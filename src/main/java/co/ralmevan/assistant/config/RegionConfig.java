/*
 * Supplies the classifieds library with this app's fixed region settings: a country code,
 * endpoints for the API and for chat over WebSocket and HTTP, the app logo resource, and a sign-in
 * prompt that is passed on to the application object.
 */
package co.ralmevan.assistant.config;

import co.ralmevan.assistant.Application;
import co.ralmevan.assistant.R;

import com.ralmevan.geclassifiedkit.session.CountryManager;

public class RegionConfig implements CountryManager.AccountSource {

    private static RegionConfig instance;
    private static final Object lock = new Object();

    /**
     * Creates the single instance on first use. The lock makes the null check and the creation one
     * step, so concurrent first calls still get the same object.
     */
    public static RegionConfig getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new RegionConfig();
            }
            return instance;
        }
    }

    private RegionConfig() {}

    @Override
    public void promptSignIn() {
        Application.getInstance().promptSignIn();
    }

    @Override
    public String getCountryCode() {
        return "SG";
    }

    @Override
    public String getApiUrl() {
        return "https://classifieds.example";
    }

    @Override
    public String getChatUrl() {
        return "wss://chat.classifieds.example/chat";
    }

    @Override
    public String getChatHttpUrl() {
        return "https://chat.classifieds.example";
    }

    @Override
    public int getAppLogoId() {
        return R.drawable.ic_app_logo;
    }
}
