/*
 * Shows a stored chat notification each time the alarm broadcast arrives, then schedules the next
 * one. onReceive reads the JSON saved by SessionMgr.getNotifyJSON and builds a high-priority
 * notification that opens MainActivity with the agentid. Sound and vibration follow the
 * "Sup_preference" settings, and the notification is posted under the fixed id 111. setAlarm
 * registers the next 19:30 broadcast to this receiver and enables BootReceiver. cancelAlarm builds
 * an equal PendingIntent, cancels that alarm and disables BootReceiver again.
 */
package com.zalvavik.fudtime.ChatModule_Socket;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zalvavik.fudtime.R;
import com.zalvavik.fudtime.utils.SessionMgr;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class WakefulReceiver extends WakefulBroadcastReceiver {
    /**
     * This field is fetched afresh on every setAlarm or cancelAlarm call, so nothing depends on it
     * surviving between broadcasts.
     */
    private AlarmManager mAlarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // This releases any wake lock that startWakefulService attached to this intent. All the
        // work below runs without that lock.
        completeWakefulIntent(intent);



        SessionMgr sm = SessionMgr.getInstance(context);
        JSONObject jsonObject = null;

        // If the stored JSON does not parse, the method returns here. No notification is shown,
        // and setAlarm is never reached, so the chain of alarms stops.
        try {
            jsonObject = new JSONObject(sm.getNotifyJSON());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String agentId = "";
        String title = "";
        String message = "";

        // If any of the three keys is missing, the method aborts the same way, with no
        // notification and no next alarm.
        try {
            agentId = jsonObject.getString("agentid");
            title = jsonObject.getString("title");
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            e.printStackTrace();
            return ;
        }

        Bitmap bitmap = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_launcher);

        Intent notificationPendIntent = new Intent(context, MainActivity.class);
        notificationPendIntent.putExtra("agentid", agentId);
        // FLAG_ONE_SHOT lets this PendingIntent be used only once. Tapping the notification opens
        // MainActivity with the agentid extra.
        PendingIntent activityToCall = PendingIntent
                .getActivity(context, 0, notificationPendIntent,
                        PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(activityToCall)
                .setNumber(1)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Both switches default to true when the preference has never been written.
        SharedPreferences sharedSubPreferences = context.getSharedPreferences("Sup_preference", Context.MODE_PRIVATE);
        if (sharedSubPreferences.getBoolean("notificationSound", true)) {
            notificationBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification));
        }

        if (sharedSubPreferences.getBoolean("notificationVibration", true)){
            // setDefaults replaces the builder's default flags with vibration only. Sound still
            // comes from the explicit setSound above.
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        if (sharedSubPreferences.getBoolean("notificationVibration", true)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                notificationBuilder.setVibrate(new long[0]);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a fixed id, each new notification replaces the previous one instead of stacking.
        notificationManager.notify(111 , notificationBuilder.build());
        synchronized (notificationManager) {
            notificationManager.notify();
        }

        // Rescheduling at the end makes the alarm repeat: every successful firing registers the
        // next one.
        setAlarm(context);
    }

    public void setAlarm(Context context) {
        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent w_intent = new Intent(context, WakefulReceiver.class);
        // Request code 0, flags 0 and the same explicit intent give a PendingIntent equal to the
        // one cancelAlarm builds. Calling setAlarm again replaces the pending alarm instead of
        // adding a second one.
        PendingIntent w_p_intent = PendingIntent.getBroadcast(context, 0, w_intent, 0);

        Calendar w_calendar = Calendar.getInstance();
        w_calendar.setTimeInMillis(System.currentTimeMillis());
        // The target starts as 19:30:00 today. Milliseconds keep their current value.
        w_calendar.set(Calendar.HOUR_OF_DAY, 19);
        w_calendar.set(Calendar.MINUTE, 30);
        w_calendar.set(Calendar.SECOND, 0);

        // The offsets move the target to the next Monday, Wednesday or Saturday at 19:30. On those
        // three days the target stays today unless 19:30 has already passed. For example, Thursday
        // 10:00 plus 2 days gives Saturday 19:30, and Wednesday 20:00 plus 3 days gives Saturday
        // 19:30.
        int w_week_day = w_calendar.get(Calendar.DAY_OF_WEEK);
        switch (w_week_day) {
            case Calendar.SUNDAY: // 일요일
                w_calendar.add(Calendar.DATE, 1);
                break;
            case Calendar.MONDAY://월요일
                if(w_calendar.getTimeInMillis() < System.currentTimeMillis()) w_calendar.add(Calendar.DATE, 2);
                break;
            case Calendar.TUESDAY: // 화요일
                w_calendar.add(Calendar.DATE, 1);
                break;
            case Calendar.WEDNESDAY: // 수요일
                if(w_calendar.getTimeInMillis() < System.currentTimeMillis()) w_calendar.add(Calendar.DATE, 3);
                break;
            case Calendar.THURSDAY: // 목요일
                w_calendar.add(Calendar.DATE, 2);
                break;
            case Calendar.FRIDAY: // 금요일
                w_calendar.add(Calendar.DATE, 1);
                break;
            case Calendar.SATURDAY: // 토요일
                if(w_calendar.getTimeInMillis() < System.currentTimeMillis()) w_calendar.add(Calendar.DATE, 2);
                break;
        }

        // 알람 설정
        long nextNotifyTime = w_calendar.getTimeInMillis();
        // setExactAndAllowWhileIdle on API 23 and above lets the alarm fire in Doze. Before
        // KitKat, plain set is already exact.
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentApiVersion < Build.VERSION_CODES.KITKAT) {	//API 18
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, nextNotifyTime, w_p_intent);
        } else if (Build.VERSION_CODES.KITKAT <= currentApiVersion && currentApiVersion < Build.VERSION_CODES.M) { //API 19, 20,..22
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, nextNotifyTime, w_p_intent);
        } else if (currentApiVersion >= Build.VERSION_CODES.M) { //API 23
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextNotifyTime, w_p_intent);
        }

        // 알람이 모두 등록되고, 디바이스 boot 완료가 되면 다시 알람을 등록하기 위해서 부팅 리시버를 등록한다.
        ComponentName w_receiver = new ComponentName(context, BootReceiver.class);
        PackageManager w_pm = context.getPackageManager();

        // DONT_KILL_APP keeps the app process alive while the component state changes.
        w_pm.setComponentEnabledSetting(w_receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Reverses setAlarm: it removes the matching pending broadcast and disables BootReceiver.
     */
    public void cancelAlarm(Context context) {

        Log.d("WakefulAlarmReceiver", "{cancelAlarm}");

        mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent w_intent = new Intent(context, WakefulReceiver.class);
        PendingIntent w_sender = PendingIntent.getBroadcast(context, 0, w_intent, 0);

        // 알람 등록 해제
        mAlarmManager.cancel(w_sender);
        ComponentName w_receiver = new ComponentName(context, BootReceiver.class);
        PackageManager w_pm = context.getPackageManager();

        w_pm.setComponentEnabledSetting(w_receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
