/*
 * Keeps the login token, the active challenge and the progress of step uploads for a remote
 * step-challenge account, as one shared instance. createInstance must run first, because it also
 * sets up GRPrefs and GRApi, which every other method reaches through their getInstance calls.
 * login saves the returned token in GRPrefs, and getToken loads and caches it, so loggedIn gates
 * the challenge and sync calls. syncSteps reads unsynced pedometer rows and posts them in batches
 * while counting the open requests; when that count returns to zero it either records the sync
 * time or shows a toast.
 */
package com.valmetix.life.gr;

import android.content.Context;
import android.widget.Toast;

import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.SaveDataBase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GRService {
    private static GRService instance;

    /**
     * Key templates for the fields of a steps upload; %d takes the entry's position, so entry 0
     * becomes data[0][date] and data[0][steps].
     */
    private static String dateItemFormat = "data[%d][date]";
    private static String stepsItemFormat = "data[%d][steps]";

    private Context context;

    /**
     * A null cache makes getToken read GRPrefs again; the upload and challenge requests read this
     * field directly once loggedIn has filled it.
     */
    private volatile String token;

    private ChallengeModel activeChallenge;

    /**
     * requestCount is the number of uploads still waiting for a reply, and errorCount is the
     * number of failures in the current sync.
     */
    private int requestCount = 0;
    private int errorCount = 0;

    private GRService() {}

    public static void createInstance(Context context) {
        instance = new GRService();
        instance.context = context;

        GRPrefs.createInstance(context);
        GRApi.createInstance(context);
    }

    public static GRService getInstance() {
        return instance;
    }

    public boolean loggedIn() {
        return getToken() != null;
    }

    public String getToken() {
        if (token != null) {
            return token;
        }
        token = GRPrefs.getInstance().getToken();
        return token;
    }

    public ChallengeModel getActiveChallenge() {
        return activeChallenge;
    }

    public boolean isSyncing() {
        return requestCount > 0;
    }

    /**
     * Clears both the stored token and the cache; clearing only the cache would let getToken
     * reload the old token from GRPrefs.
     */
    public void disconnect() {
        GRPrefs.getInstance().removeToken();
        token = null;
    }

    public void login(final String email, final String password, final ResponseListener listener) {
        GRApi.getInstance().login(email, password, new GRApi.APIListener() {
            @Override
            public void onResponse(HashMap<String, String> data) {
                // Only GRPrefs is updated here, not the cached token field.
                String token = data.get("api_token");
                String id = data.get("user_id");
                GRPrefs.getInstance().saveToken(token, id);
                listener.onResponse(true, null);
            }

            @Override
            public void onError(String error) {
                listener.onResponse(false, error);
            }
        });
    }

    public void requestActiveChallenge(final ResponseListener listener) {
        // When logged out the method returns without calling the listener; the loggedIn check also
        // fills the token field read below.
        if (!loggedIn()) {
            return;
        }
        GRApi.getInstance().requestActiveChallenge(token, new GRApi.APIListener() {
            @Override
            public void onResponse(HashMap<String, String> data) {
                String id = data.get("id");
                String name = data.get("name");
                String description = data.get("description");
                String img = data.get("image");
                // Integer.valueOf throws NumberFormatException if goal is missing or not a whole
                // number.
                int goal = Integer.valueOf(data.get("goal"));
                String sDate = data.get("start_date");
                String eDate = data.get("end_date");
                // The challenge is stored before its step total is known; the transactions request
                // then sets stepsComplete, and the listener hears success only after both requests
                // succeed.
                activeChallenge = new ChallengeModel(id, name, description, img, sDate, eDate, goal);
                GRApi.getInstance().requestActiveChallengeTransactions(token, id, new GRApi.APIListener() {
                    @Override
                    public void onResponse(HashMap<String, String> data) {
                        int steps = Integer.valueOf(data.get("steps"));
                        activeChallenge.setStepsComplete(steps);
                        if (listener != null) {
                            listener.onResponse(true, "");
                        }
                    }
                    @Override
                    public void onError(String error) {
                        if (listener != null) {
                            listener.onResponse(false, error);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                if (listener != null) {
                    listener.onResponse(false, error);
                }
            }
        });
    }


    public void syncSteps() {
        if (!loggedIn()) {
            return;
        }
        // Counters restart at zero for each sync; if both lists are empty no request goes out, so
        // checkIfSyncComplete never runs and the last-sync time stays as it was.
        requestCount = 0;
        errorCount = 0;
        ArrayList<Pedometer> newPedometers = SaveDataBase.getNewPedometers(MyApplication.getInstance(), false);
        ArrayList<Pedometer> editPedometers = SaveDataBase.getNewPedometers(MyApplication.getInstance(), true);
        addPedometers(newPedometers, false);
        addPedometers(editPedometers, true);
    }

    private void addPedometers(ArrayList<Pedometer> pedometers, boolean editLastOne) {
        HashMap<String, String> data = new HashMap<>();
        ArrayList<Long> pedometersIds = new ArrayList<>();
        int count = 0;
        for (Pedometer pedometer : pedometers) {
            // Calendar months count from zero, so a stored month of 3 becomes Calendar index 2,
            // which is March.
            data.put(String.format(dateItemFormat, count), GRUtils.dayMonthYearToDateString(pedometer.day, pedometer.month - 1, pedometer.year));
            data.put(String.format(stepsItemFormat, count), String.valueOf(pedometer.steps));
            pedometersIds.add(pedometer.idInDatabase);
            count++;
            // Each pedometer adds two map entries, so with a limit of 100 a batch goes out every
            // 50 pedometers; the id list is replaced, not cleared, because the callback keeps it
            // until the reply arrives.
            if (data.size() == Constants.MAX_REPORTED_STEPS_COUNT) {
                reportStepsArray(data, editLastOne, new UpdateSyncedFlagCallback(context, pedometersIds));
                data = new HashMap<>();
                pedometersIds = new ArrayList<>();
            }
        }
        // Sends the remainder; an empty one is dropped by reportStepsArray.
        reportStepsArray(data, editLastOne, new UpdateSyncedFlagCallback(context, pedometersIds));
    }


    private void reportStepsArray(HashMap<String, String> data, boolean editLastOne, final UpdateSyncedFlagCallback callback) {
        if (data.size() == 0) {
            return;
        }
        requestCount++;
        GRApi.getInstance().addSteps(token, data, editLastOne, new GRApi.APIListener() {
            @Override
            public void onResponse(HashMap<String, String> data) {
                // Rows are marked synced only after the server accepts their batch; a failed batch
                // leaves its rows unmarked.
                if (callback != null) {
                    callback.update();
                }
                requestCount--;
                checkIfSyncComplete();
            }
            @Override
            public void onError(String error) {
                requestCount--;
                errorCount++;
                checkIfSyncComplete();
            }
        });
    }

    /**
     * Acts only once the last outstanding upload has answered; a single failed batch turns the
     * whole sync into the toast path.
     */
    private void checkIfSyncComplete() {
        if (requestCount != 0) {
            return;
        }
        if (errorCount == 0) {
            GRPrefs.getInstance().setLastSync(new Date(System.currentTimeMillis()));
        } else {
            Toast.makeText(context, "Sync to GiftRunners completed with errors", Toast.LENGTH_LONG).show();
        }
    }

    private static class UpdateSyncedFlagCallback {
        ArrayList<Long> pedometerIds;
        Context context;

        public UpdateSyncedFlagCallback (Context context, ArrayList<Long> pedometerIds) {
            this.pedometerIds = pedometerIds;
            this.context = context;
        }

        public void update() {
            if (pedometerIds == null || context == null || pedometerIds.size() == 0) {
                return;
            }
            for (Long pId : pedometerIds) {
                SaveDataBase.setPedometerSynced(context, pId);
            }
        }
    }

    /**
     * error is null on login success and an empty string on challenge success.
     */
    public interface ResponseListener {
        void onResponse(boolean success, String error);
    }
}
