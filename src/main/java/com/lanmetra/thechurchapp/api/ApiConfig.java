package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.seattlemediacompany.R;

public class ApiConfig {

    /**
     * The root app's key, from the app_key setting.
     */
    public static String getAppKey() {
        return TheChurchApp.getAppContext().getString(R.string.app_key);
    }
}
