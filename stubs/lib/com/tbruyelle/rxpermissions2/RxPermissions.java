/*
 * Stand-in for RxPermissions 2 (com.github.tbruyelle:rxpermissions is not served by any registry
 * reachable here); only the members this app calls.
 *
 * requestEachCombined asks the system: when every permission is already granted it answers at
 * once; otherwise, like the real library, it adds a headless fragment (a platform
 * android.app.Fragment, tag "RxPermissions") to the activity and requests the missing ones through
 * it. The answer arrives as for any fragment: the system's result for the request goes to
 * Activity.dispatchActivityResult("@android:requestPermissions:" + fragment's who, ...), which
 * calls the fragment's onRequestPermissionsResult. Under Robolectric a test answers with
 *   IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
 *   shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, new Intent()
 *       .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
 *       .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults));
 * (or by calling that fragment's onRequestPermissionsResult directly).
 */
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;

    private final Activity activity;
    private final android.support.v4.app.Fragment fragment;

    public RxPermissions(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(android.support.v4.app.Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /** One Permission for all: granted if all are, rationale if any refused one has one. */
    public Observable<Permission> requestEachCombined(final String... permissions) {
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(ObservableEmitter<Permission> emitter) {
                Activity a = activity != null ? activity : fragment.getActivity();
                List<String> missing = new ArrayList<String>();
                for (String p : permissions) {
                    if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
                }
                if (missing.isEmpty()) {
                    emitter.onNext(new Permission(TextUtils.join(", ", permissions), true, false));
                    emitter.onComplete();
                    return;
                }
                FragmentManager fm = a.getFragmentManager();
                RequestFragment rf = (RequestFragment) fm.findFragmentByTag(TAG);
                if (rf == null) {
                    rf = new RequestFragment();
                    fm.beginTransaction().add(rf, TAG).commitNow();
                }
                rf.emitter = emitter;
                rf.names = TextUtils.join(", ", permissions);
                rf.requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_CODE);
            }
        });
    }

    /** Headless fragment that receives the answer to the request. */
    public static class RequestFragment extends android.app.Fragment {
        ObservableEmitter<Permission> emitter;
        String names;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || emitter == null) return;
            boolean granted = permissions.length > 0, rationale = false;
            for (int i = 0; i < permissions.length; i++) {
                if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
                granted = false;
                rationale |= getActivity().shouldShowRequestPermissionRationale(permissions[i]);
            }
            ObservableEmitter<Permission> e = emitter;
            emitter = null;
            e.onNext(new Permission(names, granted, rationale));
            e.onComplete();
        }
    }
}
