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

	public static MyApplication getInstance(){
		if (instance == null)
			instance = new MyApplication();
		return instance;
	}

	public static RelativeLayout selcetProgressLayout;//Load prompt

	public static ImageView bt1;
	public static Button bt2;
	public static Button bt3;
	public static ImageView bt4;
	public static Button bt5;
	public static Button bt6;
	public static Button bt7;

	public static Button addBtn;

	public static void ShowLoadingProgress(){
		if(selcetProgressLayout == null || bt2 == null || bt3 == null)
			return;
		selcetProgressLayout.setVisibility(View.VISIBLE);
		bt2.setClickable(false);
		bt3.setClickable(false);
	}

	public static void CloseLoadingProgress(){
		if(selcetProgressLayout == null || bt2 == null || bt3 == null)
			return;
		selcetProgressLayout.setVisibility(View.INVISIBLE);
		bt2.setClickable(true);
		bt3.setClickable(true);
	}

	public static RelativeLayout activityProgressLayout;
	public static void CloseProgress(){
		if(activityProgressLayout == null || bt5 == null || bt6 == null || bt7 == null)
			return;
		activityProgressLayout.setVisibility(View.GONE);
		bt5.setClickable(true);
		bt6.setClickable(true);
		bt7.setClickable(true);
	}

	public static void ShowProgress(){
		if(activityProgressLayout == null || bt5 == null || bt6 == null || bt7 == null)
			return;
		activityProgressLayout.setVisibility(View.VISIBLE);

		bt5.setClickable(false);
		bt6.setClickable(false);
		bt7.setClickable(false);
	}



	public static BluetoothDevice mDevice = null;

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



	public static boolean istestType = false;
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



	public static String  deviceAddrass;
	/**
	 *SharePre collection
	 */
	public static int sharedStep = 0;
	public static float sharedCalalor = 0;
	public static float sharedDistance = 0;
	public static int sharedGoal = 0;
	public static String sharedTime = "0";


	//How 一天to store pastHeart
	public static List<String> heartPastHeart = new ArrayList<String>();
	//How  一天to store heartRate
	public static List<Integer> heartNumber = new ArrayList<Integer>();

	public static boolean  oneOrTwo =false;

	public static String  textUsa = "";

	public static boolean syncBoolean = false;

	public static boolean setNameBoolean = false;


	public MyHandler getmHandler() {
		return mHandler;
	}


	//开启蓝牙
	public static boolean openBluetooth(){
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
		instance = this;
		mPedoMeter = new Pedometer();
		deviceAddrass = SaveDataBase.getSaveDate(this,"deviceAddrass","");
		mHandler = new MyHandler(this);
		GRService.createInstance(getApplicationContext());

		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

		LogUtils.e("deviceAddrass ======="+deviceAddrass);


	}


	public  int getScreenWidth(){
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
