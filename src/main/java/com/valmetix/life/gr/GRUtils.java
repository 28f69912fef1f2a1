/*
 * Static helpers for the step-challenge screens: date formatting for uploads and display, a
 * progress percentage, and intents that open account and challenge pages in a browser.
 */
package com.valmetix.life.gr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GRUtils {

    /**
     * Starts from the current moment and overwrites day, zero-based month and year, so the time of
     * day stays; the lenient Calendar rolls overflow forward, so day 31 with month 1 in a non-leap
     * year gives the third of March.
     */
    public static String dayMonthYearToDateString(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        return Constants.FORMAT_STEPS_DATE.format(calendar.getTime());
    }

    public static String reformatDate(String dateString) {
        // Rewrites yyyy-MM-dd as dd/MM/yyyy; a string that does not parse prints a stack trace and
        // yields null.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        String date = null;
        try {
            Date tempDate = inputFormat.parse(dateString);
            SimpleDateFormat outputFormat= new SimpleDateFormat("dd/MM/yyyy");
            date = outputFormat.format(tempDate);
        } catch (ParseException exception) {
            exception.printStackTrace();
        }
        return date;
    }

    public static String getPercentComplete(int totalCount, int currentCount) {
        // Counts are widened before dividing, so 250 of 1000 gives "25.00"; a total of zero yields
        // Infinity or NaN text, and the default locale picks the decimal separator.
        double percent = (double) currentCount / totalCount * 100.0;
        return String.format("%.2f", percent);
    }


    /**
     * startActivity throws ActivityNotFoundException if no app handles ACTION_VIEW.
     */
    public static void redirectToSignUp(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.giftrunners.eu/en/register"));
        activity.startActivity(browserIntent);
    }

    public static void goToPlatform(Activity activity) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.giftrunners.eu/account"));
        activity.startActivity(browserIntent);
    }

    public static void openChallenge(Activity activity, String id) {
        // A null id opens the general challenge list; otherwise the address comes from
        // Constants.getChallengeUrl.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(id == null ? "https://app.giftrunners.eu/en/account/challenges" : Constants.getChallengeUrl(id)));
        activity.startActivity(browserIntent);
    }
}
