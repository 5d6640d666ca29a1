/*
 * Reads the registration flag from AppPrefs, using the application instance from AppController,
 * and keeps no state of its own.
 */
package com.quavorio.smartlink.hts.ui;

import com.quavorio.smartlink.AppController;

import app.prefs.AppPrefs;

/**
 * Registration state of the phone's user, read when a head unit connects.
 */
public class Authentication {

    public static boolean checkAuthentication() {
        return AppPrefs.getInstance(AppController.getInstance()).isAuthentication();
    }
}
