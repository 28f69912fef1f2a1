/*
 * Lets the user pick a time of day on two wrapping wheels and switch seven day flags on or off,
 * keeping them in the "clock_set" SharedPreferences. init wires the views and seeds the wheels
 * from the current clock time, then getValue loads the stored flags and time string, and getView
 * draws the arrow marker beside each set day. Tapping a day flips its flag and its marker
 * together. Save writes the wheel positions as "HH:mm" along with the flags. Back returns the
 * flags, the stored time string and an afternoon flag to the caller.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valmetix.life.R;
import com.valmetix.life.adapter.HourAdapter;
import com.valmetix.life.adapter.MinuteAdapter;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.wheel.OnWheelScrollListener;
import com.valmetix.life.wheel.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EditClockActivity extends Activity implements OnClickListener {

	private WheelView startHourView;
	private WheelView startMinuteView;
	private HourAdapter hourAdapter;
	private MinuteAdapter minuteAdapter;
	/**
	 * Fixed-size list views over the resource arrays; indexOf on them maps a formatted clock value
	 * to a wheel position.
	 */
	private List<String> startHourList;
	private List<String> startMinuteList;
	private Resources res;
	private Date date;
	private String[] hours;
	private String[] minutes;
	private Button saveBtn;
	private TimePicker timePicker;
	private ImageView editBack;
	private TextView text1, text2, text3, text4, text5, text6, text7;
	private Drawable drawable;
	private String time;

	/**
	 * Each flag mirrors whether its text view shows the arrow drawable; it is stored under "one"
	 * to "seven" and returned under "a" to "g".
	 */
	private boolean dayOne;
	private boolean dayTwo;
	private boolean dayThree;
	private boolean dayFour;
	private boolean dayFive;
	private boolean daySix;
	private boolean daySeven;
	/**
	 * Computed only when the back button is pressed.
	 */
	private boolean afternoon;
	
	/**
	 * "HH" gives a two-digit 24-hour value and "mm" two-digit minutes, e.g. 9:05 gives "09" and
	 * "05", which are then looked up in the arrays.
	 */
	private SimpleDateFormat HourFormat = new SimpleDateFormat("HH");
	private SimpleDateFormat MinuteFormat = new SimpleDateFormat("mm");
	private String startHour="",startMinute="";
	/**
	 * Updated by the scroll listeners; save and the back handler read getCurrentItem directly
	 * instead.
	 */
	private int startHourIndex;
	private int startMinuteIndex;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_clock_new);

		init();

	}

	private void init() {
		startHourView = (WheelView) findViewById(R.id.edit_clock_hour);
		startMinuteView = (WheelView) findViewById(R.id.edit_clock_minute);
		// 获取资源类实例
		res = getResources();
		// 获取存储时间的数组
		hours = res.getStringArray(R.array.hours);
		minutes = res.getStringArray(R.array.minutes);
		// 实例化日期类
		date = new Date();
		// 装载时间数组使其成为一个集合
		startHourList = Arrays.asList(hours);
		startMinuteList = Arrays.asList(minutes);
		// 实例化适配器，传递待适配的资源
		hourAdapter = new HourAdapter(this, startHourList);
		// 为 小时 提供数据适配器
		startHourView.setViewAdapter(hourAdapter);
		
		minuteAdapter = new MinuteAdapter(this, startMinuteList);
		startMinuteView.setViewAdapter(minuteAdapter);
		
		startHour = HourFormat.format(date);
		startMinute=MinuteFormat.format(date);
		
		// indexOf returns -1 when the formatted string has no exact match in the array; falling
		// back to 0 keeps setCurrentItem in range.
		startHourIndex=startHourList.indexOf(startHour);
		startMinuteIndex=startMinuteList.indexOf(startMinute);
		if(startHourIndex==-1){
			startHourIndex=0;
		}
		if(startMinuteIndex==-1){
			startMinuteIndex=0;
		}
		startHourView.setCurrentItem(startHourIndex);
		startMinuteView.setCurrentItem(startMinuteIndex);
		
		startHourView
		.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// The index is recorded only once scrolling settles, not on every intermediate
				// position.
				startHourIndex = wheel.getCurrentItem();
			
			}
		});
		// Cyclic wheels wrap, so scrolling past the last hour returns to the first.
		startHourView.setCyclic(true);
		
		startMinuteView
		.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				startMinuteIndex = wheel.getCurrentItem();
			
			}
		});
		startMinuteView.setCyclic(true);
		
		
		editBack = (ImageView) findViewById(R.id.edit_clock_back_ib);
		editBack.setOnClickListener(this);

		saveBtn = (Button) findViewById(R.id.edit_clock_save);
		saveBtn.setOnClickListener(this);

		text1 = (TextView) findViewById(R.id.edit_text1);
		text1.setOnClickListener(this);
		text2 = (TextView) findViewById(R.id.edit_text2);
		text2.setOnClickListener(this);
		text3 = (TextView) findViewById(R.id.edit_text3);
		text3.setOnClickListener(this);
		text4 = (TextView) findViewById(R.id.edit_text4);
		text4.setOnClickListener(this);
		text5 = (TextView) findViewById(R.id.edit_text5);
		text5.setOnClickListener(this);
		text6 = (TextView) findViewById(R.id.edit_text6);
		text6.setOnClickListener(this);
		text7 = (TextView) findViewById(R.id.edit_text7);
		text7.setOnClickListener(this);

		// setCompoundDrawables draws using the drawable's own bounds, so they must be set here or
		// the arrow would have no size.
		drawable = getResources().getDrawable(R.drawable.arrowicon);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		// getValue must run before getView so the markers reflect the stored flags rather than the
		// default false values.
		getValue();
		getView();
	}

	/**
	 * Sets or clears the right-hand compound drawable of each day view to match its flag.
	 */
	private void getView() {
		if (dayOne)
			text1.setCompoundDrawables(null, null, drawable, null);
		else
			text1.setCompoundDrawables(null, null, null, null);

		if (dayTwo)
			text2.setCompoundDrawables(null, null, drawable, null);
		else
			text2.setCompoundDrawables(null, null, null, null);

		if (dayThree)
			text3.setCompoundDrawables(null, null, drawable, null);
		else
			text3.setCompoundDrawables(null, null, null, null);

		if (dayFour)
			text4.setCompoundDrawables(null, null, drawable, null);
		else
			text4.setCompoundDrawables(null, null, null, null);

		if (dayFive)
			text5.setCompoundDrawables(null, null, drawable, null);
		else
			text5.setCompoundDrawables(null, null, null, null);

		if (daySix)
			text6.setCompoundDrawables(null, null, drawable, null);
		else
			text6.setCompoundDrawables(null, null, null, null);

		if (daySeven)
			text7.setCompoundDrawables(null, null, drawable, null);
		else
			text7.setCompoundDrawables(null, null, null, null);
	}
	private void getValue() {
		// Each default is the field's current value, so a missing key leaves the flag unchanged; a
		// missing time yields "".
		SharedPreferences ss = getSharedPreferences("clock_set", Activity.MODE_PRIVATE);
		time = ss.getString("time", "");
		LogUtils.i("得到的时间time ===="+time);
		dayOne = ss.getBoolean("one", dayOne);
		dayTwo = ss.getBoolean("two", dayTwo);
		dayThree = ss.getBoolean("three", dayThree);
		dayFour = ss.getBoolean("four", dayFour);
		dayFive = ss.getBoolean("five", dayFive);
		daySix = ss.getBoolean("six", daySix);
		daySeven = ss.getBoolean("seven", daySeven);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_clock_back_ib:
			Intent intent = new Intent();
			intent.putExtra("a", dayOne);
			intent.putExtra("b", dayTwo);
			intent.putExtra("c", dayThree);
			intent.putExtra("d", dayFour);
			intent.putExtra("e", dayFive);
			intent.putExtra("f", daySix);
			intent.putExtra("g", daySeven);
			// This is the time loaded from preferences or written by the last save, not the
			// wheel's current position.
			intent.putExtra("time", time);
			// Treats the hour wheel index as the hour, as save does: index 15 gives true, index 11
			// gives false.
			if(startHourView.getCurrentItem()>=12) {
				afternoon=true;

			}else{
				afternoon=false;
			}
			intent.putExtra("moringOr", afternoon);

			this.setResult(Activity.RESULT_OK, intent);
			finish();
			break;
		case R.id.edit_clock_save:
			save();
			break;
		case R.id.edit_text1:
			// Flag and marker change together so the view stays consistent with what getView would
			// draw.
			if (!dayOne) {
				text1.setCompoundDrawables(null, null, drawable, null);
				dayOne = true;
			} else {
				text1.setCompoundDrawables(null, null, null, null);
				dayOne = false;
			}
			break;
		case R.id.edit_text2:
			if (!dayTwo) {
				text2.setCompoundDrawables(null, null, drawable, null);
				dayTwo = true;
			} else {
				text2.setCompoundDrawables(null, null, null, null);
				dayTwo = false;
			}
			break;
		case R.id.edit_text3:
			if (!dayThree) {
				text3.setCompoundDrawables(null, null, drawable, null);
				dayThree = true;
			} else {
				text3.setCompoundDrawables(null, null, null, null);
				dayThree = false;
			}
			break;
		case R.id.edit_text4:
			if (!dayFour) {
				text4.setCompoundDrawables(null, null, drawable, null);
				dayFour = true;
			} else {
				text4.setCompoundDrawables(null, null, null, null);
				dayFour = false;
			}
			break;
		case R.id.edit_text5:
			if (!dayFive) {
				text5.setCompoundDrawables(null, null, drawable, null);
				dayFive = true;
			} else {
				text5.setCompoundDrawables(null, null, null, null);
				dayFive = false;
			}
			break;
		case R.id.edit_text6:
			if (!daySix) {
				text6.setCompoundDrawables(null, null, drawable, null);
				daySix = true;
			} else {
				text6.setCompoundDrawables(null, null, null, null);
				daySix = false;
			}
			break;
		case R.id.edit_text7:
			if (!daySeven) {
				text7.setCompoundDrawables(null, null, drawable, null);
				daySeven = true;
			} else {
				text7.setCompoundDrawables(null, null, null, null);
				daySeven = false;
			}
			break;
		}
	}

	private void save() {
		String hh;
		// Indexes below 10 get a leading zero: hour index 7 and minute index 5 produce "07:05".
		if(startHourView.getCurrentItem()>=10){
			hh=String.valueOf(startHourView.getCurrentItem());
			}else{
			hh="0"+startHourView.getCurrentItem();
			}
		String mm;
		if(startMinuteView.getCurrentItem()>=10){
			mm=String.valueOf(startMinuteView.getCurrentItem());
			}else{
			mm="0"+startMinuteView.getCurrentItem();
			}
		time = hh+":"+mm;
		SharedPreferences ss = getSharedPreferences("clock_set", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = ss.edit();
		editor.putString("time", time);
		editor.putBoolean("one", dayOne);
		editor.putBoolean("two", dayTwo);
		editor.putBoolean("three", dayThree);
		editor.putBoolean("four", dayFour);
		editor.putBoolean("five", dayFive);
		editor.putBoolean("six", daySix);
		editor.putBoolean("seven", daySeven);
		// commit writes synchronously; saving leaves the activity open, and values reach the
		// caller only through the back button.
		editor.commit();

	}

}
