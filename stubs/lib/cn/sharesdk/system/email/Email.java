/*
 * Stand-in for Mob's ShareSDK Email platform (not served by any registry reachable here); only its NAME.
 */
package cn.sharesdk.system.email;

public class Email {
    public static final String NAME = "Email";
}
