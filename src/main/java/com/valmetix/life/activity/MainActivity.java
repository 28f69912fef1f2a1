/*
 * Hosts five bottom tabs that share one content frame, plus a drawer layout whose slide animation
 * scales and shifts the main content. Tab switching goes through one routine that resets the tab
 * highlights, hides every fragment already made, then adds the chosen fragment the first time or
 * shows the existing one. Each fragment is built lazily and kept for the life of the activity. At
 * start the activity reads a saved device address from shared preferences and connects the
 * wristband if it is not already connected. It disconnects the wristband on destroy. A second back
 * press within two seconds leaves for the home screen and ends the process.
 */
package com.valmetix.life.activity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.fragment.ActivityFragment;
import com.valmetix.life.fragment.AlarmFragment;
import com.valmetix.life.fragment.BaseFragment;
import com.valmetix.life.fragment.GRFragment;
import com.valmetix.life.fragment.GRLoginFragment;
import com.valmetix.life.fragment.HeartRateFragment;
import com.valmetix.life.fragment.SleepFragment;
import com.valmetix.life.gr.GRService;
import com.valmetix.life.tool.WristBandDevice;
import com.nineoldandroids.view.ViewHelper;

public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private ActivityFragment activityFragment;
    private SleepFragment sleepFragment;
    private FragmentManager fm;

    private HeartRateFragment heartRateFragment;
    private GRLoginFragment grLoginFragment;
    private GRFragment grFragment;
    private View activityView, sleepView, grView, heartRateView;
    private AlarmFragment alarmFragment;
    private View alarmView;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always counts as more than 2000 ms ago.
     */
    private long exitTime;
    private SparseArray<BaseFragment> navigateMap;
    private DrawerLayout drawerlayout;
    private SharedPreferences sp;
    /**
     * Preference file name and, below, the key under which the paired wristband's address is
     * stored.
     */
    private String spName = "jstyle_ad269";
    private String deviceMac = "macAddress";

    static {
        try {
            System.loadLibrary("New-J-Style");
        } catch (Exception ignored) {
        }
    }

    private ImageView pone, ptwo, pthree, pfour,pfive;
    private TextView one,two,three,four,five;


    public MainActivity() {
        super();
        navigateMap = new SparseArray<>();
    }

    public static boolean activityOrHeart = true;

    private boolean oneOrThree;

    public boolean isOneOrThree() {
        return oneOrThree;
    }

    public void setOneOrThree(boolean oneOrThree) {
        this.oneOrThree = oneOrThree;
    }
    private static final String TAG = "MainActivity";

    private BluetoothDevice bluetoothDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null); // the tabs' fragments are made anew below, none restored under them
        setContentView(R.layout.new_main_activity);
        // initView must run first because setTabSelection uses the tab views, and fm must be set
        // before the first transaction.
        initView();
        fm = getSupportFragmentManager();
        initEvent();
        setTabSelection(0);
        sp = getSharedPreferences(spName, Context.MODE_PRIVATE);
        String address = sp.getString(deviceMac, "");
        // An empty stored address means no wristband has been paired, so no Bluetooth lookup is
        // made.
        if (!TextUtils.isEmpty(address)) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothDevice = bluetoothManager.getAdapter().getRemoteDevice(address);
            // Connects only when no connection is already open, which avoids a second connect when
            // the activity is recreated.
            if (bluetoothDevice != null && !WristBandDevice.getInstance(this).isConnected())
                WristBandDevice.getInstance(this).connect(bluetoothDevice, false);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

    }

    /**
     * drawer的状态记录
     */
    private void initEvent() {
        // Drives the custom drawer animation; slideOffset runs from 0 when closed to 1 when fully
        // open.
        drawerlayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {

                View mContent = drawerlayout.getChildAt(0);
                View mMenu = view;
                // rightScale shrinks the content from 1.0 when closed to 0.8 when open; at
                // slideOffset 0.5, scale is 0.5 and rightScale is 0.9.
                float scale = 1 - slideOffset;
                float rightScale = 0.8f + scale * 0.2f;

                // The drawer view must carry a tag, which getTag reads here; the one tagged LEFT
                // also grows from 0.7 to 1 and fades in from 0.6 to 1 alpha, so at offset 0.5 it
                // is 0.85 scale and 0.8 alpha.
                if (view.getTag().equals("LEFT")) {
                    float leftScale = 1 - 0.3f * scale;
                    ViewHelper.setScaleX(mMenu, leftScale);
                    ViewHelper.setScaleY(mMenu, leftScale);
                    ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
                    // Pushes the content right by the menu's width times the offset, pivoting at
                    // the left edge's middle so it shrinks toward the menu.
                    ViewHelper.setTranslationX(mContent,
                            mMenu.getMeasuredWidth() * (1 - scale));
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);

                } else {
                    // For the other drawer the content moves left and pivots on its right edge
                    // instead.
                    ViewHelper.setTranslationX(mContent,
                            -mMenu.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(mContent, mContent.getMeasuredWidth());
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, rightScale);
                    ViewHelper.setScaleY(mContent, rightScale);
                }
            }

            @Override
            public void onDrawerOpened(View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
                // The right drawer is locked closed again after every close, so a swipe cannot
                // open it.
                drawerlayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                        Gravity.RIGHT);
            }
        });

    }
    /**
     * 初始化控件
     */
    private void initView() {
        drawerlayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        // Locks the right drawer closed from the start; openDraw only ever opens the left one.
        drawerlayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                Gravity.RIGHT);
        activityView = findViewById(R.id.home_tag_id);
        sleepView = findViewById(R.id.message_tag_id);
        grView = findViewById(R.id.search_tag_id);
        alarmView = findViewById(R.id.myinfo_tag_id);
        heartRateView = findViewById( R.id.five_tag_id );

        pone = (ImageView) findViewById(R.id.bottom_iv_one);
        ptwo = (ImageView) findViewById(R.id.bottom_iv_two);
        pthree = (ImageView) findViewById(R.id.bottom_iv_three);
        pfour = (ImageView) findViewById(R.id.bottom_iv_four);
        pfive = (ImageView) findViewById(R.id.bottom_iv_five);

        // Only four labels are looked up, and clearSelection and tab 4 leave the fifth tab's label
        // and icon alone.
        one = (TextView) findViewById(R.id.bottom_tv_one);
        two = (TextView) findViewById(R.id.bottom_tv_two);
        three = (TextView) findViewById(R.id.bottom_tv_three);
        four = (TextView) findViewById(R.id.bottom_tv_four);

        activityView.setOnClickListener(this);
        sleepView.setOnClickListener(this);
        grView.setOnClickListener(this);
        alarmView.setOnClickListener(this);
        heartRateView.setOnClickListener(this);
    }

    public void openDraw(boolean isopen) {
        // true opens the left drawer; false closes every open drawer.
        if (isopen)
            drawerlayout.openDrawer(Gravity.LEFT);
        else
            drawerlayout.closeDrawers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the wristband link when the activity is destroyed.
        if (WristBandDevice.getInstance(this).isConnected())
            WristBandDevice.getInstance(this).disconnect();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     *select页面
     */
    @Override
    public void onClick(View v) {
        // Maps the five tab views to indices 0 to 4 for setTabSelection.
        switch (v.getId()) {
            case R.id.home_tag_id:
                setTabSelection(0);
                break;
            case R.id.message_tag_id:
                setTabSelection(1);
                break;
            case R.id.search_tag_id:
                setTabSelection(2);
                break;
            case R.id.myinfo_tag_id:
                setTabSelection(3);
                break;
            case R.id.five_tag_id:
                setTabSelection(4);
                break;
            default:
                break;
        }

    }
    public void refreshTab( int index ){
            // Lets other classes switch tabs with the same index scheme as onClick.
            setTabSelection( index );
    }

    /**
     * 初始化 主页和监测界面
     */
    private void setTabSelection(int index) {
        // The order is needed: highlights are reset, all fragments hidden, then one is added or
        // shown, so only the chosen tab stays visible and lit.
        clearSelection();
        FragmentTransaction transaction = fm.beginTransaction();
        hideFragments(transaction);

        switch (index) {
            case 0:
                one.setTextColor( Color.parseColor("#ff2e77a4") );
                pone.setImageResource( R.drawable.index_locked );
                // The first visit adds the fragment to the frame; later visits only show the kept
                // instance, so its state is not rebuilt.
                if (activityFragment == null) {
                    activityFragment = new ActivityFragment();
                    transaction.add(R.id.contentframe, activityFragment);
                } else {
                    transaction.show(activityFragment);
                }
                break;
            case 1:
                two.setTextColor( Color.parseColor("#ff2e77a4") );
                ptwo.setImageResource( R.drawable.sleep_locked );
                if (sleepFragment == null) {
                    sleepFragment = new SleepFragment();
                    transaction.add(R.id.contentframe, sleepFragment);
                } else {
                    transaction.show(sleepFragment);
                }
                break;
            case 2:
                three.setTextColor( Color.parseColor("#ff2e77a4") );
                pthree.setImageResource( R.drawable.gr_locked );
                String token = GRService.getInstance().getToken();
                // A null token from GRService selects the login fragment instead of GRFragment;
                // both may exist at once, and hideFragments hides both, so once a token exists the
                // next selection shows GRFragment.
                boolean logined = token != null;
                if (logined) {
                    if (grFragment == null) {
                        grFragment = new GRFragment();
                        transaction.add(R.id.contentframe, grFragment);
                    } else {
                        transaction.show(grFragment);
                    }
                } else {
                    if (grLoginFragment == null) {
                        grLoginFragment = new GRLoginFragment();
                        transaction.add(R.id.contentframe, grLoginFragment);
                    } else {
                        transaction.show(grLoginFragment);
                    }
                }
                break;
            case 3:
                four.setTextColor( Color.parseColor("#ff2e77a4") );
                pfour.setImageResource( R.drawable.alarm_locked );
                if (alarmFragment == null) {
                    alarmFragment = new AlarmFragment();
                    transaction.add(R.id.contentframe, alarmFragment);
                } else {
                    transaction.show(alarmFragment);
                }
                break;
            case 4:
                // Tab 4 only swaps the fragment, with no label color or icon change.
                if (heartRateFragment == null) {
                    heartRateFragment = new HeartRateFragment();
                    transaction.add(R.id.contentframe, heartRateFragment);
                } else {
                    transaction.show(heartRateFragment);
                }
                break;
            default:
                break;
        }

        // One commit applies every hide, add and show at once.
        transaction.commit();
    }

    private void clearSelection() {
        // Sets all four labels to white and their icons to the unlocked drawables, undoing any
        // earlier highlight.
        one.setTextColor( Color.parseColor("#ffffffff") );
        two.setTextColor( Color.parseColor("#ffffffff") );
        three.setTextColor( Color.parseColor("#ffffffff") );
        four.setTextColor( Color.parseColor("#ffffffff") );
        pone.setImageResource( R.drawable.index_unlocked );
        ptwo.setImageResource( R.drawable.sleep_unlocked );
        pthree.setImageResource( R.drawable.gr_unlocked );
        pfour.setImageResource( R.drawable.alarm_unlocked );
    }

    //隐藏所有fragment
    private void hideFragments(FragmentTransaction transaction) {
        // Hides every fragment made so far; a null field means that tab was never opened and has
        // nothing to hide.
        if (activityFragment != null) {
            transaction.hide(activityFragment);
        }
        if (sleepFragment != null) {
            transaction.hide(sleepFragment);
        }
        if(heartRateFragment != null){
            transaction.hide(heartRateFragment);
        }
        if (alarmFragment != null) {
            transaction.hide(alarmFragment);
        }
        if (grLoginFragment != null) {
            transaction.hide(grLoginFragment);
        }
        if (grFragment != null) {
            transaction.hide(grFragment);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only a back key-down is caught; other keys go straight to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK) {
            // With the last toast at t and a press at t+1500, the difference is under 2000, so the
            // app exits; a press at t+2500 shows the toast again and resets the timer.
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this, getResources().getString(R.string.finish_system), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
                // Returning true consumes that first press, so the activity is not finished by it.
                return true;
            } else {
                exitProgrames();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     *  退出Activity
     */
    private void exitProgrames() {
        // Opens the home screen, then ends this app's process.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());     //获取PID
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
