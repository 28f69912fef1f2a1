/*
 * Shows wristband heart data in three views: a live ECG trace, running heart-rate statistics and a
 * history chart, each fed by its own broadcast. Raw sample packets go one sample at a time into
 * EcgNative. Each processed block is scaled into the ecgBuffer ring, and every 250 stored samples
 * refreshUI slides the 3000-point display window and recomputes HearView coordinates. init
 * allocates the buffers and registers the three receivers, and onDestroyView unregisters them. The
 * buttons start or stop a test, request history and switch between live and past views;
 * availability depends on the MyApplication.flag preference and the band's connection state.
 */
package com.valmetix.life.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmetix.life.R;
import com.valmetix.life.activity.GuideActivity;
import com.valmetix.life.activity.MainActivity;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.EcgNative;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.MyHandler;
import com.valmetix.life.tool.ResolveData;
import com.valmetix.life.tool.WristBandDevice;
import com.valmetix.life.view.CharPastHeartRate;
import com.valmetix.life.view.HearView;
import com.valmetix.life.widget.ActionDialog;
import com.valmetix.life.widget.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HeartRateFragment extends BaseFragment implements View.OnClickListener {
  private static final long SHOW_TIME = 10000; // millisecond
  private static final int TransferSize = 20;
  private MyHandler.HeartInterface HF;
  private Button liveBtn, pastBtn;
  private TextView heartBtn, textOne, textTwo, textThree, textTitle, textTime;
  private FrameLayout layout;
  private RelativeLayout goneLayout;
  private LinearLayout pastLayout;
  private HearView heartView;
  private CharPastHeartRate pastHeartRate;
  public short mHeartRate;
  private Context context;
  private int sum;
  private List<Integer> list;
  private TextView avgText;
  private ActionDialog dialog;
  private boolean isStart = false;
  private long time, start;

  // for heart rate data
  public short[] hearrate;
  public short[] tempBuf;
  private short[] ecgData;
  private Bundle saveState;

  private UIThread uiThread;
  public Runnable startCapture;
  public byte[] dataBuffer = new byte[16];

  private int displayLength = 3000;

  // algorithm data
  private final int fs = 250;
  /**
   * Two seconds of samples at fs, so 500; tempBuf is sized one larger than this.
   */
  private final int DEFAULT_ALGO_SIZE = 2 * fs;
  private final short datasPerSec = 250;

  // display data buffer
  private short[] ecgBuffer;// for all data
  private short[] displayDataBuff;// for display

  /**
   * 3750 samples; storedOffset and getOffset wrap from 3749 back to 0, so slot 3750 of ecgBuffer
   * is never written.
   */
  private final int bufferSize = 15 * datasPerSec; // buffer 15 seconds

  public short winOffset = 0; // for window
  /**
   * Write index into the ecgBuffer ring, advanced only when EcgNative delivers a processed block.
   */
  public int storedOffset = 0; // for store to ecgBuffer
  /**
   * Read index into the same ring, advanced 250 samples per refreshUI call by forwardData.
   */
  public int getOffset = 0; // for getOffset from ecgBuffer

  public int dispOffset = 0; // for displayOffset to displayDataBuff

  public boolean firstLoad = true;

  /**
   * Fill counts for savedBufA and savedBufB, capped at 1024 entries each in dataReceiver.
   */
  public int saveOffsetA = 0, saveOffsetB = 0;
  public boolean abFlag = false;
  private final float adcMax = 1024;
  /**
   * Vertical factor for stored samples, recomputed from the view height on every pre-draw as
   * height / 399.0; a height of 798 gives 2.0.
   */
  private double scale = 1.0;
  public short[] savedBufA, savedBufB;

  public int newHeartRate;

  public static float ecg_yscale = 1.0f;
  public static float ecg_xscale = 1.0f;

  public static int width = 0, height = 0;

  //Brodcast: HEART_PAST_FINALLY
  BroadcastReceiver pastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // ResolveData.descending is given the shared history list before a new CharPastHeartRate is
      // built from it and swapped into the frame in place of its previous content.
      if (intent.getAction().equals("com.youhong.HEART_PAST_FINALLY")) {
        try {
          ResolveData.descending(MyApplication.heartPastHeart);
        } catch (ParseException e) {
          e.printStackTrace();
        }
        pastHeartRate = new CharPastHeartRate(context,
            MyApplication.heartPastHeart, MyApplication.heartNumber);
        layout.removeAllViews();
        layout.addView(pastHeartRate.getView());

      }
    }
  };

  //Brodcast: NEW_HEART_RATE
  BroadcastReceiver newHeartReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.youhong.NEW_HEART_RATE")) {

        String ss = intent
            .getStringExtra("com.youhong.Receiver.DATA");
        newHeartRate = Integer.parseInt(ss);

        String str;
        // The value 255 is shown in no field and kept out of the list, so it never affects
        // maximum, minimum or average.
        if (newHeartRate != 255) {
          str = Integer.toString(newHeartRate);
          textOne.setText(str);
          list.add(newHeartRate);
        }
        // the whole list is summed again, so start from zero
        sum = 0;
        sampleCount = 0;
        for (int i = 0; i < list.size(); i++) {
          textTwo.setText(Collections.max(list).toString());
          textThree.setText(Collections.min(list).toString());
          sum = sum + list.get(i);
          sampleCount ++;
          // Integer division: readings 70, 75 and 81 sum to 226, giving 226 / 3 = 75. With an
          // empty list the loop body never runs and all three fields keep their old text.
          avgText.setText(sum / sampleCount + "" );
          LogUtils.i("sum=" + sum + ",size=" + list.size());
        }
      }
    }
  };

  // Brodcast: ECG data from the band
  BroadcastReceiver dataReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.youhong.ACTION_DATA_AVAILABLE")) {
        byte[] value = intent.getByteArrayExtra("com.youhong.EXTRA.DATA");
        final short temp = (short) (value[0] & 0xFF);
        // Only packets whose first byte, read unsigned, equals 169 are handled; all others are
        // ignored.
        if (temp == 169) {
          // The 16 bytes are copied into the shared dataBuffer field, which the posted Runnable
          // reads later on the UI thread.
          for (int i = 0; i <= 15; i++) {
            dataBuffer[i] = value[i];
          }
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Bytes 1 to 14 are the samples, so each packet carries 14 unsigned values in the
              // range 0 to 255; bytes 0 and 15 are not fed to the algorithm.
              for (int i = 1; i < 15; i++) {

                short temp = (short) (dataBuffer[i] & 0xFF);
                // Samples go into savedBufA until it reaches 1024 entries; abFlag then routes them
                // to savedBufB until that also reaches 1024.
                if (abFlag == false && saveOffsetA < 1024 && savedBufA != null) {
                  savedBufA[saveOffsetA++] = temp;
                }
                if (abFlag == true && saveOffsetB < 1024 && savedBufB != null) {
                  savedBufB[saveOffsetB++] = temp;
                }
                if (saveOffsetA >= 1024){
                  abFlag = true;
                }
                if (saveOffsetB >= 1024){
                  abFlag = false;
                }
                // Every sample is pushed to the native algorithm, whether or not it was also
                // saved.
                EcgNative.EcgInserData(temp);
                int sd = EcgNative.EcgProcessData(tempBuf, hearrate);
                if (sd == 1) {// a processed block is ready in tempBuf
                  mHeartRate = hearrate[0];
                  for (int i1 = 0; i1 < DEFAULT_ALGO_SIZE; i1++) {
                    // tempBuf[i1] / 5 is integer division before scaling: 103 / 5 = 20, and with
                    // scale 2.0 the stored value is 40.
                    ecgBuffer[storedOffset] = (short) (tempBuf[i1] / 5 * scale);
                    if (storedOffset >= bufferSize - 1) {
                      storedOffset = 0;
                    } else {
                      storedOffset++;
                    }
                    // Blocks hold 500 samples and the ring length 3750 is a multiple of 250, so
                    // each block triggers refreshUI exactly twice.
                    if (storedOffset % datasPerSec == 0) {
                      refreshUI();
                    }
                  }
                }
              }
            }
          });
        }
      }
    }
  };
  int sampleCount = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.heart_rate_new_page, container, false);
    init(view);
    return view;
  }

  private void init(View view) {
    // The stored preference decides whether the test and history actions are allowed; it defaults
    // to false when the key is absent.
    MyApplication.flag = getActivity().getSharedPreferences("HEART_NOMAL",
        Context.MODE_PRIVATE).getBoolean("heart_boolean", false);
    liveBtn = (Button) view.findViewById(R.id.heart_live_btn);
    liveBtn.setOnClickListener(this);
    pastBtn = (Button) view.findViewById(R.id.heart_past_btn);
    pastBtn.setOnClickListener(this);
    heartBtn = (TextView) view.findViewById(R.id.heart_rate_btn);
    heartBtn.setOnClickListener(this);
    goneLayout = (RelativeLayout) view.findViewById(R.id.gone_view);
    layout = (FrameLayout) view.findViewById(R.id.heart_contentframe);
    layout.addView(new HearView(getActivity(), null));
    heartView = (HearView) view.findViewById(R.id.heart_one_view);
    avgText = (TextView) view.findViewById(R.id.heart_rate_avgss);
    textOne = (TextView) view.findViewById(R.id.heart_one_tv);
    textTwo = (TextView) view.findViewById(R.id.heart_two_tv);
    textThree = (TextView) view.findViewById(R.id.heart_three_tv);
    textTime = (TextView) view.findViewById(R.id.heart_time_tv);

    pastLayout = (LinearLayout) view.findViewById(R.id.lllll);

    // All three receivers are registered against the activity here and unregistered together in
    // onDestroyView.
    IntentFilter updateIntent = new IntentFilter();
    updateIntent.addAction("com.youhong.ACTION_DATA_AVAILABLE");
    getActivity().registerReceiver(dataReceiver, updateIntent);

    IntentFilter pastIntent = new IntentFilter();
    pastIntent.addAction("com.youhong.HEART_PAST_FINALLY");
    getActivity().registerReceiver(pastReceiver, pastIntent);

    IntentFilter NewRateIntent = new IntentFilter();
    NewRateIntent.addAction("com.youhong.NEW_HEART_RATE");
    getActivity().registerReceiver(newHeartReceiver, NewRateIntent);

    list = new ArrayList<>();
    mHeartRate = 0;
    // Each buffer is allocated once here; the draw path indexes displayDataBuff from 0 to 2999 and
    // ecgBuffer from 0 to 3749.
    displayDataBuff = new short[displayLength + 1];
    ecgBuffer = new short[bufferSize + 1];
    tempBuf = new short[DEFAULT_ALGO_SIZE + 1];
    hearrate = new short[2];
    savedBufA = new short[1024];
    savedBufB = new short[1024];
    ViewTreeObserver Observer = heartView.getViewTreeObserver();
    // The listener returns true so drawing continues; it only records width, height and scale for
    // updateGraphic and the sample scaling.
    Observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        width = heartView.getMeasuredWidth();
        height = heartView.getMeasuredHeight();
        scale = height / 399.0;

        return true;
      }

    });
    EcgNative.EcgIni(50);

    pastHeartRate = new CharPastHeartRate(getActivity(),
        MyApplication.heartPastHeart, MyApplication.heartNumber);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    try {
      getActivity().unregisterReceiver(dataReceiver);
      getActivity().unregisterReceiver(pastReceiver);
      getActivity().unregisterReceiver(newHeartReceiver);
      displayDataBuff = null;
      ecgBuffer = null;
      tempBuf = null;
      // Releasing the coordinate arrays and buffers means refreshUI must not run after this point.
      heartView.x = null;
      heartView.y = null;
    } catch (Exception e) {

    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {

      case R.id.heart_rate_btn://id: heart_rate_btn, activity or heart rate
        // Each branch needs a connected band; otherwise only a toast is shown and no state
        // changes.
        if (WristBandDevice.getInstance(getActivity()).isConnected()) {
          if (MyApplication.flag) {//normal user
            if (isStart) {//heart rate testing
              WristBandDevice.getInstance(getActivity()).
                  writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND,
                      152);
              heartBtn.setText(R.string.activity_start);
              isStart = false;
              MainActivity.activityOrHeart = true;
              // Elapsed time since the start tap: 125000 ms becomes 125 s, formatted by
              // formatElapsedTime as 02:05.
              time = System.currentTimeMillis() - start;
              LogUtils.i("APP", "time====" + time);
              String ss = DateUtils.formatElapsedTime(time / 1000); // the measuring time, mm:ss
              textTime.setText(ss);
              pastBtn.setClickable(true);
            } else {

              // MainActivity.activityOrHeart is a shared gate: a test starts only while it is
              // true, it is set false during the test and restored on stop.
              if (MainActivity.activityOrHeart) {
                start = System.currentTimeMillis();
                // Sends the value 153 to the band, then records the running state and disables the
                // history button until stop.
                WristBandDevice.getInstance(getActivity()).
                    writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND,
                        153);
                heartBtn.setText(R.string.activity_stop);
                isStart = true;
                pastBtn.setClickable(false);
                MainActivity.activityOrHeart = false;
              }

            }

          } else {//add user, no authority

            new AlertDialog(getActivity())
                .builder()
                .setMsg(
                    getResources().getString(R.string.heart_reminder))
                .setNegativeButton("OK", new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                  }
                }).show();

          }

        } else {//bracelet unconnected
          Toast.makeText(getActivity(), R.string.bluetooth_connectionfail,
              Toast.LENGTH_SHORT).show();
        }

        break;

      case R.id.heart_live_btn://id: heart_live_btn, live data
        // Switching to live hides the history panel, puts a new HearView in the frame and empties
        // both shared history lists.
        pastLayout.setVisibility(View.GONE);
        layout.removeAllViews();
        layout.addView(new HearView(getActivity(), null));
        MyApplication.heartPastHeart.clear();
        MyApplication.heartNumber.clear();
        break;

      case R.id.heart_past_btn://id: heart_past_btn, history data
        if (MyApplication.flag) {
          layout.removeAllViews();
          // Sets heartRateNumber to 1 and starts a history request with 0x96. The progress dialog
          // closes after SHOW_TIME, 10 seconds, whether or not data has arrived, and the chart
          // itself appears when the HEART_PAST_FINALLY broadcast comes in.
          if (getWristband().isConnected()) {//connected
            dialog = new ActionDialog(getActivity()).builder();
            dialog.show();
            MyApplication.heartRateNumber = 1;
            ResolveData.getHeartRateThread((byte) 0x96,
                getActivity());// ui and data thread
            new Handler().postDelayed(new Runnable() {

              @Override
              public void run() {
                dialog.dismiss();
              }
            }, SHOW_TIME);
          } else {//unconnected
            Toast.makeText(getActivity(), R.string.bluetooth_connectionfail,
                Toast.LENGTH_SHORT).show();
          }
          pastLayout.setVisibility(View.VISIBLE);
          // The shared history lists are cleared right after the request is started, on both
          // connected and unconnected paths.
          MyApplication.heartNumber.clear();
          MyApplication.heartPastHeart.clear();
        } else {

          // Users without the flag get one of two reminder texts, chosen by GuideActivity.addE3.
          if (GuideActivity.addE3) {
            new AlertDialog(getActivity())
                .builder()
                .setMsg(
                    getResources().getString(R.string.add_reminder))
                .setNegativeButton("OK", new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                  }
                }).show();
          } else {
            new AlertDialog(getActivity())
                .builder()
                .setMsg(
                    getResources().getString(R.string.heart_reminder))
                .setNegativeButton("OK", new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                  }
                }).show();

          }
        }

        break;

      default:
        break;
    }
  }

  private WristBandDevice getWristband() {
    return WristBandDevice.getInstance(getActivity());
  }

  public void refreshUI() {
    // Order matters: new samples are shifted into the window before coordinates are recomputed
    // from it.
    forwardData();
    updateGraphic();
    layout.removeAllViews();
    layout.addView(heartView);// here must set it again
  }

  // forward display data
  private void forwardData() {
    // Drops the oldest 250 points by copying indices 250 to 2999 down to 0 to 2749.
    for (int i = fs; i < displayLength; i++) {
      displayDataBuff[i - fs] = displayDataBuff[i];
    }
    // Fills the freed tail, indices 2750 to 2999, with the next 250 ring samples; the window
    // covers 3000 points, 12 seconds at 250 per second.
    for (int i = displayLength - fs; i < displayLength; i++) {
      displayDataBuff[i] = ecgBuffer[getOffset];
      if (getOffset >= bufferSize - 1) {
        getOffset = 0;
      } else {
        getOffset++;
      }
    }
  }

  private void updateGraphic() {
    int i = 0;
    for (i = 0; i < displayLength; i++) {
      float y = displayDataBuff[i];
      // 1920 / 768 is 2.5, so a sample of 100 with ecg_yscale 1 rises 250 pixels above the
      // baseline at height / 2 + 32.
      y = 1920.0f * y * ecg_yscale / 768.0f;
      heartView.y[i] = height / 2 + 32 - y;
      // Each point advances 160 * ecg_xscale / 250 = 0.64 pixels, so with a scale of 1 the last
      // point, 2999, sits at about 1919.4.
      heartView.x[i] = i * 32 * 5 * ecg_xscale / 250.0f;
    }
  }

  private class UIThread extends Thread {
    @Override
    public void run() {
      Message message = new Message();
      message.what = 2;
    }
  }

  /**
   * Parses every string with the English-locale pattern, sorts the resulting dates chronologically
   * and formats them back with the same pattern. Duplicates are kept, and the first string that
   * does not match throws ParseException.
   */
  public static List<String> sort(List<String> arg) throws ParseException {
    List<String> lstRet = new ArrayList<String>();
    List<Date> lst = new ArrayList<Date>();
    SimpleDateFormat df = new SimpleDateFormat("HH:mm MMMdd,yy",
        Locale.ENGLISH);
    for (String str : arg) {
      Date d = df.parse(str);
      lst.add(d);
    }
    Collections.sort(lst);
    for (Date d : lst) {
      String t = df.format(d);
      lstRet.add(t);
    }
    return lstRet;
  }

  /**
   * Raw Comparator that casts both arguments to String and orders them by String.compareTo,
   * lexicographic by character code; a non-String argument throws ClassCastException.
   */
  public class sortCollection implements Comparator {
    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object lhs, Object rhs) {
      String one = (String) lhs;
      String two = (String) rhs;
      return one.compareTo(two);
    }
  }
}
