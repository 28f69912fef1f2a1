/*
 * Wraps the REST calls in a process-wide singleton that owns one Volley request queue.
 * createInstance must run first: it builds the queue and sets up the preferences store, and
 * getInstance returns null until it has run. Most calls go through APIRequest, which sends a JSON
 * request, checks the reply for an error object and passes the result of a call-specific parse
 * callback, a flat map of strings, to the listener. addSteps instead posts form parameters with a
 * string request and parses the reply itself. Results and failures reach the caller only through
 * APIListener, and each listener call is skipped when the listener is null.
 */
package com.valmetix.life.gr;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GRApi {

    //GR api实例
    private static GRApi instance;

    private RequestQueue queue; // one queue, and its threads, for every call

    private GRApi() {
    }

//创建获取GR Api 函数应用上下文
    public static void createInstance(Context context) {
        // Each call builds a fresh instance and queue, replacing any earlier one.
        instance = new GRApi();
        instance.queue = Volley.newRequestQueue(context);
        GRPrefs.createInstance(context);
    }

    public static GRApi getInstance() {
        return instance;
    }

//接口监听
    public interface APIListener {
        /**
         * The map is keyed by the Constants names and holds only strings; it is null when a
         * request was sent without a parse callback.
         */
        void onResponse(HashMap<String, String>response);
        void onError(String error);
    }

    /**
     * Turns a successful reply into the listener's map; a JSONException thrown here is caught in
     * APIRequest and reported through onError.
     */
    private interface ParseJSONCallback {
        HashMap<String, String> parseJSON(JSONObject jsonObj)
            throws JSONException;
    }

//    登录用户GR api
    public void login(String email, String password, final APIListener listener) {
        // The credentials go in the JSON request body, not the URL, because the POST body is a
        // JSON object built from this map.
        Map<String, String> params = new HashMap<>();
        params.put(Constants.KEY_EMAIL, email);
        params.put(Constants.KEY_PASSWORD, password);
        JSONObject jsonObj = new JSONObject(params);
        APIRequest(Request.Method.POST, jsonObj, Constants.getLoginUrl(),
                new ParseJSONCallback() {
                    @Override
                    public HashMap<String, String> parseJSON(JSONObject jsonObj)
                            throws JSONException {
                        // Both the token and the user id are required; getString throws if either
                        // is missing, and APIRequest turns that into onError.
                        HashMap<String, String> map = new HashMap<>();
                        //jason处理为map
                        map.put(Constants.KEY_API_TOKEN,
                                jsonObj.getString(Constants.KEY_API_TOKEN));
                        map.put(Constants.KEY_USER_ID,
                                jsonObj.getString(Constants.KEY_USER_ID));
                        return map;
                    }
                }, listener);
    }
//申请活跃活动
    public void requestActiveChallenge(String token,
                                       final APIListener listener) {
        // 获取当前活跃挑战信息
        APIRequest(Request.Method.GET, null, Constants.getActiveChallengeUrl(token),
                new ParseJSONCallback() {
                    @Override
                    public HashMap<String, String> parseJSON(JSONObject jsonObj)
                            throws JSONException {
                        HashMap<String, String> map = new HashMap<>();
                        // The goal is stored as a string like every other field, so callers must
                        // parse it. A missing key throws, so the listener gets onError and never a
                        // partial map.
                        map.put(Constants.KEY_CHALLENGE_ID,
                                jsonObj.getString(Constants.KEY_CHALLENGE_ID));
                        map.put(Constants.KEY_CHALLENGE_NAME,
                                jsonObj.getString(Constants.KEY_CHALLENGE_NAME));
                        map.put(Constants.KEY_CHALLENGE_DESCRIPTION,
                                jsonObj.getString(Constants.KEY_CHALLENGE_DESCRIPTION));
                        map.put(Constants.KEY_CHALLENGE_IMAGE,
                                jsonObj.getString(Constants.KEY_CHALLENGE_IMAGE));
                        map.put(Constants.KEY_CHALLENGE_GOAL,
                                jsonObj.getString(Constants.KEY_CHALLENGE_GOAL));
                        map.put(Constants.KEY_CHALLENGE_START_DATE,
                                jsonObj.getString(Constants.KEY_CHALLENGE_START_DATE));
                        map.put(Constants.KEY_CHALLENGE_END_DATE,
                                jsonObj.getString(Constants.KEY_CHALLENGE_END_DATE));
                        return map;
                    }
                }, listener);
    }

    //请求挑战周期
    public void requestActiveChallengePeriod(String token, String challengeID,
                                             final APIListener listener) {
        APIRequest(Request.Method.GET, null, Constants.getChallengePeriodUrl(challengeID, token),
                new ParseJSONCallback() {
                    @Override
                    public HashMap<String, String> parseJSON(JSONObject jsonObj)
                            throws JSONException {
                        HashMap<String, String> map = new HashMap<>();
                        // The period reply reuses the challenge's date keys, so this map has the
                        // same keys as the challenge's own start and end dates.
                        map.put(Constants.KEY_CHALLENGE_START_DATE,
                                jsonObj.getString(Constants.KEY_CHALLENGE_START_DATE));
                        map.put(Constants.KEY_CHALLENGE_END_DATE,
                                jsonObj.getString(Constants.KEY_CHALLENGE_END_DATE));
                        return map;
                    }
                }, listener);
    }

    //申请步数
    public void requestActiveChallengeTransactions(String token, String challengeID,
                                                   final APIListener listener) {
        APIRequest(Request.Method.GET, null, Constants.getChallengeTransactionsUrl(challengeID, token),
                new ParseJSONCallback() {
                    @Override
                    public HashMap<String, String> parseJSON(JSONObject jsonObj)
                            throws JSONException {
                        HashMap<String, String> map = new HashMap<>();
                        // Sums the steps of every transaction. For example, entries with 1200 and
                        // 800 steps give "2000", and an empty array gives "0". A missing array or
                        // a missing steps field throws.
                        int sumSteps = 0;
                        JSONArray transactionsArray =
                                jsonObj.getJSONArray(Constants.KEY_CHALLENGE_TRANSACTIONS);
                        for (int x = 0; x < transactionsArray.length(); x++) {
                            JSONObject transaction = transactionsArray.getJSONObject(x);
                            sumSteps += transaction.getInt(Constants.KEY_STEPS_COUNT);
                        }
                        map.put(Constants.KEY_STEPS_COUNT, String.valueOf(sumSteps));
                        return map;
                    }
                }, listener);
    }

    //提交步数
    public void addSteps(String token, final HashMap<String, String> stepsData,
                         final boolean edit, final APIListener listener){
        // The edit flag selects the edit endpoint or the add endpoint. Both carry the token in the
        // query string, and stepsData is sent as form parameters through getParams.
        StringRequest sr = new StringRequest(Request.Method.POST,
            edit ? Constants.getEditStepsUrl(token) : Constants.getAddStepsUrl(token),
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // The reply arrives as raw text and is parsed here; a body that is not a
                        // JSON object throws JSONException and ends in onError.
                        JSONObject jsonObj = new JSONObject(response);
                        // An error object in the reply is reported by checkForError and skips the
                        // success path.
                        if (!checkForError(jsonObj, listener)) {
                            HashMap<String, String> map = new HashMap<>();
                            // The reply's step count and message are passed on as strings;
                            // getString throws if either one is missing.
                            map.put(Constants.KEY_STEPS_COUNT,
                                    jsonObj.getString(Constants.KEY_STEPS_COUNT));
                            map.put(Constants.KEY_ADD_STEPS_MESSAGE,
                                    jsonObj.getString(Constants.KEY_ADD_STEPS_MESSAGE));
                            if (listener != null)
                                listener.onResponse(map);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (listener != null)
                            listener.onError(e.getMessage());
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures, timeouts and HTTP error statuses land here; getMessage can
                    // return null, so onError may receive null.
                    if (listener != null)
                        listener.onError(error.getMessage());
                }
            }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The caller's map itself becomes the POST form parameters.
                return stepsData;
            }
        };
        queue.add(sr);
    }

    //检查错误应答，如果检测到错误处理之
    private boolean checkForError(JSONObject jsonObj, APIListener listener)
            throws JSONException {
        // Only the presence of the error key counts. Its message is read from a nested object, so
        // an error value that is not an object throws JSONException to the caller's catch.
        boolean result = false;
        if (jsonObj.has(Constants.KEY_ERROR)) {
            if (listener != null)
                listener.onError(jsonObj.getJSONObject(Constants.KEY_ERROR)
                        .getString(Constants.KEY_ERROR_MESSAGE));
            result = true;
        }
        return result;
    }

    /**
     * Shared path for the JSON calls, with jsonObj as the request body; every GET here passes
     * null.
     */
    public void APIRequest(int method, JSONObject jsonObj, String url,
                           final ParseJSONCallback parseCallback,
                           final APIListener listener) {
        JsonObjectRequest sr = new JsonObjectRequest(method, url, jsonObj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Volley calls this only after parsing the body as a JSON object; a
                            // body that is not an object goes to the error listener instead.
                            if (!checkForError(response, listener)) {
                                HashMap<String, String> responseData = null;
                                if (parseCallback != null)
                                    responseData = parseCallback.parseJSON(response);
                                if (listener != null)
                                    listener.onResponse(responseData);
                            }
                        }catch(Throwable th){
                            // Because Throwable is caught, an exception thrown by the listener's
                            // own onResponse also ends up here and is reported through onError.
                            th.printStackTrace();
                            if (listener != null)
                                listener.onError(th.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null)
                            listener.onError(error.getMessage());
                    }
                });
        queue.add(sr);
    }
}
