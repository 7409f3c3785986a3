package com.pelsalio.sony_remote.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the "remotesAppSettings" preferences, and small helpers the screens share.
 */
public class Utils {
    public static final String ENABLE_VIBRATE = "ENABLE_VIBRATE";
    public static final String ADS_FREE_DEVICE = "ADS_FREE_DEVICE";
    public static final String LAST_WATCHED_REWARD_TIMESTAMP = "LAST_WATCHED_REWARD_TIMESTAMP";
    /** A watched reward video frees the app of ads for a day. */
    public static final long REWARD_ADS_FREE_MILLIS = 24L * 60 * 60 * 1000;
    private static final long VIBRATE_MILLIS = 50;

    public static boolean getAdsFreeDevice(SharedPreferences sharedpref) {
        return sharedpref.getBoolean(ADS_FREE_DEVICE, false);
    }

    public static void updateAdsFreeDevice(SharedPreferences sharedpref) {
        sharedpref.edit().putBoolean(ADS_FREE_DEVICE, true).apply();
    }

    public static boolean isAdsFreeFromRewardVideo(SharedPreferences sharedpref) {
        long watched = sharedpref.getLong(LAST_WATCHED_REWARD_TIMESTAMP, 0);
        long now = System.currentTimeMillis();
        return watched > 0 && now >= watched && now - watched < REWARD_ADS_FREE_MILLIS;
    }

    public static void updateLastWatchedRewardTimestamp(SharedPreferences sharedpref) {
        sharedpref.edit().putLong(LAST_WATCHED_REWARD_TIMESTAMP, System.currentTimeMillis()).apply();
    }

    public static boolean isEnableVibrate(SharedPreferences sharedpref) {
        return sharedpref.getBoolean(ENABLE_VIBRATE, false);
    }

    /**
     * A short vibration, only when the vibrate switch is on.
     */
    public static void vibrate(Vibrator vibrator, SharedPreferences sharedpref) {
        if (vibrator != null && isEnableVibrate(sharedpref)) vibrator.vibrate(VIBRATE_MILLIS);
    }

    /**
     * Paths, relative to the assets, of the files in an assets folder; empty if it can't be read.
     */
    public static List<String> listAssetFilesInFolder(Context context, String folder) {
        List<String> files = new ArrayList<>();
        try {
            String[] names = context.getAssets().list(folder);
            if (names != null) {
                for (String name : names) files.add(folder + "/" + name);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return files;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Skips the element the parser stands on, with all it holds, ending on its end tag.
     */
    public static void skipXmlTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
