package com.lanmetra.util;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ApiConfig;

/**
 * An app the user has open: the root app, or another app inside it. A change of the current one
 * is broadcast locally as ActiveAppKeyChanged with the previous key as prevAppKey.
 */
public class ApplicationInstance {

    private static ApplicationInstance rootInstance;
    private static ApplicationInstance currentInstance;

    public final String appKey;
    private final AppUser appUser = new AppUser();

    public ApplicationInstance(String appKey) {
        this.appKey = appKey;
    }

    public static synchronized ApplicationInstance getRootInstance() {
        if (rootInstance == null) {
            rootInstance = new ApplicationInstance(ApiConfig.getAppKey());
            currentInstance = rootInstance;
        }
        return rootInstance;
    }

    public static synchronized ApplicationInstance getCurrentInstance() {
        getRootInstance();
        return currentInstance;
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        String prevAppKey = getCurrentInstance().appKey;
        currentInstance = instance;
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
                .sendBroadcast(new Intent("ActiveAppKeyChanged").putExtra("prevAppKey", prevAppKey));
    }

    public AppUser getAppUser() {
        return appUser;
    }

    /**
     * The signed-in user of the app.
     */
    public static class AppUser {
        private String sapToken;

        public String getSapToken() {
            return sapToken;
        }

        public void setSapToken(String sapToken) {
            this.sapToken = sapToken;
        }
    }
}
