/*
 * Holds the JSON field names, a date pattern and the URL templates used by the API client, plus
 * static helpers that fill those templates. API paths are relative, and each API helper prepends
 * the base API address. The web page constants are already complete addresses.
 */
package com.valmetix.life.gr;

import java.text.SimpleDateFormat;

public class Constants {

    //GR资料登录时候键
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";

    //API Token
    public static final String KEY_API_TOKEN = "api_token";

    //UserID
    public static final String KEY_USER_ID = "user_id";

    //错误关键字
    public static final String KEY_ERROR = "error";
    /**
     * Same text as KEY_ADD_STEPS_MESSAGE; for errors it is read from inside the nested error
     * object, not from the top level.
     */
    public static final String KEY_ERROR_MESSAGE = "message";

    //挑战关键字
    public static final String KEY_CHALLENGE_ID = "id";
    public static final String KEY_CHALLENGE_NAME = "name";
    public static final String KEY_CHALLENGE_DESCRIPTION = "description";
    public static final String KEY_CHALLENGE_IMAGE = "image";
    public static final String KEY_CHALLENGE_GOAL = "goal";
    /**
     * These two keys are also used for the period reply's start and end fields.
     */
    public static final String KEY_CHALLENGE_START_DATE = "start_date";
    public static final String KEY_CHALLENGE_END_DATE = "end_date";

    //运动步交易
    public static final String KEY_CHALLENGE_TRANSACTIONS = "transactions";
    /**
     * Read from each transaction entry, and also used as the map key for the summed total and for
     * the add-steps reply.
     */
    public static final String KEY_STEPS_COUNT = "steps";
    public static final String KEY_STEPS_DATE = "date";


    //最后同步日期
    public static final String KEY_LAST_SYNC_DATE = "last_sync_date";

    //加入步数返回信息
    public static final String KEY_ADD_STEPS_MESSAGE = "message";

    public static final int MAX_REPORTED_STEPS_COUNT = 30;


    //步数日期格式
    public static final SimpleDateFormat FORMAT_STEPS_DATE = new SimpleDateFormat("yyyy-MM-dd");


    //Web links
    public static final String GR_URL = "https://app.giftrunners.eu/api";
    public static final String CHALLENGES_URL = "https://app.giftrunners.eu/en/account/challenges";
    public static final String CHALLENGE_URL = "https://app.giftrunners.eu/en/account/challenges/view/%s";
    public static final String SIGN_UP_URL = "https://app.giftrunners.eu/en/register";
    public static final String GO_TO_PLATFORM_URL = "https://app.giftrunners.eu/account";

    /**
     * Relative paths whose placeholders are filled by the helpers below, which then prepend
     * GR_URL.
     */
    public static final String LOGIN_URL = "/auth/token";
    //active challenge
    public static final String GET_CHALLENGE_URL = "/user/challenges/active?api_token=%s";
    //挑战周期
    public static final String GET_CHALLENGE_PERIOD_URL = "/user/challenges/transaction_period/%s?api_token=%s";
    //步数
    public static final String GET_CHALLENGE_TRANSACTIONS_URL = "/user/challenges/transactions/%s?api_token=%s";

    public static final String  ADD_STEPS_URL = "/smartfit/user/activities/add_steps?api_token=%s";
    public static final String EDIT_STEPS_URL = "/smartfit/user/activities/edit_steps?api_token=%s";

    //finished广播
    public static final String Time_finished = "com.jstyle.ad269.time";

    //Web函数链接
    public static String getLoginUrl() {
        return  GR_URL + LOGIN_URL;
    }

    public static String getActiveChallengeUrl(String token) {
        return GR_URL + String.format(GET_CHALLENGE_URL, token);
    }

    public static String getChallengePeriodUrl(String challengeID, String token) {
        // With challengeID "42" and token "t1", the path becomes
        // /user/challenges/transaction_period/42?api_token=t1, and this is appended to GR_URL.
        return GR_URL + String.format(GET_CHALLENGE_PERIOD_URL, challengeID, token);
    }

    public static String getChallengeTransactionsUrl(String challengeID, String token) {
        return GR_URL + String.format(GET_CHALLENGE_TRANSACTIONS_URL, challengeID, token);
    }

    public static String getChallengeUrl(String id) {
        // No base is prepended here, because CHALLENGE_URL is already a full web address; the id
        // fills its single placeholder.
        return String.format(CHALLENGE_URL, id);
    }

    public static String getAddStepsUrl(String token) {
        return GR_URL + String.format(ADD_STEPS_URL, token);
    }

    /**
     * GRApi.addSteps chooses this helper when its edit flag is true and the add-steps helper
     * otherwise.
     */
    public static String getEditStepsUrl(String token) {
        return GR_URL + String.format(EDIT_STEPS_URL, token);
    }
}
