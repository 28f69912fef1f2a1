/*
 * Application subclass that starts process-wide services and holds static views, flags and
 * counters that the app's screens share. onCreate records the running instance, restores the saved
 * device address, creates the handler, and starts GRService and crash reporting. Screens put their
 * progress layouts and buttons into the static fields, and the Show and Close helpers then toggle
 * those overlays and the buttons' clickability from anywhere.
 */
package com.valmetix.life.myapplication;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.StrictMode;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.gr.GRService;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.MyHandler;
import com.valmetix.life.tool.SaveDataBase;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Ecplain：APP运行整个生命周期的Application类
 * */
public class MyApplication extends Application {

	private static MyApplication instance;

	/**
	 * Other classes, such as GRService during syncSteps, receive here the instance assigned in
	 * onCreate.
	 */
	public static MyApplication getInstance(){
		if (instance == null)
			instance = new MyApplication();
		return instance;
	}

	public static RelativeLayout selectProgressLayout;//Load prompt

	/**
	 * These view references are static and shared by every screen; they stay null until a screen
	 * assigns them, which the progress helpers check.
	 */
	public static ImageView guideBackBtn;
	public static Button guideHeartBtn;
	public static Button guideNormalBtn;
	public static ImageView bt4;
	public static Button activityStartBtn;
	public static Button activityReduceBtn;
	public static Button activityAddBtn;

	public static Button addBtn;

	/**
	 * Does nothing unless the layout and both guide buttons are set; the guide buttons are
	 * disabled so they cannot be tapped while loading.
	 */
	public static void ShowLoadingProgress(){
		if(selectProgressLayout == null || guideHeartBtn == null || guideNormalBtn == null)
			return;
		selectProgressLayout.setVisibility(View.VISIBLE);
		guideHeartBtn.setClickable(false);
		guideNormalBtn.setClickable(false);
	}

	public static void CloseLoadingProgress(){
		if(selectProgressLayout == null || guideHeartBtn == null || guideNormalBtn == null)
			return;
		// INVISIBLE keeps the overlay's space in the layout, whereas CloseProgress uses GONE.
		selectProgressLayout.setVisibility(View.INVISIBLE);
		guideHeartBtn.setClickable(true);
		guideNormalBtn.setClickable(true);
	}

	public static RelativeLayout activityProgressLayout;
	/**
	 * Reverses ShowProgress; needs the activity layout and all three activity buttons set,
	 * otherwise nothing changes.
	 */
	public static void CloseProgress(){
		if(activityProgressLayout == null || activityStartBtn == null || activityReduceBtn == null || activityAddBtn == null)
			return;
		activityProgressLayout.setVisibility(View.GONE);
		activityStartBtn.setClickable(true);
		activityReduceBtn.setClickable(true);
		activityAddBtn.setClickable(true);
	}

	public static void ShowProgress(){
		if(activityProgressLayout == null || activityStartBtn == null || activityReduceBtn == null || activityAddBtn == null)
			return;
		activityProgressLayout.setVisibility(View.VISIBLE);

		activityStartBtn.setClickable(false);
		activityReduceBtn.setClickable(false);
		activityAddBtn.setClickable(false);
	}



	public static BluetoothDevice mDevice = null;

	/**
	 * Unlike the static state around it, this is an instance field, created fresh in onCreate.
	 */
	public Pedometer mPedoMeter;


	public static boolean flag = false;



	public static LinearLayout dataLayout;


	public static boolean isYearBtn = false;//移月

	public static boolean isYearBtn_add = false;//加月

	/**
	 *Click activity / health button
	 */
	public static boolean isActivityOrHeart = false;



	/**
	 * Get the value selected
	 */
	public static String dateStr = "";

	public static int saveDataTimes ;


	public static int heartRateNumber ;



	public static boolean isEuAsia = false;
	public MyHandler mHandler;



	public static boolean isBluetoothConnection=false;


	//用来判断是否需要同步数据
	public static boolean isSync = false;
	//Step time collection
	public static int sportStep = 0;
	//Collect calories during movement
	public static int sportCalories= 0;
	//Collection distance during movement
	public static int sportDistance = 0;


	/**
	 * Judged to move
	 */
	public static boolean isMove = true;

	public static boolean stepGoal = false;
	public static boolean caloriesGoal = false;
	public static boolean distanceGoal = false;



	public static boolean USA = true;
	public static float goalData = 0;



	public static String  deviceAddress;
	/**
	 *SharePre collection
	 */
	public static int sharedStep = 0;
	public static float sharedCalories = 0;
	public static float sharedDistance = 0;
	public static int sharedGoal = 0;
	public static String sharedTime = "0";


	//How 一天to store pastHeart
	public static List<String> heartPastHeart = new ArrayList<String>();
	//How  一天to store heartRate
	public static List<Integer> heartNumber = new ArrayList<Integer>();

	public static boolean  isActivityTab =false;

	public static String  textUsa = "";

	public static boolean syncBoolean = false;

	public static boolean setNameBoolean = false;


	public MyHandler getmHandler() {
		return mHandler;
	}


	//开启蓝牙
	public static boolean openBluetooth(){
		// Returns false when the device has no Bluetooth adapter, otherwise the result of
		// enable(), which starts turning the adapter on without waiting for it.
		boolean boo = false;
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mAdapter != null) {
			boo = mAdapter.enable();
		}

		return boo;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
		// Assigned early so that later getInstance calls return this running application.
		instance = this;
		mPedoMeter = new Pedometer();
		// Restores the address saved under the key deviceAddrass, or an empty string when none was
		// saved.
		deviceAddress = SaveDataBase.getSaveDate(this,"deviceAddrass","");
		mHandler = new MyHandler(this);
		// Passes the application context, so the long-lived GRService singleton does not keep a
		// shorter-lived context.
		GRService.createInstance(getApplicationContext());

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		LogUtils.e("deviceAddrass ======="+deviceAddress);


	}


	public  int getScreenWidth(){
		// Width in pixels of the default display, read through WindowManager.
		WindowManager wm = (WindowManager) getBaseContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display =  wm.getDefaultDisplay();
		return display.getWidth();
	};


	public static List<String> list = new ArrayList<>();

	// The comparator treats all entries as equal, so the order is left unchanged
	public static void ListViewSort(ArrayList<String> list){
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return 0;
			}
		});
	}


}
