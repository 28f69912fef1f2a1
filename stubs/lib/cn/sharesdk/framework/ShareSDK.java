/*
 * Stand-in for Mob's ShareSDK (not served by any registry reachable here); only the members this
 * app calls. No social service is reached: see Platform.share.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

public class ShareSDK {

    /**
     * Only logs; real ShareSDK initializes here.
     */
    public static void initSDK(Context context) {
        Log.i("ShareSDK", "initSDK (stand-in, no network)");
    }

    /** The platform of that name (Facebook.NAME, Twitter.NAME, Email.NAME), else null. */
    public static Platform getPlatform(String name) {
        if ("Facebook".equals(name) || "Twitter".equals(name) || "Email".equals(name))
            return new Platform(name);
        return null;
    }
}
