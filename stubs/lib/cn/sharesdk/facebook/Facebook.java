/*
 * Stand-in for Mob's ShareSDK Facebook platform (not served by any registry reachable here); only its NAME.
 */
package cn.sharesdk.facebook;

public class Facebook {
    public static final String NAME = "Facebook";
}
