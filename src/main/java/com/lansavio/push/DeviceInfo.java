package com.lansavio.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lansavio.push.utils.PBPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * @hide
 */
class DeviceInfo {

    // ANDROID_ID values that are not unique to a device
    private static List<String> invalidAndroidUDID = new ArrayList<String>();
    static {
        // An ANDROID_ID in this list is treated as missing, so getUDID falls through to the device
        // id.
        invalidAndroidUDID.add("9774d56d682e549c");
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDevice() {
        return android.os.Build.MODEL;
    }

    public static String getResolution() {

        WindowManager wm = (WindowManager) Lansavio.mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Height comes first, so a portrait screen 1920 tall and 1080 wide gives "1920x1080";
        // rotating the device swaps the order.
        return metrics.heightPixels + "x" + metrics.widthPixels;
    }

    public static String getCarrier() {
        TelephonyManager manager = (TelephonyManager) Lansavio.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();

        // An empty operator name becomes null, so callers test only one missing case.
        if ("".equals(carrierName))
            carrierName = null;

        return carrierName;
    }

    public static String getMCC() {

        TelephonyManager manager = (TelephonyManager) Lansavio.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns the ISO country code equivalent of the current registered
        // operator's MCC (Mobile Country Code).
        return manager.getNetworkCountryIso();

    }

    public static String getLocale() {

        Locale locale = Locale.getDefault();
        // Gives for example "en_US"; a locale with no country gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }

    public static int getTz() {

        TimeZone timezone = TimeZone.getDefault();
        // Raw offset in milliseconds, ignoring daylight saving: UTC+2 gives 7200000.
        return timezone.getRawOffset();
    }

    /**
     * Order of preference is ANDROID_ID, then the telephony device id, then a random UUID stored
     * once and reused, so repeated calls return the same id.
     */
    @SuppressLint("WorldWriteableFiles")
    public static String getUDID(final Context context) {

        // Try to get a unique phone identifier.
        // if that fails make our own and save it for next time.

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Check that we have a usable ANDROID_ID
        if (android_id == null || (invalidAndroidUDID.contains(android_id))) {
            // Check that we have a device id.
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // A null telephony service or a denied permission throws a RuntimeException, which
                // falls through to the generated id.
                String device_id = tm.getDeviceId();
                if (device_id != null)
                    return device_id;
            } catch (RuntimeException e) {
                // fall back to a generated id
            }
            // If we are here then there was no device id available, let's try to make one up.
            // First try to recall one we previously generated.
            String generatedUDID = PBPrefs.getGeneratedUDID(context);
            // Reusing the stored value keeps the generated id the same on every call after the
            // first.
            if (generatedUDID != null)
                return generatedUDID;
            // We have no previous generated device UUID.
            // We will now make one up
            generatedUDID = UUID.randomUUID().toString();

            //save it to a pref file and that to be read next time.
            PBPrefs.setGeneratedUDID(context, generatedUDID);
            return generatedUDID;

        } else
            return android_id;
    }

    /**
     * Return the app's version name
     *
     * @return version name, "1.0" if it can't be read
     */
    public static String getAppVersion() {
        String appVersion = "1.0";
        try {
            PackageInfo pInfo = Lansavio.mContext.getPackageManager().getPackageInfo(Lansavio.mContext.getPackageName(), 0);
            // versionName may itself be null, and then null replaces the "1.0" default.
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appVersion;
    }
}
