/*
 * Stand-in for the Android Support Library's AppCompatActivity (appcompat-v7 is not served by any
 * registry reachable here); the app uses it only as a FragmentActivity (support-v4 r7).
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
