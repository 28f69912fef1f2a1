package com.valmetix.life.gr;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Sends the stored days' steps to GiftRunners (GRService batches them; Volley answers on the main thread). */
public class GRSyncService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (GRService.getInstance() != null) {
            GRService.getInstance().syncSteps();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
