package com.dalvolin.gamemaster.engine.net;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

class AirplaneMode {

    /**
     * Check the airplane mode
     * @param cr An instance of
     * {@link android.content.ContentResolver}
     * @return true if airplane mode is on, false otherwise
     */
    @SuppressLint("InlinedApi")
    private static boolean isOn(ContentResolver cr) {
        // Below API 17 this always reports off. API 17–18 uses the System key and API 19 and later
        // uses the Global key, both read through Settings.System.getInt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                return (Settings.System.getInt(cr,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
                                Settings.System.AIRPLANE_MODE_ON :
                                Settings.Global.AIRPLANE_MODE_ON) != 0);
            } catch (Settings.SettingNotFoundException unused) { }
        }
        // A missing setting also counts as off.
        return false;
    }

    /**
     * Check the airplane mode
     * @param context A context through which get an instance of
     * {@link android.content.ContentResolver}
     * @return true if airplane mode is on, false otherwise
     */
    public static boolean isOn(Context context) {
        return isOn(context.getContentResolver());
    }
}
