/*
 * Stand-in for Mob's ShareSDK Platform (not served by any registry reachable here); only the
 * members this app calls. A plain stand-in for the social services: share() reaches no network,
 * it checks the parameters, logs what it would post and reports to the listener with action ACTION_SHARE (9).
 */
package cn.sharesdk.framework;

import java.io.File;
import java.util.HashMap;

public class Platform {
    private static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** Completes with the parameters, or fails when there is nothing to share or the image is missing. */
    public void share(ShareParams params) {
        if (listener == null) return;
        HashMap<String, Object> map = new HashMap<String, Object>(params.map);
        String text = (String) map.get("text"), title = (String) map.get("title");
        String image = (String) map.get("imagePath");
        if ((text == null || text.length() == 0) && (title == null || title.length() == 0))
            listener.onError(this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
        else if (image != null && !new File(image).isFile())
            listener.onError(this, ACTION_SHARE, new IllegalArgumentException("no image file " + image));
        else {
            android.util.Log.i("ShareSDK", name + " shares: " + text); // what the service would post
            listener.onComplete(this, ACTION_SHARE, map);
        }
    }

    public static class ShareParams {
        final HashMap<String, Object> map = new HashMap<String, Object>();

        public void setText(String text) {
            map.put("text", text);
        }

        public void setTitle(String title) {
            map.put("title", title);
        }

        public void setImagePath(String imagePath) {
            map.put("imagePath", imagePath);
        }
    }
}
