/*
 * Stand-in for Mob's ShareSDK Twitter platform (not served by any registry reachable here); only its NAME.
 */
package cn.sharesdk.twitter;

public class Twitter {
    public static final String NAME = "Twitter";
}
