/*
 * Keeps one shared wrapper around a private SharedPreferences file named "prefs" and exposes typed
 * getters and setters for login, token and cached response values. The single instance is created
 * on the first getInstance call. Each getter reads one key with a default: null for deviceToken
 * and loginPhoneNumber, false for isAuthentication, and an empty string for the rest. Each setter
 * writes one key and commits at once.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    /**
     * Created lazily by getInstance and kept for the life of the process, so every caller shares
     * the same preferences handle.
     */
    private static AppPrefs instance;
    private SharedPreferences pref = null;

    private AppPrefs(Context context) {
        pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance(Context context) {
        // Only the first call uses its Context; later calls return the existing instance and
        // ignore the Context they pass.
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    //////// getters ////////

    public String getDeviceToken() {
        // A null default, unlike the empty-string defaults below, lets callers tell a value that
        // was never stored from an empty one.
        return pref.getString("deviceToken", null);
    }

    public boolean isAuthentication() {
        return pref.getBoolean("isAuthentication", false);
    }

    public String getLoginPhoneNumber() {
        return pref.getString("loginPhoneNumber", null);
    }

    public String getMmiResponse() {
        return pref.getString("mmiResponse", "");
    }

    public String getMyVehicleResponse() {
        return pref.getString("myVehicleResponse", "");
    }

    public String getRefreshToken() {
        return pref.getString("refreshToken", "");
    }

    public String getToken() {
        return pref.getString("token", "");
    }

    public String getUserId() {
        return pref.getString("userId", "");
    }

    //////// setters ////////

    public void setDeviceToken(String newValue) {
        // commit() writes synchronously on the calling thread, so the new value is on disk before
        // the setter returns.
        pref.edit().putString("deviceToken", newValue).commit();
    }

    public void setAuthentication(boolean newValue) {
        pref.edit().putBoolean("isAuthentication", newValue).commit();
    }

    public void setLoginPhoneNumber(String newValue) {
        pref.edit().putString("loginPhoneNumber", newValue).commit();
    }

    public void setMmiResponse(String newValue) {
        pref.edit().putString("mmiResponse", newValue).commit();
    }

    public void setMyVehicleResponse(String newValue) {
        pref.edit().putString("myVehicleResponse", newValue).commit();
    }

    public void setRefreshToken(String newValue) {
        pref.edit().putString("refreshToken", newValue).commit();
    }

    public void setToken(String newValue) {
        pref.edit().putString("token", newValue).commit();
    }

    public void setUserId(String newValue) {
        pref.edit().putString("userId", newValue).commit();
    }
}
