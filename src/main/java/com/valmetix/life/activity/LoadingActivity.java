/*
 * Splash screen that plays a scale-in animation on the logo and, after three seconds, opens
 * MainActivity when GuideActivity has saved a device MAC address, or GuideActivity otherwise. A
 * second path in init reads saved credentials from private.txt and, if present, posts them with
 * Volley to a login service, going to GuideActivity on success. Without the file, that path moves
 * to LogInActivity after the same delay.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.tool.FileService;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.widget.ActionDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class LoadingActivity extends Activity {

    /**
     * Delay before leaving the splash screen, in milliseconds; the fallback in init uses it too.
     */
    public static final long SKIPTIME = 3 * 1000;
    private ImageView image;
    private SharedPreferences sp;
    private String spName = "jstyle_ad269";
    private String deviceMac = "macAddress";
    private ActionDialog dialog;
    private FileService fileService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_page);
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        image = (ImageView) findViewById(R.id.loading_image);

        AnimationSet animationSet = new AnimationSet(true);
        // Scales both axes from 0 to 1 around the image centre; with fill-after the image stays at
        // full size once the 500 ms run ends.
        ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

        scaleAnim.setDuration(500);
        animationSet.addAnimation(scaleAnim);
        animationSet.setFillAfter(true);
        image.startAnimation(animationSet);

        sp = getSharedPreferences(spName, Activity.MODE_PRIVATE);
        // Read once before the delay; an empty value, the default when nothing was saved, leads to
        // GuideActivity.
        final String address = sp.getString(deviceMac, "");

        new Handler().postDelayed(new Runnable() {
            public void run() {
                Intent intent = null;


                if (!TextUtils.isEmpty(address)) {
                    intent = new Intent(LoadingActivity.this, MainActivity.class);
                } else {
                    intent = new Intent(LoadingActivity.this, GuideActivity.class);
                }

                // 延时结束后跳转到另一个页面
                startActivity(intent);
                finish();
                // Called right after startActivity so these animations replace the default
                // transition.
                overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_close_in_anim);
            }
        }, SKIPTIME);
    }

    private void init() {
        dialog = new ActionDialog(this).builder();
        fileService = new FileService(this);
        // A null map means no stored credentials, which sends the user to the login screen after
        // the usual delay.
        Map<String, String> map = fileService.readFile("private.txt");
        if (map != null) {
            final String name = map.get("name");
            final String pass = map.get("pass");
            LogUtils.i("APP", "name===" + name);
            dialog.show();
            RequestQueue queue = Volley.newRequestQueue(LoadingActivity.this);
            StringRequest request = new StringRequest(StringRequest.Method.POST, "https://login-service.example/api/user/login", new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    dialog.dismiss();
                    Toast.makeText(LoadingActivity.this, "login successfuly", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(LoadingActivity.this, GuideActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_close_in_anim);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // On failure only the dialog closes and a toast shows; the user stays on this
                    // screen with no retry.
                    dialog.dismiss();
                    Toast.makeText(LoadingActivity.this, "login failed", Toast.LENGTH_SHORT).show();
                }

            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // For a POST, Volley sends these as form-encoded fields in the request body.
                    Map<String, String> map = new HashMap<>();
                    map.put("email", name);
                    map.put("password", pass);
                    return map;
                }
            };
            queue.add(request);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoadingActivity.this, LogInActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.activity_open_in_anim, R.anim.activity_close_in_anim);
                }
            }, SKIPTIME);
        }
    }
}
