/*
 * Shows a screen with back, Facebook, Twitter and email buttons that share the user's daily
 * activity figures through ShareSDK, and keeps those figures current from the wristband. On
 * creation it starts ShareSDK, copies an image asset into app storage to use as the share image,
 * and registers a handler with the WristBandDevice singleton. That handler's callback,
 * StepDataListener, parses each incoming reading into static fields of MyApplication. A click on a
 * share button builds its text from those same static fields and hands it to the chosen platform,
 * with this activity as the result listener. ShareSDK results come back through onComplete,
 * onCancel or onError, which post a message code through UIHandler to handleMessage, and
 * handleMessage shows a Toast.
 */
package com.valmetix.life.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.twitter.Twitter;

import com.valmetix.life.R;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.myapplication.MyApplication;
import com.valmetix.life.tool.LogUtils;
import com.valmetix.life.tool.MyHandler;
import com.valmetix.life.tool.WristBandDevice;
import com.mob.tools.utils.UIHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**The main sharing interface
 */
public class SharingActivity extends Activity implements View.OnClickListener, PlatformActionListener, Handler.Callback {

    private ImageView backIv,faceBookIv,twitterIv,emailIv;

    /**
     * Used only by initImagePath, where it is appended straight to a directory path, so it has to
     * keep its leading slash.
     */
    private static final String File_NAME = "/menu_app.png";// 要保存的文件名
    /**
     * Absolute path of the share image, set in onCreate from copyBigData and read by the Facebook
     * and email cases; if the copy throws on a first run it stays null, and those shares go out
     * with a null image path.
     */
    public static  String TEST_IMAGE;
    /**
     * Message codes that the platform callbacks post through UIHandler and that handleMessage
     * switches on to choose a Toast.
     */
    private static final int SHARE_SUCCESS = 1;
    private static final int SHARE_CANCEL = 2;
    private static final int SHARE_ERROR = 3;
    /**
     * Static, so each new instance's init replaces it, and WristBandDevice is then pointed at the
     * newest handler.
     */
    private static MyHandler myHandler;
    private static int steps ;
    private StepDataListener dataListener;
    private Bitmap bitmap;
    /**
     * Kept so StepDataListener, an inner class, can reach the WristBandDevice singleton when it
     * writes back to the device.
     */
    private Context context;
    private static final short ACTION_FACEBOOK = 2;
    private static final short ACTION_TWITTER = 8;
    private Platform.ShareParams params;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android refuses window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sharing_view);
        context = SharingActivity.this;
        // ShareSDK has to be initialised here before any getPlatform call in onClick can return a
        // usable platform.
        ShareSDK.initSDK(this);
        try {
            // Runs before init wires the buttons, so the image path is ready before any click can
            // read it.
            TEST_IMAGE = copyBigData("menu_app.png",this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        init();

    }
    /**
     * Every call returns the shared device instance for this context, so the handler registered
     * here is the one the device uses.
     */
    private WristBandDevice getWristBand() {
        return WristBandDevice.getInstance(this);
    }
    private void init(){
        backIv = (ImageView) findViewById(R.id.sharing_back);
        backIv.setOnClickListener(this);
        faceBookIv = (ImageView) findViewById(R.id.sharing_facebook);
        faceBookIv.setOnClickListener(this);
        twitterIv = (ImageView) findViewById(R.id.sharing_twitter);
        twitterIv.setOnClickListener(this);
        emailIv = (ImageView) findViewById(R.id.sharing_email);
        emailIv.setOnClickListener(this);
        // The order matters: the handler is created, registered with the device, and only then
        // given dataListener as the callback that receives parsed readings.
        myHandler = new MyHandler(this);
        getWristBand().setActivityHandler(myHandler);
        dataListener = new StepDataListener();
        myHandler.setCallback(dataListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View view) {
        // Each share case builds a fresh ShareParams, so nothing carries over from one click to
        // the next.
        switch (view.getId()){
            case R.id.sharing_back:
                finish();
                break;
            case R.id.sharing_facebook:
                Platform.ShareParams sps = new Platform.ShareParams();
                // The text combines goal percentage, steps, distance, calories and time from
                // MyApplication as last stored, and USA picks the unit, Mile when true and Km
                // otherwise.
                if (MyApplication.flag){
                    if(MyApplication.USA ==false){
                        sps.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Km"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                    }else{
                        sps.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Mile"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                    }
                }else{
                    if(MyApplication.USA ==false){
                        sps.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Km"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                    }else{
                        sps.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Mile"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                               + "www.stride-share.example");
                    }
                }
                // May be null if copying the asset failed in onCreate.
                sps.setImagePath(TEST_IMAGE);
                Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
                facebook.setPlatformActionListener(this); // 设置分享事件回调
                // Only starts the share; its outcome arrives later through onComplete, onCancel or
                // onError on this activity.
                facebook.share(sps);  // 执行图文分享
                break;
            case R.id.sharing_twitter:
                // The Twitter case sets text only and gives no image path.
                Platform.ShareParams spss = new Platform.ShareParams();
                if (MyApplication.flag){
                    if(MyApplication.USA ==false){
                        spss.setText("Ik heb" + MyApplication.sharedGoal+
                                     "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Km"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                     + "www.stride-share.example"
                                    );

                    }else{
                        String cc = "Using the MOTION Activity Tracker I took "+ MyApplication.sharedStep+" steps,walked "+
                                      MyApplication.sharedDistance+" mile"+" in "+MyApplication.sharedTime+
                                      " amount of time"+",and reached my daily activity goal "+ MyApplication.sharedGoal+" %!";
                        spss.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Mile"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example"
                        );
                        LogUtils.i("APP", "cccc" + String.valueOf(cc.length()));
                    }
                }else{
                    if(MyApplication.USA ==false){
                        spss.setText("Ik heb" + MyApplication.sharedGoal+
                                     "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Km"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                     + "www.stride-share.example"
                        );
                    }else{
                        spss.setText("Ik heb" + MyApplication.sharedGoal+
                                     "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Mile"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                     + "www.stride-share.example"
                        );
                    }
                }

                Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
                twitter.setPlatformActionListener(this); // 设置分享事件回调
                twitter.share(spss);  // 执行分享

                break;
            case R.id.sharing_email:
                // Besides the text and image, the email share also sets a title.
                final Platform.ShareParams params = new Platform.ShareParams();

                if (MyApplication.flag){
                    if(MyApplication.USA==true){
                        params.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Mile"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                        LogUtils.e("APP", "steps----" + MyApplication.sharedStep);
                    }else{
                        params.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Km"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                    }
                }else{
                    if(MyApplication.USA==true){
                        params.setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Mile"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                    }else{
                        params. setText("Ik heb" + MyApplication.sharedGoal+
                                "% van mij dag activiteit behaald met mijn StrideOne tracker."+"("+MyApplication.sharedStep+ " stappen"+","+MyApplication.sharedDistance+"Km"+","+MyApplication.sharedCalories+"Kcal"+","+MyApplication.sharedTime+"Tijd"+")"
                                + "www.stride-share.example");
                    }
                }
                // Uses the same copied asset path as the Facebook case.
                params.setImagePath(TEST_IMAGE);
                params.setTitle("Share My Activity Data");
                Platform email= ShareSDK.getPlatform(Email.NAME);
                email.setPlatformActionListener(this);
                email.share(params);
                break;
            default:
                break;
        }
    }

    /**
     * Receives string readings from MyHandler and turns them into the shared figures that onClick
     * later puts into share text.
     */
    private class StepDataListener implements MyHandler.RealTimeCallback {
        @Override
        public void set(ArrayList<String> strList){
            if(strList != null) {
                int size=strList.size();
               try {
                   // Only lists of exactly four entries are processed; a list of three passes this
                   // check and then fails the inner one, so nothing changes.
                   if (size >= 3) {
                       if(strList.size()==4){
                           // Only entry 0 is checked for emptiness; the other entries are checked
                           // only for null, so an empty string there throws NumberFormatException,
                           // and the catch below then skips the remaining fields and the device
                           // write.
                           if(!TextUtils.isEmpty(strList.get(0))){
                               MyApplication.sharedStep=Integer.parseInt(strList.get(0));   //步数
                           }
                           if(strList.get(1)!=null){
                               // Raw calories are divided by 100 and kept to one decimal, for
                               // example "1234" gives 12.34, formatted as "12.3".
                               String clar =new DecimalFormat("##0.0").format(Float.valueOf(strList.get(1)) / 100f);
                               MyApplication.sharedCalories=Float.parseFloat(clar);        //卡路里
                           }
                           if (strList.get(2)!= null) {      //距离的转换
                               Log.e("APP", "运行到这里 clar");
                               Log.e("APP", "运行到这里 sharedStep=="+MyApplication.sharedStep);
                               // For USA the raw value is scaled by 0.621 and divided by 100, then
                               // kept to at most two decimals, for example "1000" gives 6.21.
                               if(MyApplication.USA){
                                   DecimalFormat dd =new DecimalFormat("#.##");
                                   MyApplication.sharedDistance = Float.parseFloat(dd.format(0.621*Float.valueOf(strList.get(2))/100));       //分享的距离
                               }else{
                                   // Otherwise the value is rounded to a whole number and divided
                                   // by 100, for example "1234" gives 12.34.
                                   MyApplication.sharedDistance = Float.parseFloat(String.valueOf(Math.round(Float.valueOf(strList.get(2)) / 1000f * 1000f) / 100.00).trim());       //分享的距离
                               }
                           }
                           String time;
                           if(strList.get(3)!=null) {
                               // The raw integer is split by 60 and each part is zero-padded to
                               // two digits, for example "125" gives "02:05"; "6000" gives
                               // "100:00", because only single digits are padded.
                               String one = String.valueOf(Integer.valueOf(strList.get(3))/60);
                               String two = String.valueOf(Integer.valueOf(strList.get(3))%60);
                               if(one.length()==1){
                                   one="0"+one;
                               }
                               if(two.length()==1){
                                   two="0"+two;
                               }
                               time = one+":"+two;
                               MyApplication.sharedTime=time;
                           }
                            // The goal percentage comes from the first flag that is set, checked
                            // in the order distance, step, calories; if none is set, sharedGoal
                            // keeps its old value.
                            if(MyApplication.distanceGoal){
                                MyApplication.sharedGoal =(int) ((MyApplication.sharedDistance*100)/ MyApplication.sportDistance);

                            }else if(MyApplication.stepGoal){
                                // The percentage is truncated, for example 5000 steps against a
                                // target of 10000 gives 50, and 7999 against 10000 gives 79.
                                MyApplication.sharedGoal = (MyApplication.sharedStep*100)/ MyApplication.sportStep ;

                            }else if(MyApplication.caloriesGoal){
                                MyApplication.sharedGoal =(int) ((MyApplication.sharedCalories*100)/ MyApplication.sportCalories);

                            }
                        // Reached only when every earlier step of a four-entry reading parsed
                        // without throwing; it sends the value 10 to the device using the two
                        // Constant UUIDs.
                        WristBandDevice.getInstance(context).writeDataToPedometer(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, 10);
                        }
                    }
                }catch (Exception e){

                }
            }
        }
    }

    //将assets中的文件复制到应用的files目录下
    public static String copyBigData(String fileName, Context context) throws IOException {
        // The copy runs only when the target file is absent; an existing file, whatever its
        // contents, is reused as is, and its absolute path is returned either way.
        File path = context.getFilesDir();
        File fs = new File(path, fileName);
        if (!fs.exists()) {
            OutputStream myOutput = new FileOutputStream(fs);
            InputStream myInput = context.getAssets().open(fileName);
            int length = -1;
            byte[] buffer = new byte[1024];

            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read into the 1024-byte buffer.
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
            myInput.close();
            myOutput.close();
        }

        return fs.getAbsolutePath();
    }
    /**
     * Chooses the external storage root when it is mounted and exists, and falls back to the
     * application's files directory otherwise.
     */
    private void initImagePath() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    && Environment.getExternalStorageDirectory().exists()) {
                TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File_NAME;
            } else {
                TEST_IMAGE = getApplication().getFilesDir().getAbsolutePath()
                        + File_NAME;
            }
            File file = new File(TEST_IMAGE);
            // The drawable is written as a quality-100 JPEG only when the file is missing, so
            // later calls reuse the existing file.
            if (!file.exists()) {
                file.createNewFile();
                Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.menu_app);
                FileOutputStream fos = new FileOutputStream(file);
                pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure leaves the path null instead of pointing at a file that may be partly
            // written.
            TEST_IMAGE = null;
        }
    }

    /**
     * Reached only from the UIHandler messages posted by the platform callbacks; codes other than
     * the three share codes show nothing, and false is returned in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SHARE_SUCCESS:
                LogUtils.i("", "arg1 = 分享成功");
                Toast.makeText(this, "Shared successfully", Toast.LENGTH_SHORT)
                        .show();
                break;
            case SHARE_CANCEL:
                LogUtils.i("", "arg1 = 取消分享");
                Toast.makeText(this, "Stop sharing", Toast.LENGTH_SHORT).show();
                break;
            case SHARE_ERROR:
                LogUtils.i("APP", "arg1 = 分享错误");
                Toast.makeText(this, "Failed to share", Toast.LENGTH_SHORT).show();
                break;
        }
        return false;
    }

    /**
     * 在操作取消时回调
     *
     * @param arg0
     *            要被回调的平台对象
     * @param arg1
     *            平台对应的行为代码
     */
    @Override
    public void onCancel(Platform arg0, int arg1) {
        // Only action code 9 leads to the cancel Toast; cancels with any other code are ignored.
        if (arg1 == 9) {
            UIHandler.sendEmptyMessage(SHARE_CANCEL, this);
        }
    }

    /**
     * 在操作成功时回调
     *
     * @param platform
     *            要被回调的平台对象
     * @param action
     *            平台对应的行为代码
     * @param res
     *            操作相关的结果数据
     */
    @Override
    public void onComplete(Platform platform, int action,
                           HashMap<String, Object> res) {
        // Action codes 9 and 1 both post the success message, and any other code is ignored.
        if (action == 9) {
            UIHandler.sendEmptyMessage(SHARE_SUCCESS, this);
            LogUtils.i("", "响应分享事件");
        }
        if (action == 1) {
            LogUtils.i("", "响应分享文本事件");
            UIHandler.sendEmptyMessage(SHARE_SUCCESS, this);
            LogUtils.i("", "..");
        }
    }

    /**
     * 在操作发生错误时回调 throwable包含了错误相关的描述信息
     *
     * @param platform
     *            要被回调的平台对象
     * @param action
     *            平台对应的行为代码
     * @param throwable
     *            错误相关的描述信息,包含了错误相关的描述信息
     */
    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // The error is logged for every action, but only action code 9 leads to the failure Toast.
        throwable.printStackTrace();
        System.out.println("+++++" + throwable);
        if (action == 9) {
            UIHandler.sendEmptyMessage(SHARE_ERROR, this);
        }
    }
}
