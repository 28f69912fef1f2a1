/*
 * Lets the user set five alarms and send each one to a wristband as a 16-byte packet. Each alarm
 * has a row with its time, am/pm text, day list and toggle. Tapping a row opens EditClockActivity
 * with request code 1 to 5, and onActivityResult copies the returned days, time and am/pm flag
 * into that alarm's fields and views. Turning a toggle on encodes the stored time and days and
 * writes the packet through WristBandDevice when it is connected; turning it off sends a short
 * disable packet. Toggle states persist in "clock_state" and the shown texts in "clock_week_set";
 * init reads both and onDestroy writes both.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valmetix.life.R;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.TimeUtil;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.view.AlarmtitleView;
import com.valmetix.life.view.MySlipSwitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Receives clicks from the five alarm rows, which init registers with this activity as their
 * listener.
 */
public class AlarmColorActivity extends Activity implements View.OnClickListener {
	/**
	 * The request code is the only thing that tells onActivityResult which of the five alarms the
	 * editor result belongs to, because every row starts the same EditClockActivity with no
	 * extras.
	 */
	private static final int REQUEST_CODE_ONE = 1;
	private static final int REQUEST_CODE_TWO = 2;
	private static final int REQUEST_CODE_THREE = 3;
	private static final int REQUEST_CODE_FOUR = 4;
	private static final int REQUEST_CODE_FIVE = 5;
	private AlarmtitleView alarmTitleView;
	private MySlipSwitch switchOne;
	private MySlipSwitch switchTwo;
	private MySlipSwitch switchThree;
	private MySlipSwitch switchFour;
	private MySlipSwitch switchFive;
	private Button buttonOne;
	private Button buttonTwo;
	private Button buttonThree;
	private Button buttonFour;
	private Button buttonFive;
	private TextView weekOne;
	private TextView weekTwo;
	private TextView weekThree;
	private TextView weekFour;
	private TextView weekFive;
	private TextView amTextOne;// am或pm
	private TextView amTextTwo;
	private TextView amTextThree;
	private TextView amTextFour;
	private TextView amTextFive;
	/**
	 * Per-day flags for alarm one, filled from the "a".."g" extras in onActivityResult and read
	 * only there, to rebuild listOne. The Two to Five groups below work the same way for their
	 * alarms.
	 */
	private boolean sundayOne;
	private boolean mondayOne;
	private boolean tuesdayOne;
	private boolean wednesdayOne;
	private boolean thursdayOne;
	private boolean fridayOne;
	private boolean saturdayOne;

	private boolean sundayTwo;
	private boolean mondayTwo;
	private boolean tuesdayTwo;
	private boolean wednesdayTwo;
	private boolean thursdayTwo;
	private boolean fridayTwo;
	private boolean saturdayTwo;

	private boolean sundayThree;
	private boolean mondayThree;
	private boolean tuesdayThree;
	private boolean wednesdayThree;
	private boolean thursdayThree;
	private boolean fridayThree;
	private boolean saturdayThree;

	private boolean sundayFour;
	private boolean mondayFour;
	private boolean tuesdayFour;
	private boolean wednesdayFour;
	private boolean thursdayFour;
	private boolean fridayFour;
	private boolean saturdayFour;

	private boolean sundayFive;
	private boolean mondayFive;
	private boolean tuesdayFive;
	private boolean wednesdayFive;
	private boolean thursdayFive;
	private boolean fridayFive;
	private boolean saturdayFive;

	/**
	 * Set from the "moringOr" extra; true selects the clock_pm string for that alarm's am/pm text,
	 * false selects clock_am.
	 */
	private boolean afternoonOne;
	private boolean afternoonTwo;
	private boolean afternoonThree;
	private boolean afternoonFour;
	private boolean afternoonFive;

	/**
	 * Mirror each toggle's checked state. They are loaded from "clock_state" in init, updated by
	 * the toggle listeners whether or not the band is connected, and saved in onDestroy.
	 */
	private boolean checkOne;
	private boolean checkTwo;
	private boolean checkThree;
	private boolean checkFour;
	private boolean checkFive;

	private Bundle bundle;
	private String oneClock;
	private String twoClock;
	private String threeClock;
	private String fourClock;
	private String fiveClock;
	private boolean[] two = new boolean[7];
	private boolean[] three = new boolean[7];
	private boolean[] four = new boolean[7];
	private boolean[] five = new boolean[7];
	/**
	 * Time strings split at ":" when a packet is built. They keep "00:00" when no time was saved,
	 * are loaded in init and are replaced in onActivityResult.
	 */
	private String timeOne = "00:00";
	private String timeTwo = "00:00";
	private String timeThree = "00:00";
	private String timeFour = "00:00";
	private String timeFive = "00:00";

	/**
	 * Localized day names chosen for each alarm. getSevenData turns them into the packet's day
	 * flags by exact string match, so they must be the same resource strings that mode holds.
	 */
	private List<String> listOne;
	private List<String> listTwo;
	private List<String> listThree;
	private List<String> listFour;
	private List<String> listFive;
	/**
	 * All seven day names in Sunday-to-Saturday order; used as the "every day" default for any
	 * alarm with no saved day text.
	 */
	private List<String> mode;

	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear3;
	private LinearLayout linear4;
	private LinearLayout linear5;

	private ToggleButton toggleOne;
	private ToggleButton toggleTwo;
	private ToggleButton toggleThree;
	private ToggleButton toggleFour;
	private ToggleButton toggleFive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window feature requests once the
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.normal_alarm);
		init();
	}

	/**
	 * Restores all five alarms from preferences before attaching the toggle listeners, so the
	 * restore does not send any packets.
	 */
	private void init() {
		alarmTitleView = (AlarmtitleView) findViewById(R.id.parameter_title);
		titleInit();
		// Built first because the default day text and default day lists for alarms with nothing
		// saved both come from it.
		mode = new ArrayList<String>();

		mode.add(getResources().getString(R.string.date_list_sun));
		mode.add(getResources().getString(R.string.date_list_mon));
		mode.add(getResources().getString(R.string.date_list_tue));
		mode.add(getResources().getString(R.string.date_list_wed));
		mode.add(getResources().getString(R.string.date_list_thu));
		mode.add(getResources().getString(R.string.date_list_fri));
		mode.add(getResources().getString(R.string.date_list_sat));

		listOne = new ArrayList<String>();
		listTwo = new ArrayList<String>();
		listThree = new ArrayList<String>();
		listFour = new ArrayList<String>();
		listFive = new ArrayList<String>();
		amTextOne = (TextView) findViewById(R.id.normal_am_one);
		amTextTwo = (TextView) findViewById(R.id.normal_am_two);
		amTextThree = (TextView) findViewById(R.id.normal_am_three);
		amTextFour = (TextView) findViewById(R.id.normal_am_four);
		amTextFive = (TextView) findViewById(R.id.normal_am_five);
		// Toggle states written by onDestroy; each alarm defaults to off when its key is missing.
		SharedPreferences pre = getSharedPreferences("clock_state",
				Activity.MODE_PRIVATE);
		checkOne = pre.getBoolean("one_clock_state", false);
		checkTwo = pre.getBoolean("two_clock_state", false);
		checkThree = pre.getBoolean("three_clock_state", false);
		checkFour = pre.getBoolean("four_clock_state", false);
		checkFive = pre.getBoolean("five_clock_state", false);

		// setChecked is called here, while no listener is attached, so restoring the saved state
		// triggers no onCheckedChanged and sends nothing to the band.
		toggleOne = (ToggleButton) findViewById(R.id.toggleBtn_one);
		toggleOne.setChecked(checkOne);
		toggleTwo = (ToggleButton) findViewById(R.id.toggleBtn_two);
		toggleTwo.setChecked(checkTwo);
		toggleThree = (ToggleButton) findViewById(R.id.toggleBtn_three);
		toggleThree.setChecked(checkThree);
		toggleFour = (ToggleButton) findViewById(R.id.toggleBtn_four);
		toggleFour.setChecked(checkFour);
		toggleFive = (ToggleButton) findViewById(R.id.toggleBtn_five);
		toggleFive.setChecked(checkFive);

		// Each row click goes to onClick, which opens the editor for that alarm.
		linear1 = (LinearLayout) findViewById(R.id.normal_line1);
		linear1.setOnClickListener(this);
		linear2 = (LinearLayout) findViewById(R.id.normal_line2);
		linear2.setOnClickListener(this);
		linear3 = (LinearLayout) findViewById(R.id.normal_line3);
		linear3.setOnClickListener(this);
		linear4 = (LinearLayout) findViewById(R.id.normal_line4);
		linear4.setOnClickListener(this);
		linear5 = (LinearLayout) findViewById(R.id.normal_line5);
		linear5.setOnClickListener(this);

		buttonOne = (Button) findViewById(R.id.parameter_clock_oneTime_txt);
		buttonTwo = (Button) findViewById(R.id.parameter_clock_twoTime_txt);
		buttonThree = (Button) findViewById(R.id.parameter_clock_threeTime_txt);
		buttonFour = (Button) findViewById(R.id.parameter_clock_fourTime_txt);
		buttonFive = (Button) findViewById(R.id.parameter_clock_fiveTime_txt);
		weekOne = (TextView) findViewById(R.id.parameter_clock_oneWeeks_txt);
		weekTwo = (TextView) findViewById(R.id.parameter_clock_twoWeeks_txt);
		weekThree = (TextView) findViewById(R.id.parameter_clock_threeWeeks_txt);
		weekFour = (TextView) findViewById(R.id.parameter_clock_fourWeeks_txt);
		weekFive = (TextView) findViewById(R.id.parameter_clock_fiveWeeks_txt);

		// Holds the display texts written by save(); every key read below uses the same name that
		// save() writes.
		SharedPreferences preftime = getSharedPreferences("clock_week_set",
				Activity.MODE_PRIVATE);

		// An empty or missing saved label falls back to the literal "am".
		if (!TextUtils.isEmpty(preftime.getString("text_one", ""))) {
			amTextOne.setText(preftime.getString("text_one", ""));
		} else {
			amTextOne.setText("am");
		}
		if (!TextUtils.isEmpty(preftime.getString("text_two", ""))) {
			amTextTwo.setText(preftime.getString("text_two", ""));
		} else {
			amTextTwo.setText("am");
		}
		if (!TextUtils.isEmpty(preftime.getString("text_three", ""))) {
			amTextThree.setText(preftime.getString("text_three", ""));
		} else {
			amTextThree.setText("am");
		}
		if (!TextUtils.isEmpty(preftime.getString("text_four", ""))) {
			amTextFour.setText(preftime.getString("text_four", ""));
		} else {
			amTextFour.setText("am");
		}
		if (!TextUtils.isEmpty(preftime.getString("text_five", ""))) {
			amTextFive.setText(preftime.getString("text_five", ""));
		} else {
			amTextFive.setText("am");
		}

		// With no saved time, the button shows "00:00" and timeOne keeps its "00:00" field
		// default, so a packet built later encodes hour 0, minute 0.
		if (TextUtils.isEmpty(preftime.getString("one_time", ""))) {
			buttonOne.setText("00:00");
		} else {
			timeOne = preftime.getString("one_time", "");
			buttonOne.setText(preftime.getString("one_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("two_time", ""))) {
			buttonTwo.setText("00:00");
		} else {
			timeTwo = preftime.getString("two_time", "");
			buttonTwo.setText(preftime.getString("two_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("three_time", ""))) {
			buttonThree.setText("00:00");
		} else {
			timeThree = preftime.getString("three_time", "");
			buttonThree.setText(preftime.getString("three_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("four_time", ""))) {
			buttonFour.setText("00:00");
		} else {
			timeFour = preftime.getString("four_time", "");
			buttonFour.setText(preftime.getString("four_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("five_time", ""))) {
			buttonFive.setText("00:00");
		} else {
			timeFive = preftime.getString("five_time", "");
			buttonFive.setText(preftime.getString("five_time", ""));
		}
		// With no saved day text the alarm counts as every day. The list's toString gives "[d1,
		// d2, ...]", and subSequence(1, length-1) drops the brackets, leaving "d1, d2, ...". An
		// alarm saved with no days has "" as its text, so it too lands in this branch on the next
		// start.
		if (TextUtils.isEmpty(preftime.getString("one_week_time", ""))) {
			weekOne.setText(mode.toString().subSequence(1,
					mode.toString().length() - 1));
			listOne.addAll(mode); // every day, as shown
		} else {
			listOne.clear();
			// getlist returns a new list, so this assignment replaces listOne; the clear() above
			// affects only the list that is being dropped.
			listOne = getlist(preftime.getString("one_week_time", ""));
			weekOne.setText(preftime.getString("one_week_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("two_week_time", ""))) {
			weekTwo.setText(mode.toString().subSequence(1,
					mode.toString().length() - 1));
			listTwo.addAll(mode); // every day, as shown
		} else {
			listTwo.clear();
			weekTwo.setText(preftime.getString("two_week_time", ""));
			listTwo = getlist(preftime.getString("two_week_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("three_week_time", ""))) {
			weekThree.setText(mode.toString().subSequence(1,
					mode.toString().length() - 1));
			listThree.addAll(mode); // every day, as shown
		} else {
			listThree.clear();
			weekThree.setText(preftime.getString("three_week_time", ""));
			listThree = getlist(preftime.getString("three_week_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("four_week_time", ""))) {
			weekFour.setText(mode.toString().subSequence(1,
					mode.toString().length() - 1));
			listFour.addAll(mode); // every day, as shown
		} else {
			listFour.clear();
			weekFour.setText(preftime.getString("four_week_time", ""));
			listFour = getlist(preftime.getString("four_week_time", ""));
		}
		if (TextUtils.isEmpty(preftime.getString("five_week_time", ""))) {
			weekFive.setText(mode.toString().subSequence(1,
					mode.toString().length() - 1));
			listFive.addAll(mode); // every day, as shown
		} else {
			listFive.clear();
			listFive = getlist(preftime.getString("five_week_time", ""));
			weekFive.setText(preftime.getString("five_week_time", ""));
		}

		// Turning the toggle on builds and sends the full alarm packet for alarm one (index 0);
		// turning it off sends a disable packet.
		toggleOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					checkOne = true;
					// Packet layout: [0] 35, [1] alarm index 0..4, [2] 1 for on or 0 for off, [3]
					// hour, [4] minute, [5]..[11] Sunday..Saturday flags, [12]..[14] left 0, [15]
					// checksum.
					byte[] one = new byte[16];
					one[0] = 35;
					one[1] = 0;
					one[2] = 1;
					LogUtils.i("str1===" + timeOne);
					// getByte reads each part as hexadecimal, so the decimal digits go out
					// digit-for-digit: "08:30" gives hour 0x08 = 8 and minute 0x30 = 48.
					one[3] = getByte(timeOne.split(":")[0]);
					one[4] = getByte(timeOne.split(":")[1]);
					getSevenData(listOne, one);
					// Computed last because getCRCvalue sums bytes 0..14, so every other byte must
					// already be in place.
					one[15] = getCRCvalue(one);
					LogUtils.i("APP", Arrays.toString(one));
					// checkOne is already set to true even when the band is not connected; in that
					// case only a toast is shown and nothing is sent.
					if (WristBandDevice.getInstance(AlarmColorActivity.this)
							.isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										one);
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					checkOne = false;
					// The off packet fills only bytes 0 to 2 and the checksum. Byte 15 is
					// hard-coded to 35 = 35 + 0 + 0, the value getCRCvalue would give for this
					// packet.
					byte[] one = new byte[16];
					one[0] = 35;
					one[1] = 0;
					one[2] = 0;
					one[15] = 35;
					if (WristBandDevice.getInstance(AlarmColorActivity.this)
							.isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										one);
						LogUtils.i("关闭闹钟");
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
			// Alarm two (index 1) uses the same packet layout, built from timeTwo and listTwo; the
			// packet is written only when the band is connected.
			toggleTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						checkTwo = true;
						byte[] two = new byte[16];
						two[0] = 35;
						two[1] = 1;
						two[2] = 1;
						two[3] = getByte(timeTwo.split(":")[0]);
						two[4] = getByte(timeTwo.split(":")[1]);
						getSevenData(listTwo, two);
						two[15] = getCRCvalue(two);
						if (WristBandDevice.getInstance(
								AlarmColorActivity.this).isConnected()) {
							WristBandDevice.getInstance(AlarmColorActivity.this)
									.writeDataToPedometer(
											Constant.UUID_RESUME_SERVICE,
											Constant.UUID_PHOTO_SEND,
											two);
						}
					}else{
						checkTwo = false;
						byte[] two = new byte[16];
						two[0] = 35;
						two[1] = 1;
						two[2] = 0;
						// 36 = 35 + index 1 + 0, the byte sum of this off packet.
						two[15] = 36;
						if (WristBandDevice.getInstance(AlarmColorActivity.this).isConnected()) {
							WristBandDevice.getInstance(AlarmColorActivity.this)
									.writeDataToPedometer(Constant.UUID_RESUME_SERVICE,
											Constant.UUID_PHOTO_SEND,
											two);
							LogUtils.i("关闭闹钟");
						}
				}
				}
			});
			
		// Shown once when the screen opens, so the user learns before touching a toggle that
		// packets cannot be sent.
		if (!WristBandDevice.getInstance(AlarmColorActivity.this).isConnected()) {
			Toast.makeText(AlarmColorActivity.this,
					R.string.bluetooth_connectionfail,
					Toast.LENGTH_SHORT).show();
		}
		

		// Alarm three (index 2) uses the same layout, built from timeThree and listThree.
		toggleThree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					checkThree = true;
					byte[] three = new byte[16];
					three[0] = 35;
					three[1] = 2;
					three[2] = 1;
					three[3] = getByte(timeThree.split(":")[0]);
					three[4] = getByte(timeThree.split(":")[1]);
					getSevenData(listThree, three);
					three[15] = getCRCvalue(three);
					if (WristBandDevice.getInstance(
							AlarmColorActivity.this).isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										three);
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					checkThree = false;
					byte[] three = new byte[16];
					three[0] = 35;
					three[1] = 2;
					three[2] = 0;
					// 37 = 35 + index 2, the byte sum of this off packet.
					three[15] = 37;
					if (WristBandDevice.getInstance(
							AlarmColorActivity.this).isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										three);
						LogUtils.i("关闭闹钟");
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}
				

			}
		});
		// Alarm four (index 3) uses the same layout, built from timeFour and listFour.
		toggleFour.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					checkFour = true;
					byte[] four = new byte[16];
					four[0] = 35;
					four[1] = 3;
					four[2] = 1;
					four[3] = getByte(timeFour.split(":")[0]);
					four[4] = getByte(timeFour.split(":")[1]);
					getSevenData(listFour, four);
					four[15] = getCRCvalue(four);
					if (WristBandDevice.getInstance(
							AlarmColorActivity.this).isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										four);
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					checkFour = false;
					byte[] four = new byte[16];
					four[0] = 35;
					four[1] = 3;
					four[2] = 0;
					// 38 = 35 + index 3, the byte sum of this off packet.
					four[15] = 38;
					if (WristBandDevice.getInstance(
							AlarmColorActivity.this).isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										four);
						LogUtils.i("关闭闹钟");
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}
				

			}
		});
		// Alarm five (index 4) uses the same layout, built from timeFive and listFive.
		toggleFive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					checkFive = true;
					byte[] five = new byte[16];
					five[0] = 35;
					five[1] = 4;
					five[2] = 1;
					// Unlike the other four alarms, the hour and minute are filled by getTimeByte
					// from the parts that TimeUtil.splitTimeStr returns, and getTimeByte writes
					// them into bytes 3 and 4.
					getTimeByte(TimeUtil.splitTimeStr(timeFive), five);
					getSevenData(listFive, five);
					five[15] = getCRCvalue(five);
					if (WristBandDevice.getInstance(
							AlarmColorActivity.this).isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										five);
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}else{
					checkFive = false;
					byte[] five = new byte[16];
					five[0] = 35;
					five[1] = 4;
					five[2] = 0;
					// 39 = 35 + index 4, the byte sum of this off packet.
					five[15] = 39;
					if (WristBandDevice.getInstance(
							AlarmColorActivity.this).isConnected()) {
						WristBandDevice.getInstance(AlarmColorActivity.this)
								.writeDataToPedometer(
										Constant.UUID_RESUME_SERVICE,
										Constant.UUID_PHOTO_SEND,
										five);
						LogUtils.i("关闭闹钟");
					} else {
						Toast.makeText(AlarmColorActivity.this,
								R.string.bluetooth_connectionfail,
								Toast.LENGTH_SHORT).show();
					}
				}
				

			}
		});
	}

	/**
	 * Runs however the screen is left, including by the back key, so toggle states and display
	 * texts are saved every time.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences pref = getSharedPreferences("clock_state",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("one_clock_state", checkOne);
		editor.putBoolean("two_clock_state", checkTwo);
		editor.putBoolean("three_clock_state", checkThree);
		editor.putBoolean("four_clock_state", checkFour);
		editor.putBoolean("five_clock_state", checkFive);

		// commit writes synchronously, so the states are on disk before save() runs and before the
		// activity is gone.
		editor.commit();
		save(); // times and days also when left by the back key
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other result code, such as a cancelled editor, leaves the alarm's fields and views
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ONE:

				// Extras "a" to "g" map to Sunday to Saturday, and a missing extra reads as false.
				// For alarm one the day list is rebuilt from these flags, the am/pm text is set
				// from the afternoon flag and the returned time goes onto the button.
				sundayOne = data.getBooleanExtra("a", false);
				mondayOne = data.getBooleanExtra("b", false);
				tuesdayOne = data.getBooleanExtra("c", false);
				wednesdayOne = data.getBooleanExtra("d", false);
				thursdayOne = data.getBooleanExtra("e", false);
				fridayOne = data.getBooleanExtra("f", false);
				saturdayOne = data.getBooleanExtra("g", false);
				afternoonOne = data.getBooleanExtra("moringOr", false);
				// Only the stored string changes here; no packet is sent, so the band gets the new
				// time the next time the toggle is switched on.
				timeOne = data.getStringExtra("time");
				// Days are added in Sunday-to-Saturday order whatever order they were picked in,
				// so the shown text always lists them in week order.
				listOne.clear();
				if (sundayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_sun));
				}
				if (mondayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_mon));
				}
				if (tuesdayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_tue));
				}
				if (wednesdayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_wed));
				}
				if (thursdayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_thu));
				}
				if (fridayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_fri));
				}
				if (saturdayOne) {
					listOne.add(getResources().getString(
							R.string.date_list_sat));
				}
				if (!(afternoonOne)) {
					amTextOne.setText(R.string.clock_am);
				} else {
					amTextOne.setText(R.string.clock_pm);
				}
				// If no day came back, "[]" trims to an empty string, and save() stores that empty
				// text.
				weekOne.setText(listOne.toString().subSequence(1,
						listOne.toString().length() - 1));
				buttonOne.setText(timeOne);
				break;
			// Alarms two to five repeat case one, each with its own day flags, list, time and
			// views.
			case REQUEST_CODE_TWO:
				sundayTwo = data.getBooleanExtra("a", false);
				mondayTwo = data.getBooleanExtra("b", false);
				tuesdayTwo = data.getBooleanExtra("c", false);
				wednesdayTwo = data.getBooleanExtra("d", false);
				thursdayTwo = data.getBooleanExtra("e", false);
				fridayTwo = data.getBooleanExtra("f", false);
				saturdayTwo = data.getBooleanExtra("g", false);
				afternoonTwo = data.getBooleanExtra("moringOr", false);
				timeTwo = data.getStringExtra("time");
				listTwo.clear();
				if (sundayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_sun));
				}
				if (mondayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_mon));
				}
				if (tuesdayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_tue));
				}
				if (wednesdayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_wed));
				}
				if (thursdayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_thu));
				}
				if (fridayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_fri));
				}
				if (saturdayTwo) {
					listTwo.add(getResources().getString(
							R.string.date_list_sat));
				}
				if (!(afternoonTwo)) {
					amTextTwo.setText(R.string.clock_am);
				} else {
					amTextTwo.setText(R.string.clock_pm);
				}
				weekTwo.setText(listTwo.toString().subSequence(1,
						listTwo.toString().length() - 1));
				buttonTwo.setText(timeTwo);
				break;
			case REQUEST_CODE_THREE:
				sundayThree = data.getBooleanExtra("a", false);
				mondayThree = data.getBooleanExtra("b", false);
				tuesdayThree = data.getBooleanExtra("c", false);
				wednesdayThree = data.getBooleanExtra("d", false);
				thursdayThree = data.getBooleanExtra("e", false);
				fridayThree = data.getBooleanExtra("f", false);
				saturdayThree = data.getBooleanExtra("g", false);
				afternoonThree = data.getBooleanExtra("moringOr", false);
				timeThree = data.getStringExtra("time");
				listThree.clear();
				if (sundayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_sun));
				}
				if (mondayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_mon));
				}
				if (tuesdayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_tue));
				}
				if (wednesdayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_wed));
				}
				if (thursdayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_thu));
				}
				if (fridayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_fri));
				}
				if (saturdayThree) {
					listThree.add(getResources().getString(
							R.string.date_list_sat));
				}
				if (!(afternoonThree)) {
					amTextThree.setText(R.string.clock_am);
				} else {
					amTextThree.setText(R.string.clock_pm);
				}

				weekThree.setText(listThree.toString().subSequence(1,
						listThree.toString().length() - 1));
				buttonThree.setText(timeThree);

				break;
			case REQUEST_CODE_FOUR:
				sundayFour = data.getBooleanExtra("a", false);
				mondayFour = data.getBooleanExtra("b", false);
				tuesdayFour = data.getBooleanExtra("c", false);
				wednesdayFour = data.getBooleanExtra("d", false);
				thursdayFour = data.getBooleanExtra("e", false);
				fridayFour = data.getBooleanExtra("f", false);
				saturdayFour = data.getBooleanExtra("g", false);
				afternoonFour = data.getBooleanExtra("moringOr", false);
				timeFour = data.getStringExtra("time");
				listFour.clear();
				if (sundayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_sun));
				}
				if (mondayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_mon));
				}
				if (tuesdayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_tue));
				}
				if (wednesdayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_wed));
				}
				if (thursdayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_thu));
				}
				if (fridayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_fri));
				}
				if (saturdayFour) {
					listFour.add(getResources().getString(
							R.string.date_list_sat));
				}
				if (!(afternoonFour)) {
					amTextFour.setText(R.string.clock_am);
				} else {
					amTextFour.setText(R.string.clock_pm);
				}

				weekFour.setText(listFour.toString().subSequence(1,
						listFour.toString().length() - 1));
				buttonFour.setText(timeFour);
				break;
			case REQUEST_CODE_FIVE:
				sundayFive = data.getBooleanExtra("a", false);
				mondayFive = data.getBooleanExtra("b", false);
				tuesdayFive = data.getBooleanExtra("c", false);
				wednesdayFive = data.getBooleanExtra("d", false);
				thursdayFive = data.getBooleanExtra("e", false);
				fridayFive = data.getBooleanExtra("f", false);
				saturdayFive = data.getBooleanExtra("g", false);
				afternoonFive = data.getBooleanExtra("moringOr", false);
				timeFive = data.getStringExtra("time");
				listFive.clear();
				if (sundayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_sun));
				}
				if (mondayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_mon));
				}
				if (tuesdayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_tue));
				}
				if (wednesdayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_wed));
				}
				if (thursdayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_thu));
				}
				if (fridayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_fri));
				}
				if (saturdayFive) {
					listFive.add(getResources().getString(
							R.string.date_list_sat));
				}
				if (!(afternoonFive)) {
					amTextFive.setText(R.string.clock_am);
				} else {
					amTextFive.setText(R.string.clock_pm);
				}

				weekFive.setText(listFive.toString().subSequence(1,
						listFive.toString().length() - 1));
				buttonFive.setText(timeFive);
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The rows start the same EditClockActivity without extras, so the editor opens without
		// the alarm's current values, and only the request code links its result to a row.
		switch (v.getId()) {
		case R.id.normal_line1:
			Intent oneIntent = new Intent();
			oneIntent.setClass(AlarmColorActivity.this,
					EditClockActivity.class);
			startActivityForResult(oneIntent, REQUEST_CODE_ONE);
			break;
		case R.id.normal_line2:
			Intent twoIntent = new Intent();
			twoIntent.setClass(AlarmColorActivity.this,
					EditClockActivity.class);
			startActivityForResult(twoIntent, REQUEST_CODE_TWO);
			break;
		case R.id.normal_line3:
			Intent threeIntent = new Intent();
			threeIntent.setClass(AlarmColorActivity.this,
					EditClockActivity.class);
			startActivityForResult(threeIntent, REQUEST_CODE_THREE);
			break;
		case R.id.normal_line4:
			Intent fourIntent = new Intent();
			fourIntent.setClass(AlarmColorActivity.this,
					EditClockActivity.class);
			startActivityForResult(fourIntent, REQUEST_CODE_FOUR);
			break;
		case R.id.normal_line5:
			Intent fiveIntent = new Intent();
			fiveIntent.setClass(AlarmColorActivity.this,
					EditClockActivity.class);
			startActivityForResult(fiveIntent, REQUEST_CODE_FIVE);
			break;

		default:
			break;
		}
	}

	/**
	 * Parses base 16, so "12" gives 18 and "59" gives 89. An empty string gives 0, and a character
	 * outside 0-9/a-f makes parseInt throw NumberFormatException.
	 */
	private byte getByte(String str) {
		return TextUtils.isEmpty(str) ? 0 : (byte) Integer.parseInt(str, 16);
	}

	/**
	 * Turns two numeric strings into bytes 3 and 4 of the packet: a two-digit part becomes
	 * first*16 + second and a one-digit part stays as it is. For example "07" gives 0*16+7 = 7 and
	 * "45" gives 4*16+5 = 69 (0x45). Parts of any other length give 0.
	 */
	private void getTimeByte(String[] s, byte[] b) {
		int cone = 0;
		int ctwo = 0;
		if (s[0].length() == 1) {
			cone = Integer.parseInt(s[0]);
		} else if (s[0].length() == 2) {
			// Each digit goes through parseInt on its own, so a non-digit character throws
			// NumberFormatException.
			cone = Integer.parseInt(String.valueOf(s[0].charAt(0))) * 16
					+ Integer.parseInt(String.valueOf(s[0].charAt(1)));
		}
		if (s[1].length() == 1) {
			ctwo = Integer.parseInt(s[1]);
		} else if (s[1].length() == 2) {
			ctwo = Integer.parseInt(String.valueOf(s[1].charAt(0))) * 16
					+ Integer.parseInt(String.valueOf(s[1].charAt(1)));
		}
		b[3] = (byte) cone;
		b[4] = (byte) ctwo;

	}

	/**
	 * 
	 * Sunday - Saturday 使用数字0-1表示 0代表指定天没有闹钟， 1代表指定天有闹钟。
	 */
	private void getSevenData(List<String> list, byte[] b) {
		// Logs each day name so the list that feeds the flags can be checked.
		for (int i = 0; i < list.size(); i++) {
			LogUtils.e("APP", list.get(i));
		}
		// Bytes 5 to 11 hold Sunday to Saturday in order. Each flag is set by exact match against
		// the current resource string, so day names saved under a different locale would not
		// match.
		if (list.contains(getResources().getString(R.string.date_list_sun))) {
			b[5] = 1;
		} else {
			b[5] = 0;
		}
		if (list.contains(getResources().getString(R.string.date_list_mon))) {
			b[6] = 1;
		} else {
			b[6] = 0;
		}
		if (list.contains(getResources().getString(R.string.date_list_tue))) {
			b[7] = 1;
		} else {
			b[7] = 0;
		}
		if (list.contains(getResources().getString(R.string.date_list_wed))) {
			b[8] = 1;
		} else {
			b[8] = 0;
		}
		if (list.contains(getResources().getString(R.string.date_list_thu))) {
			b[9] = 1;
		} else {
			b[9] = 0;
		}
		if (list.contains(getResources().getString(R.string.date_list_fri))) {
			b[10] = 1;
		} else {
			b[10] = 0;
		}
		if (list.contains(getResources().getString(R.string.date_list_sat))) {
			b[11] = 1;
		} else {
			b[11] = 0;
		}
	}

	/**
	 * 获取CRC校验值
	 * 
	 * @param b
	 *            前面的数组
	 * @return 返回CRC校验的值
	 */
	private byte getCRCvalue(byte[] b) {
		// Adds the signed byte values and keeps the low 8 bits. For alarm one on every day at
		// "07:30": 35+0+1+7+48+(7 ones) = 98, so the checksum is 98.
		int crcSum = 0;
		// Stops before the last byte because that slot receives the result; the last byte is not
		// counted even if it already holds a value.
		for (int i = 0; i < b.length - 1; i++) {
			crcSum += b[i];
		}
		// Masking with 0xff wraps a sum above 255 to its low byte, e.g. 300 gives 44, before the
		// cast to byte.
		return (byte) (crcSum & 0xff);
	}

	/**
	 * 标题部分初始化
	 */
	private void titleInit() {
		// The left title button saves and then finishes. onDestroy will call save() again, which
		// rewrites the same values.
		alarmTitleView.setLeftButton(R.string.alarm_title, R.string.alarm_title,
				new AlarmtitleView.OnLeftButtonClickListener() {
					@Override
					public void onClick(View v) {
						save();
						finish();
					}
				});
	}

	/**
	 * 保存时间和周值
	 */
	private void save() {
		// Stores the texts exactly as shown (time button, am/pm label and week text) rather than
		// the fields behind them, and init reads them back under the same keys.
		SharedPreferences pref = getSharedPreferences("clock_week_set",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		LogUtils.i("buttonOne" + buttonOne.getText().toString());
		editor.putString("one_time", buttonOne.getText().toString());
		editor.putString("two_time", buttonTwo.getText().toString());
		editor.putString("three_time", buttonThree.getText().toString());
		editor.putString("four_time", buttonFour.getText().toString());
		editor.putString("five_time", buttonFive.getText().toString());
		editor.putString("text_one", amTextOne.getText().toString());
		editor.putString("text_two", amTextTwo.getText().toString());
		editor.putString("text_three", amTextThree.getText().toString());
		editor.putString("text_four", amTextFour.getText().toString());
		editor.putString("text_five", amTextFive.getText().toString());
		// Week text is stored in its displayed "d1, d2" form, which getlist later parses by
		// substring match.
		editor.putString("one_week_time", weekOne.getText().toString());
		LogUtils.i("one_week_time" + weekOne.getText().toString());
		editor.putString("two_week_time", weekTwo.getText().toString());
		editor.putString("three_week_time", weekThree.getText().toString());
		editor.putString("four_week_time", weekFour.getText().toString());
		editor.putString("five_week_time", weekFive.getText().toString());

		editor.commit();
	}

	/**
	 * Rebuilds a day list from saved week text by checking whether each localized day name appears
	 * anywhere in the string. The result is always in Sunday-to-Saturday order, with each day at
	 * most once. If the resources give "Mon" and "Fri", both "Fri, Mon" and "Mon, Fri" return
	 * [Mon, Fri], and an empty string returns an empty list.
	 */
	public List<String> getlist(String str) {
		String[] keys = str.split(",");
		List<String> list = new ArrayList<String>();
		if (str.contains(getResources().getString(R.string.date_list_sun))) {
			list.add(getResources().getString(R.string.date_list_sun));
		}
		if (str.contains(getResources().getString(R.string.date_list_mon))) {
			list.add(getResources().getString(R.string.date_list_mon));
		}
		if (str.contains(getResources().getString(R.string.date_list_tue))) {
			list.add(getResources().getString(R.string.date_list_tue));
		}
		if (str.contains(getResources().getString(R.string.date_list_wed))) {
			list.add(getResources().getString(R.string.date_list_wed));
		}
		if (str.contains(getResources().getString(R.string.date_list_thu))) {
			list.add(getResources().getString(R.string.date_list_thu));
		}
		if (str.contains(getResources().getString(R.string.date_list_fri))) {
			list.add(getResources().getString(R.string.date_list_fri));
		}
		if (str.contains(getResources().getString(R.string.date_list_sat))) {
			list.add(getResources().getString(R.string.date_list_sat));
		}
		return list;
	}

}
