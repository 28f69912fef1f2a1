/*
 * Decodes checksummed packets from a wristband and turns them into UI messages, broadcasts and
 * Pedometer database records. It also drives a multi-step history sync by writing the next request
 * whenever a reply arrives. DecodeRecvData checks each packet and then switches on its first byte.
 * Acknowledgements and live values go to WristBandDevice.mActivityHandler as Bundles, while
 * history replies are merged into records through SaveDataBase. The sync is a chain: command 67
 * replies fill 96 fifteen-minute sleep or step slots and then trigger command 7, whose part 1
 * triggers command 8, which restarts command 67 while MyApplication.saveDataTimes stays
 * non-negative. State is shared through static fields here, in MyApplication and in Tool, so
 * packet order matters: command 7 part 0 must come before part 1, and part 1 before command 8.
 */
package com.valmetix.life.tool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.valmetix.life.calendar.CalendarUtil;
import com.valmetix.life.entiy.Constant;
import com.valmetix.life.entiy.Pedometer;
import com.valmetix.life.myapplication.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ResolveData {



    /**
     * Date of the last command 7 part 1 record in two-digit-year yy-MM-dd form; command 8 reads it
     * back to find the record its goal belongs to, so part 1 must be decoded first.
     */
    private static String timeGoal="";
    /**
     * Interrupted and cleared by stopGetRate when the heart history read ends.
     */
    private static  Thread  heartThread;
    /**
     * Current history-sync writer thread; syncDataThread replaces it and syncThreadStop clears it.
     */
    private static  Thread  mThread;
    private static final String TAG = ResolveData.class.getSimpleName();
    /**
     * Reply list handed to the handler inside a Bundle; DecodeRecvData gives it a new instance for
     * each packet, so a Bundle already sent never sees later additions.
     */
    private static ArrayList<String> data = new ArrayList<>();
    /**
     * Counts command 67 replies; reaching 96 ends the day's segment pass even if segment 95 never
     * arrives, and each sync thread overwrites it with nCurDataCount once its write returns.
     */
    private static int sleepDataLength = 0;
    private static int nLastDataCount = 0;
    /**
     * Packets decoded since the last syncDataThread call, which resets it to zero.
     */
    private static int nCurDataCount =0;

    // 转换bytes到String
    public static String bytesToString(byte[] bytes) {
        StringBuffer stringBuilder = new StringBuffer();
        for(Byte byteChar : bytes) {
            // %02X prints a Byte as its unsigned value, so each byte gives exactly two uppercase
            // hex digits; {0x0A, (byte)0xFF} becomes "0AFF".
            stringBuilder.append(String.format("%02X", byteChar));
        }
        return stringBuilder.toString();
    }



    // 转换bytes到String
    public static String VersionToString(byte[] bytes) {
        StringBuffer stringBuilder = new StringBuffer();
            // The loop stops before the last byte, the checksum, and prints each remaining byte as
            // an uppercase character through %C.
            for(int i=0;i<bytes.length-1;i++){
                String ss  = String.format("%C",bytes[i]);
                stringBuilder.append(ss);
            }

        LogUtils.i("APP","版本号===----"+stringBuilder.toString());
        return stringBuilder.toString();
    }


    /**
     * The checksum is the low eight bits of the sum of every byte except the last; packets shorter
     * than 16 bytes or with a mismatching checksum are dropped without any reply or message.
     */
    public static void DecodeRecvData(byte[] data,  Context mContext) {
        LogUtils.i(TAG,"返回原始数据:"+bytesToString(data));
        ArrayList<Byte> arr = new ArrayList<>();
        //累加校验，最后一个字节是校验位，不参与累加
        int len = 0;
        nCurDataCount++;
        int nDataSize = data.length;
        for (int i = 0; i < data.length; i++) {
            arr.add(data[i]);
            if(i<(nDataSize-1)) {
                // Summing signed bytes keeps the same low eight bits as summing their unsigned
                // values; bytes 0x10 and 0xF5 add up to 16 + -11 = 5, which matches a checksum
                // byte of 0x05.
                len += data[i];
            }
        }

        ResolveData.data = new ArrayList<>(); // each packet's bundle keeps its own list
        // The 16-byte minimum also guarantees that the fixed indexes read below, up to data[14],
        // exist.
        if(nDataSize<16 || (data[nDataSize-1]&0xff)!=(len&0xff)){
            return;
        }


        switch (data[0]) {
            case 72:
                Bundle bundle72 = new Bundle();
                Message m72 = Message.obtain(WristBandDevice.mActivityHandler, 4);
                // Three-byte big-endian count: bytes 0x00, 0x01, 0x2C give 1*256 + 44 = 300. The
                // four values go to handler code 4 under HOME_TIMES in the order steps, calories,
                // distance, activity time.
                ResolveData.data.add(String.valueOf((data[1]& 0xff)*256*256+(data[2]& 0xff)*256 +(data[3]& 0xff)));//步数
                ResolveData.data.add(String.valueOf((data[7]& 0xff)*256*256+(data[8]& 0xff)*256 +(data[9]& 0xff)));//卡路里
                ResolveData.data.add(String.valueOf((data[10]& 0xff)*256*256+(data[11]& 0xff)*256 +(data[12]& 0xff)));//距离
                ResolveData.data.add(String.valueOf((data[13]& 0xff)*256 +(data[14]& 0xff)));//活动时间
                bundle72.putStringArrayList("HOME_TIMES", ResolveData.data);
                m72.setData(bundle72);
                m72.sendToTarget();
                break;

            case 66://获取用户信息
                String[] str66 = new String[6];
                Bundle bundle66 = new Bundle();
                Message m66 = Message.obtain(WristBandDevice.mActivityHandler, 8);
                // The first five fields are the single unsigned bytes 1 to 5, as decimal strings.
                for (int i = 0; i < 5; i++) {
                    str66[i] = String.valueOf(data[i+1] & 0xff);
                }
                // Bytes 6 to 11 form a six-byte big-endian number; the 256L factors keep the top
                // three terms in long arithmetic, since 256 to the fifth power does not fit in an
                // int.
                str66[5] = String.valueOf((data[6]& 0xff)*256L*256*256*256*256+ (data[7]& 0xff)*256L*256*256*256+(data[8]& 0xff)*256L*256*256+(data[9]& 0xff)*256*256 +(data[10]& 0xff)*256+(data[11]& 0xff));
                bundle66.putStringArray("GET_USER_INFO", str66);
                m66.setData(bundle66);
                m66.sendToTarget();
                break;
            case 61://设置设备
                Bundle bundle6 = new Bundle();
                Message m6 = Message.obtain(WristBandDevice.mActivityHandler, 11);
                // Acknowledgement replies each send a one-element list under their own key and
                // handler code; the key tells the receiver which setting the device accepted.
                ResolveData.data.add("ok");
                bundle6.putStringArrayList("SET_DEVICE", ResolveData.data);
                m6.setData(bundle6);
                m6.sendToTarget();
                break;

            case 1://1. 设置腕带时间
                Bundle bundle7 = new Bundle();
                Message m7 = Message.obtain(WristBandDevice.mActivityHandler, 10);
                ResolveData.data.add("ok");
                bundle7.putStringArrayList("SET_TIME", ResolveData.data);
                m7.setData(bundle7);
                m7.sendToTarget();
                break;
            case 2://2. 设置用户信息

                Bundle bundle8 = new Bundle();
                Message m8 = Message.obtain(WristBandDevice.mActivityHandler, 9);
                ResolveData.data.add("ok");
                bundle8.putStringArrayList("SET_USER_INFO", ResolveData.data);
                m8.setData(bundle8);
                m8.sendToTarget();
                break;
            case 9:
                LogUtils.e("====9\u05ae\ufffd\ufffd=====");
                Bundle bundle9 = new Bundle();
                Message m9 = Message.obtain(WristBandDevice.mActivityHandler, 4);
                // Command 9 decodes the same byte positions as command 72 and posts to the same
                // handler code and key.
                ResolveData.data.add(String.valueOf((data[1]& 0xff)*256*256+(data[2]& 0xff)*256 +(data[3]& 0xff)));//步数
                ResolveData.data.add(String.valueOf((data[7]& 0xff)*256*256+(data[8]& 0xff)*256 +(data[9]& 0xff)));//卡路里
                ResolveData.data.add(String.valueOf((data[10]& 0xff)*256*256+(data[11]& 0xff)*256 +(data[12]& 0xff)));//距离
                ResolveData.data.add(String.valueOf((data[13]& 0xff)*256 +(data[14]& 0xff)));//活动时间
                bundle9.putStringArrayList("HOME_TIMES", ResolveData.data);
                m9.setData(bundle9);
                m9.sendToTarget();
                break;

            case 7://7. 获取指定日期的数据
                    // Command 7 comes in two parts, selected by data[1]: part 0 carries steps and
                    // calories, and part 1 carries distance and activity time. Part 0 only stashes
                    // its totals in Tool.steps and Tool.calories, and part 1 writes the record
                    // using them, so part 0 must arrive first.
                    if ((data[1]&0xff)==0){
                        // 只获取
                        int year = Integer.parseInt(String.format("%02X", data[3]));
                        // Date bytes are read as binary-coded decimal: the byte is printed as two
                        // hex digits, which are then parsed as decimal, so 0x24 becomes 24; a
                        // nibble above 9 makes parseInt throw.
                        int month = Integer.parseInt(String.format("%02X", data[4]));
                        int day = Integer.parseInt(String.format("%02X", data[5]));
                        // Resets the fallback to the day selected by MyApplication.saveDataTimes,
                        // in yy-MM-dd form like the date built below, so dateChange can split
                        // either one.
                        MyApplication.dateStr =  CalendarUtil.getFormatDateTime(CalendarUtil.getDateBeforeOrAfter(MyApplication.saveDataTimes), "yy-MM-dd");
                        String  date =year+"-"+getString(month)+"-"+getString(day);
                        LogUtils.e("time","dateSTR====="+MyApplication.dateStr);
                        // A device date not listed in MyApplication.list is replaced by the
                        // fallback day.
                        if(!MyApplication.list.contains(date)){ // 不包含
                            date = MyApplication.dateStr ;
                            LogUtils.e("time","不包含");
                        }
                        LogUtils.i("time","要保存的年月日==="+date);

                        LogUtils.i("time","year =="+year+",month =="+month+",day"+day);
                        if(year!=0&&month!=0&&day!=0){
                            // When the fallback replaced the date, its fields take over from the
                            // decoded ones; otherwise all three already match.
                            if(dateChange(date)[0]!=year||dateChange(date)[1]!=month||dateChange(date)[2]!=day){
                                year=dateChange(date)[0];
                                month=dateChange(date)[1];
                                day=dateChange(date)[2];
                            }
                            // Records are looked up and stored with four-digit years, while
                            // dateChange and the device work with two-digit ones.
                            year = 2000 + year;
                            Pedometer myPedometer = SaveDataBase.getPeodeterInfo(MyApplication.getInstance(), year, month,day);
                            if(myPedometer==null){
                                Pedometer peodeterInfo = new Pedometer();
                                peodeterInfo.year = year;
                                peodeterInfo.month = month;
                                peodeterInfo.day = day;
                                // Steps come from bytes 6 to 8 and calories from bytes 12 to 14,
                                // both big-endian; both branches only keep these totals in Tool
                                // for part 1 to store.
                                Tool.steps = (data[6] & 0xff) * 256 * 256 + (data[7] & 0xff) * 256 + (data[8] & 0xff);
                                Tool.calories = (data[12] & 0xff) * 256 * 256 + (data[13] & 0xff) * 256 + (data[14] & 0xff);
                            }else{
                                Tool.steps = (data[6] & 0xff) * 256 * 256 + (data[7] & 0xff) * 256 + (data[8] & 0xff);
                                Tool.calories = (data[12] & 0xff) * 256 * 256 + (data[13] & 0xff) * 256 + (data[14] & 0xff);
                            }
                        }

                    }else{ // 对时间的解析
                        int part = data[1]&0xff;
                        // Only part 1 writes a record; any other nonzero part still reaches the
                        // command 8 request below.
                        if(part==0x01) {
                            int year = Integer.parseInt(String.format("%02X", data[3]));
                            int month = Integer.parseInt(String.format("%02X", data[4]));
                            int day = Integer.parseInt(String.format("%02X", data[5]));
                            String date = year+"-"+getString(month)+"-"+getString(day);
                            if(!MyApplication.list.contains(date)){ // 不包含
                                date = MyApplication.dateStr ;
                            }
                            // Remembered so that command 8 attaches its goal to this same day.
                            timeGoal = date;
                            // Zero date fields skip the database write, but the sync still moves
                            // on to command 8.
                            if(year!=0&&month!=0&&day!=0) {
                                if(dateChange(date)[0]!=year||dateChange(date)[1]!=month||dateChange(date)[2]!=day){
                                    year=dateChange(date)[0];
                                    month=dateChange(date)[1];
                                    day=dateChange(date)[2];
                                }
                                year = 2000+year;
                                Pedometer myPedometer = SaveDataBase.getPeodeterInfo(MyApplication.getInstance(), year, month, day);
                                if (myPedometer==null){
                                    Pedometer peodeterInfo = new Pedometer();
                                    peodeterInfo.year = year;
                                    peodeterInfo.month = month;
                                    peodeterInfo.day = day;
                                    peodeterInfo.distance = (data[6]& 0xff)*256*256+(data[7]& 0xff)*256 +(data[8]& 0xff);// 距离
                                   // Activity time is bytes 9 and 10, big-endian. The round trip
                                   // through Math.round and long division returns the same whole
                                   // number, for example 75 becomes 7500 / 100 = 75.
                                   double x=(data[9]& 0xff)*256+(data[10]& 0xff);
                                    peodeterInfo.activityTime=(int) (Math.round(x * 100) / 100);//精确小数点
                                    // Steps and calories are the totals left by the preceding part
                                    // 0.
                                    peodeterInfo.steps = Tool.steps;
                                    peodeterInfo.calories = Tool.calories;

                                    // New record for the day; the else branch updates the existing
                                    // one, keeping its other fields such as the sleep and step
                                    // slot arrays.
                                    SaveDataBase.savePedometerInfo(MyApplication.getInstance(), peodeterInfo);
                                }else{
                                    myPedometer.distance = (data[6]& 0xff)*256*256+(data[7]& 0xff)*256 +(data[8]& 0xff);// 距离
                                    double x=(data[9]& 0xff)*256+(data[10]& 0xff);
                                    myPedometer.activityTime=(int) (Math.round(x * 100) / 100);//精确小数点
                                    myPedometer.steps = Tool.steps;
                                    myPedometer.calories = Tool.calories;

                                    SaveDataBase.updatePedometerInfo(MyApplication.getInstance(), myPedometer);
                                }


                            }
                        }


                       // Runs for any nonzero data[1], even when the date was zero, so the chain
                       // always continues with command 8.
                       syncDataThread((byte) 8,mContext);

                }
                break;
            case 8://8. 获取指定日期的相关数据
                Bundle bundle17 = new Bundle();
                Message m17 = Message.obtain(WristBandDevice.mActivityHandler, 6);
                // timeGoal uses two-digit years, hence the +2000 for the lookup.
                int year = dateChange(timeGoal)[0];
                int month = dateChange(timeGoal)[1];
                int day = dateChange(timeGoal)[2];
                Pedometer myPedometer = SaveDataBase.getPeodeterInfo(MyApplication.getInstance(), year+2000, month, day);
                if(myPedometer==null) {
                    myPedometer = new Pedometer();
                    myPedometer.year = year+2000;
                    myPedometer.month = month;
                    myPedometer.day = day;
                    // Goal value from bytes 11 and 12, big-endian.
                    myPedometer.dailyGoal = (data[11] & 0xff) * 256 + (data[12] & 0xff);//目标百分比


                    LogUtils.e("time","没存在实体  ----目标百分比====="+myPedometer.dailyGoal );


                    SaveDataBase.savePedometerInfo(MyApplication.getInstance(), myPedometer);
                }else{
                    myPedometer.dailyGoal = (data[11] & 0xff) * 256 + (data[12] & 0xff);//目标百分比



                    LogUtils.d("gun", "年月日"+timeGoal);
                    LogUtils.d("gun", "---目标百分比====="+myPedometer.dailyGoal );
                    SaveDataBase.updatePedometerInfo(MyApplication.getInstance(), myPedometer);
                }

                int nTimes =0;
                // Each finished day decrements the counter. While it stays non-negative, the next
                // day's segment pass starts with command 67 and the UI gets 209; once it drops
                // below zero, the sync thread is stopped and the UI gets 109 under HOME_GOALD.
                MyApplication.saveDataTimes--;
                if(MyApplication.saveDataTimes>=0){
                    nTimes = 209;
                   syncDataThread((byte) 67,mContext);
                }else{
                    nTimes = 109;
                   syncThreadStop();
                }
                // Reformatted as MMMdd,yy; command 7 part 0 and command 67 set it back to yy-MM-dd
                // before using it as a fallback date.
                MyApplication.dateStr= CalendarUtil.getFormatDateTime(CalendarUtil.getDateBeforeOrAfter(MyApplication.saveDataTimes), "MMMdd,yy");

                bundle17.putInt("HOME_GOALD", nTimes);
                m17.setData(bundle17);
                m17.sendToTarget();
                //刷新
                break;

            case 67://67. 同步每15分钟的睡眠/步数数据
                // Counted for every 67 reply, including records skipped below.
                sleepDataLength++;
                // 0xF0 marks a segment record; 0xFF means the day has no segment data, and the
                // sync jumps straight to command 7.
                if((data[1]&0xff)==0xf0){
                    MyApplication.dateStr = CalendarUtil.getFormatDateTime(CalendarUtil.getDateBeforeOrAfter(MyApplication.saveDataTimes), "yy-MM-dd");
                    // Segment index, 0 to 95; a nonzero data[6] selects the sleep branch,
                    // otherwise the packet is read as steps.
                    int index = data[5]&0xff;
                    if(index<96&&(data[6]&0xff)!=0){
                        // 睡眠数据
                        int total = 0;
                        // Sleep value is the integer average of bytes 7 to 14: a sum of 40 gives
                        // 5, while a sum of 7 averages to 0 and is stored as -1, which differs
                        // from an untouched slot's 0 and adds no sleep time.
                        for (int k = 0; k < 8; k++) {
                            total += data[k+7]&0xff;
                        }
                        int sleepValue = total/8;
                        if(total/8==0){
                            sleepValue = -1;
                        }
                        int dataYear = Integer.parseInt(String.format("%02X", data[2]));
                        int dataMonth = Integer.parseInt(String.format("%02X", data[3]));
                        int dataDay = Integer.parseInt(String.format("%02X", data[4]));
                        String dataDate = dataYear+"-"+getString(dataMonth)+"-"+getString(dataDay);
                        if(!MyApplication.list.contains(dataDate)){ // 不包含
                            dataDate = MyApplication.dateStr;
                        }
                        if(dateChange(dataDate)[0]!=dataYear||dateChange(dataDate)[1]!=dataMonth||dateChange(dataDate)[2]!=dataDay){
                            dataYear=dateChange(dataDate)[0];
                            dataMonth=dateChange(dataDate)[1];
                            dataDay=dateChange(dataDate)[2];
                        }
                        Pedometer sleepPedometer;
                        int lastYear;
                        int lastMonth;
                        int lastDay;
                        // Device segments 0 to 47 belong to the previous day and land in its slots
                        // 48 to 95; segments 48 to 95 land in slots 0 to 47 of the decoded day.
                        // Index 10 goes to slot 58 of the day before, and 60 to slot 12 of the
                        // same day.
                        if(index<=47){
                            // 前48段属于前一天
                            ArrayList<Integer> list = CalendarUtil.getTheDayBefore(dataYear+2000, dataMonth, dataDay);
                            int beforeYear = list.get(0);
                            int beforeMonth = list.get(1);
                            int beforeDay = list.get(2);
                            sleepPedometer = SaveDataBase.getPeodeterInfo(MyApplication.getInstance(), beforeYear, beforeMonth, beforeDay);
                            lastYear = beforeYear;
                            lastMonth = beforeMonth;
                            lastDay = beforeDay;
                            index += 48;
                        }else{
                            sleepPedometer = SaveDataBase.getPeodeterInfo(MyApplication.getInstance(), dataYear+2000, dataMonth, dataDay);
                            lastYear = dataYear+2000;
                            lastMonth = dataMonth;
                            lastDay = dataDay;
                            index -= 48;
                        }
                        if(sleepPedometer==null){
                            Pedometer peodeterInfo = new Pedometer();
                            peodeterInfo.year = lastYear;
                            peodeterInfo.month = lastMonth;
                            peodeterInfo.day = lastDay;
                            // Fresh array of 96 zeros; a nonzero first segment starts sleepTime at
                            // 15 minutes.
                            peodeterInfo.slept = new int[96];
                            peodeterInfo.slept[index] = sleepValue;
                            if(total/8!=0){
                                peodeterInfo.sleepTime = 15;
                            }
                            SaveDataBase.savePedometerInfo(MyApplication.getInstance(), peodeterInfo);
                        }else{
                            if(sleepPedometer.slept==null){
                                sleepPedometer.slept = new int[96];
                            }
                            // A slot already above zero was counted before, so a resent segment
                            // replaces its value without adding another 15 minutes; a -1 slot
                            // never added time, so it does not count as counted.
                            boolean counted = sleepPedometer.slept[index] > 0; // a segment synced again
                            sleepPedometer.slept[index] = sleepValue;
                            if(total/8!=0 && !counted){
                                sleepPedometer.sleepTime += 15;
                            }
                            SaveDataBase.updatePedometerInfo(MyApplication.getInstance(), sleepPedometer);
                        }
                    }else if(index<96){
                        // 步数数据
                        int dataYear = Integer.parseInt(String.format("%02X", data[2]));
                        int dataMonth = Integer.parseInt(String.format("%02X", data[3]));
                        int dataDay = Integer.parseInt(String.format("%02X", data[4]));
                        String dataDate = dataYear+"-"+getString(dataMonth)+"-"+getString(dataDay);
                        if(!MyApplication.list.contains(dataDate)){ // 不包含
                            dataDate = MyApplication.dateStr;
                        }
                        if(dateChange(dataDate)[0]!=dataYear||dateChange(dataDate)[1]!=dataMonth||dateChange(dataDate)[2]!=dataDay){
                            dataYear=dateChange(dataDate)[0];
                            dataMonth=dateChange(dataDate)[1];
                            dataDay=dateChange(dataDate)[2];
                        }
                        Pedometer stepPedometer = SaveDataBase.getPeodeterInfo(MyApplication.getInstance(), dataYear+2000, dataMonth, dataDay);
                        int lastYear = dataYear+2000;
                        int lastMonth = dataMonth;
                        int lastDay = dataDay;
                        if(stepPedometer==null){
                            stepPedometer = new Pedometer();
                            stepPedometer.year = lastYear;
                            stepPedometer.month = lastMonth;
                            stepPedometer.day = lastDay;
                            stepPedometer.step = new int[96];
                            // Step counts are little-endian, unlike the other fields: data[9]=0x10
                            // and data[10]=0x02 give 0x0210 = 528. They are stored at the
                            // unshifted index of the decoded day.
                            stepPedometer.step[index] = ((data[10]&0xff)<<8)+(data[9]&0xff);
                            SaveDataBase.savePedometerInfo(MyApplication.getInstance(), stepPedometer);
                        }else{
                            if(stepPedometer.step==null){
                                stepPedometer.step = new int[96];
                            }
                            stepPedometer.step[index] = ((data[10]&0xff)<<8)+(data[9]&0xff);
                            SaveDataBase.updatePedometerInfo(MyApplication.getInstance(), stepPedometer);
                        }
                    }
                    // 最后一段或已收满96段后继续同步
                    if((data[5]&0xff)==95||sleepDataLength==96){
                        syncDataThread((byte) 7,mContext);
                    }
                }else if((data[1]&0xff)==0xff){
                    syncDataThread((byte) 7,mContext);
                }
                break;

            case 4://4. 清除数据
                Bundle bundle2 = new Bundle();
                Message m2 = Message.obtain(WristBandDevice.mActivityHandler, 16);
                ResolveData.data.add("OK");
                bundle2.putStringArrayList("SET_CLEAR_DATA", ResolveData.data);
                m2.setData(bundle2);
                m2.sendToTarget();

                break;
            case 11://设置目标
                Bundle bundle101 = new Bundle();
                Message m101 = Message.obtain(WristBandDevice.mActivityHandler, 101);
                ResolveData.data.add("ok");
                bundle101.putStringArrayList("SET_TARGET", ResolveData.data);
                m101.setData(bundle101);
                m101.sendToTarget();
                // 继续发送重新连接的广播

            case 46:
                // Reached both by command 46 and by command 11, which has no break above, so a
                // target acknowledgement also sends this broadcast.
                Intent connectIntent = new Intent("com.CONNECT_AGAIN");
                MyApplication.getInstance().sendBroadcast(connectIntent);
                break;
            // The label is cast because data[0] is a signed byte; as a byte, 0x96 is -106.
            case (byte) 0x96://历史心率
                LogUtils.i("进入到96“”");
                // A record with 0xFF in any of bytes 1 to 3 is not forwarded, but it still counts
                // toward the 100 requests below.
                if((data[1]&0xff)!=0xff&&(data[2]&0xff)!=0xff&&(data[3]&0xff)!=0xff){
                    Bundle bundle96 = new Bundle();
                    Message m96 = Message.obtain(WristBandDevice.mActivityHandler, 96);
                    // Bytes 1 to 6 are sent as two-digit hex strings, so BCD values arrive as
                    // their decimal digits; byte 7 is sent as an unsigned decimal.
                    ResolveData.data.add(String.format("%02X",data[1]));//时
                    ResolveData.data.add(String.format("%02X",data[2]));//分
                    ResolveData.data.add(String.format("%02X",data[3]));//秒
                    ResolveData.data.add(String.format("%02X",data[4]));//月
                    ResolveData.data.add(String.format("%02X",data[5]));//日
                    ResolveData.data.add(String.format("%02X",data[6]));//心率值

                    ResolveData.data.add(String.valueOf((data[7]&0xff)));//步数
                    bundle96.putStringArrayList("HISTORY_RATE", ResolveData.data);
                    m96.setData(bundle96);
                    m96.sendToTarget();
                }
                // heartRateNumber counts history replies and is also the index byte sent with the
                // next request. Requests continue while it is 1 to 100; past 100 the read stops
                // and HEART_PAST_FINALLY is broadcast. A value of zero or below after the
                // increment does neither.
                MyApplication.heartRateNumber++;
                if(MyApplication.heartRateNumber<=100&&MyApplication.heartRateNumber>0){
                        getHeartRateThread((byte) 0x96, mContext);
                }else{
                    if(MyApplication.heartRateNumber>100){
                        stopGetRate();
                        Intent intent1 = new Intent("com.youhong.HEART_PAST_FINALLY");
                        MyApplication.getInstance().sendBroadcast(intent1);
                        LogUtils.i("HeartRateNumber ==="+MyApplication.heartPastHeart.toString());
                    }
                }
                break;

            /*支持美国设置*/
            case 79://支持美国设置
                // Values other than 0 and 1 leave MyApplication.USA unchanged.
                if(data[1] == (byte) 0x00){
                    MyApplication.USA = false;
                    LogUtils.i(TAG,"USA"+MyApplication.USA);
                }else if(data[1] == (byte) 0x01) {
                    MyApplication.USA = true;
                    LogUtils.i(TAG,"USA"+MyApplication.USA);
                }
                break;
            /*版本信息*/
            case 39://VersonInfo
                  String   version=   VersionToString(data).substring(1,VersionToString(data).length());
                Bundle bundle39= new Bundle();
                Message m39 = Message.obtain(WristBandDevice.mActivityHandler, 39);
                 ResolveData.data.add("ok");
                 bundle39.putStringArrayList("VERSON_INFO", ResolveData.data);
                 m39.setData(bundle39);
                 m39.sendToTarget();
                break;
            /*恢复出厂设置*/
            case 18://恢复出厂设置
                Bundle bundle = new Bundle();
                Message m = Message.obtain(WristBandDevice.mActivityHandler, 15);
                ResolveData.data.add("ok");
                bundle.putStringArrayList("SET_FACTORY", ResolveData.data);
                m.setData(bundle);
                m.sendToTarget();
                break;
            case 75://设置用户目标
                // Goal steps come from bytes 1 to 3, big-endian; the list sent is "0" followed by
                // the goal.
                int steps = (data[1]& 0xff)*256*256+(data[2]& 0xff)*256 +(data[3]& 0xff);//目标步数
                Bundle bundle71 = new Bundle();
                Message m71 = Message.obtain(WristBandDevice.mActivityHandler, 7);
                ResolveData.data.add("0");
                ResolveData.data.add(String.valueOf(steps));
                bundle71.putStringArrayList("SETTING_GOALD", ResolveData.data);
                m71.setData(bundle71);
                m71.sendToTarget();

                break;

            case 35://设置闹钟数据
                Bundle bundle15 = new Bundle();
                Message m15 = Message.obtain(WristBandDevice.mActivityHandler, 14);
                ResolveData.data.add("ok");
                bundle15.putStringArrayList("SET_CLOCK", ResolveData.data);
                m15.setData(bundle15);
                m15.sendToTarget();
                break;
            case 37://设置疲劳参数
                Bundle bundle14 = new Bundle();
                Message m14 = Message.obtain(WristBandDevice.mActivityHandler, 13);
                ResolveData.data.add("ok");
                bundle14.putStringArrayList("SET_FATIGUE", ResolveData.data);
                m14.setData(bundle14);
                m14.sendToTarget();
                break;

            case (byte) 0xA9: //数据可用广播
                Intent intent = new Intent("com.youhong.ACTION_DATA_AVAILABLE");
                // The whole packet goes out as the extra, including the command byte and the
                // checksum.
                intent.putExtra("com.youhong.EXTRA.DATA", data);
                MyApplication.getInstance().sendBroadcast(intent);
                break;


            case (byte) 0x94: //心率
                Intent intent1 = new Intent("com.youhong.NEW_HEART_RATE");
                // Live heart rate is byte 1 read unsigned, so 0xB4 is sent as "180".
                intent1.putExtra("com.youhong.Receiver.DATA", String.valueOf(data[1]&255));
                MyApplication.getInstance().sendBroadcast(intent1);
                break;


            default:
                break;
        }
    }

    public static String  getString(int re){
        // Pads single digits so built dates always have two-digit months and days: 5 gives "05",
        // while 12 stays "12".
        return re<10?"0"+re:""+re;
    }

    /*
      读取心率
       */
    public static  void getHeartRateThread(byte command,Context mContext) {
        // Runs on the caller's thread; heartRateNumber is narrowed to a byte for the request, and
        // it is at most 100 when called from DecodeRecvData, which fits.
        WristBandDevice.getInstance(mContext).WriteSomedayDataHeart(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, MyApplication.mDevice,command, (byte)MyApplication.heartRateNumber);
    }

    //停止读取心率
    public static  void stopGetRate(){
        if(heartThread!=null){
            // interrupt only sets the thread's interrupt flag; the field is cleared whether or not
            // a thread was set.
            heartThread.interrupt();
        }
        heartThread = null;
    }

    //将日期转为int类型
    public static  int[] dateChange(String dateStr){
        // Splits on hyphens and parses each part, dropping leading zeros ("05" gives 5). Fewer
        // than three parts leave trailing zeros, and more than three throw
        // ArrayIndexOutOfBoundsException.
        int[]dateInt=new int[3];
        String[]dateString=dateStr.split("-");
        for (int cv = 0; cv <dateString.length; cv++) {
            dateInt[cv]=Integer.valueOf(dateString[cv]);
        }
        return dateInt;
    }

    /**
     * Reorders str newest first and moves MyApplication.heartNumber with it, index for index, so
     * that list must hold at least str.size() entries. Each "HH:mmMMMdd,yy" English string becomes
     * a yyMMddHH:mm key, whose string order matches time order. Keys map back to the original
     * string and rate, and after an ascending sort they are written from the last index backward.
     * Two entries in the same minute share a key, so both positions get the later one's string and
     * rate. An unparseable entry throws ParseException before anything is changed.
     */
    public static void descending(List<String > str) throws ParseException {
        long start = System.currentTimeMillis();
        String[] timeSeq = new String[str.size()];
        Map<String,String> timeMap = new HashMap<>();
        Map<String,Integer> rateMap = new HashMap<>(); // the rates (MyApplication.heartNumber) go with their times
        //输入格式
        SimpleDateFormat sdpEN = new SimpleDateFormat("HH:mmMMMdd,yy",Locale.ENGLISH);
        //输出格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHH:mm",Locale.CHINA);
        //转化
        for (int i = 0; i< str.size(); i++) {
            timeSeq[i] =  sdf.format(sdpEN.parse(str.get(i)));
            timeMap.put(timeSeq[i],str.get(i));
            rateMap.put(timeSeq[i],MyApplication.heartNumber.get(i));
        }
        //排序
        Arrays.sort(timeSeq);
        //降序显示
        int j=0;
        for(int i= str.size()-1;i>=0;i--){
            System.out.println(timeMap.get(timeSeq[j]));
            str.set(i,timeMap.get(timeSeq[j]));
            MyApplication.heartNumber.set(i,rateMap.get(timeSeq[j]));
            j++;
        }
        long end = System.currentTimeMillis();
        System.out.println("耗时："+(end-start));
    }

    //多线程下载数据
    public static  void syncDataThread(final byte command, final Context context){

        // Restarting the count per request lets the writer thread copy the number of replies since
        // then into sleepDataLength.
        nCurDataCount  =0; // 下载的数据条数清零
        if(mThread!=null){
            mThread.interrupt();
        }
        mThread = null;
        // Each call interrupts the previous writer without waiting for it and starts a new thread.
        // That thread writes the command with MyApplication.saveDataTimes as the request's last
        // byte, then sets sleepDataLength to the packets counted since the reset.
        mThread   = new Thread(){
            @Override
            public  void  run(){
                WristBandDevice.getInstance(context).WriteSomedayData(Constant.UUID_RESUME_SERVICE, Constant.UUID_PHOTO_SEND, MyApplication.mDevice,command, (byte)MyApplication.saveDataTimes);
                sleepDataLength   = nCurDataCount;
                LogUtils.i("APP","command==="+command);
            }
        };
        mThread.start();
    }

    public static  void syncThreadStop(){
        // Ends the chain after the last day: interrupts the writer if there is one and drops the
        // reference.
        if(mThread!=null){
            mThread.interrupt();
        }
        mThread = null;
    }

}
