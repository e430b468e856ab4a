/*
 * Builds, posts and cancels the app's status-bar notifications for sounding alarms, snoozed
 * alarms, finished timers and plain text messages through the Android NotificationManager. Each
 * posting method first creates its notification channel on Android 8 and later. It then wraps
 * activity or broadcast intents in PendingIntents, so that tapping, swiping or pressing a button
 * reaches the alarm and timer activities or SnoozeAlarmReceiver and TimerReceiver, and posts under
 * a fixed or alarm-derived id. Alarm and timer data travel to those targets as JSON strings in
 * intent extras. The cancel methods remove by the same ids the posting methods use. All but the
 * two id-0 text senders catch any exception and only log a fixed message.
 */
package lorvavel.Notifier;

import lorvavel.alarm.SnoozeAlarmReceiver;
import lorvavel.alarm.TimerReceiver;
import lorvavel.alarmClock.AlarmApp;
import lorvavel.alarmClock.AlarmSnoozeActivity;
import lorvavel.alarmClock.AlarmSoundingActivity;
import lorvavel.cons.Constants;
import lorvavel.entities.Alarm;
import lorvavel.entities.TimerData;
import lorvavel.entities.TimerState;
import lorvavel.entities.TimersData;
import lorvavel.timer.TimerSoundingActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorvavel.clock.R;

import java.text.DecimalFormat;
import java.util.Random;

public class Notifier {
    /**
     * Public action strings. The snooze pair becomes the actions of the snooze notification's tap
     * and dismiss intents, so its two PendingIntents to AlarmSnoozeActivity differ by action and
     * the system keeps them apart even though both use request code 0.
     */
    public static final String ALARM_SNOOZE_NOTIFICATION = "alarmSnoozeNotification";
    public static final String ALARM_SNOOZE_FINISH = "alarmSnoozeFinish";
    public static final String ALARM_SOUNDING_NOTIFICATION = "alarmSoundingNotification";
    public static final String ALARM_SOUNDING_FINISH = "alarmSoundingFinish";

    /**
     * Posts the high-priority alarm notification: a full-screen intent to AlarmSoundingActivity,
     * plus Mute and Snooze buttons. ID_NOTIFY_SOUNDING_Q serves as both the notification id and
     * the channel id, so cancelAlarmSoundingNotification can remove it on Android 10 and later.
     * NONE only adds an extra for the activity.
     */
    public static void alarmSoundingNotificationMoreQ(Context context, Alarm alarm, boolean NONE, boolean enableScreenAlarm) {
        try {
            Intent fullScreenIntent = new Intent(context, AlarmSoundingActivity.class);
            // NEW_TASK with CLEAR_TASK starts the sounding screen in a fresh task, since the
            // launch comes from the system rather than from an activity, and EXCLUDE_FROM_RECENTS
            // keeps that task out of the recents list.
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle extras=new Bundle();
            extras.putString("alarm", alarm.toJson());
            // The extra is put only when NONE is true, so a reader of the bundle sees a missing
            // key, not false, in the other case.
            if(NONE)
                extras.putBoolean("INTERRUPTION_FILTER_NONE",true);
            fullScreenIntent.putExtras(extras);

            PendingIntent fullScreenPendingIntent;
            // From Android 12 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE
            // there. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
            // PendingIntent, so the latest alarm JSON is delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                        fullScreenIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                        fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notification;

            notification = new NotificationCompat.Builder(context, String.valueOf(Constants.ID_NOTIFY_SOUNDING_Q));

            // The snooze, stop and screen intents all target SnoozeAlarmReceiver with request code
            // 0. They still stay distinct PendingIntents because their actions differ, and Intent
            // matching ignores extras. The category carrying the alarm code keeps one alarm's
            // intents apart from another's; for example, alarm code 12 gives category "12".
            Intent snoozeIntent = new Intent(context, SnoozeAlarmReceiver.class);
            // A fresh bundle holding only the alarm JSON; the stop and screen intents below take
            // the same bundle.
            extras=new Bundle();
            extras.putString("alarm", alarm.toJson());
            snoozeIntent.putExtras(extras);

            snoozeIntent.setAction("ACTION_ALARM_SNOOZE");
            snoozeIntent.addCategory(String.valueOf(alarm.getCode()));
            PendingIntent snoozePendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                snoozePendingIntent = PendingIntent.getBroadcast(context, 0,
                        snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                snoozePendingIntent = PendingIntent.getBroadcast(context, 0,
                        snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // This stop PendingIntent is used twice, as the delete intent and as the Mute button.
            // Swiping the notification away, where allowed, therefore sends the same
            // ACTION_ALARM_STOP broadcast as pressing Mute.
            Intent stopIntent = new Intent(context, SnoozeAlarmReceiver.class);
            stopIntent.putExtras(extras);

            stopIntent.setAction("ACTION_ALARM_STOP");
            stopIntent.addCategory(String.valueOf(alarm.getCode()));
            PendingIntent stopPendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                stopPendingIntent = PendingIntent.getBroadcast(context, 0,
                        stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                stopPendingIntent = PendingIntent.getBroadcast(context, 0,
                        stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // Becomes the content intent: tapping the notification body sends an
            // ACTION_ALARM_SCREEN broadcast to the receiver instead of opening an activity
            // directly.
            Intent screenIntent = new Intent(context, SnoozeAlarmReceiver.class);
            screenIntent.putExtras(extras);

            screenIntent.setAction("ACTION_ALARM_SCREEN");
            screenIntent.addCategory(String.valueOf(alarm.getCode()));
            PendingIntent pendingScreenIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingScreenIntent = PendingIntent.getBroadcast(context, 0,
                        screenIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingScreenIntent = PendingIntent.getBroadcast(context, 0,
                        screenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // The expanded view shows the running text, the alarm title and a summary line telling
            // the user to tap the notification to show the screen.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

            bigTextStyle.bigText(context.getResources().getString(R.string.alarmRunning));
            bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.alarmText));
            bigTextStyle.setSummaryText(context.getResources().getString(R.string.tapOnNotiToShowScreen));

            // The same red is used for the notification's light pattern and for the channel's
            // light colour below.
            int colorAlarmNotification = Color.RED;

            // Ongoing with auto-cancel off keeps the notification until it is cancelled by id.
            // Group "1" keeps it out of the timer group "2". The full-screen flag asks the system
            // to launch the sounding activity when it can, for example on a locked screen.
            notification.setSmallIcon(R.drawable.alarm_icon)
                    .setContentTitle(context.getResources().getString(R.string.alarmText))
                    .setContentText(context.getResources().getString(R.string.alarmRunning))

                    .setTicker(context.getResources().getString(R.string.alarmText))
                    .setStyle(bigTextStyle)
                    .setLights(colorAlarmNotification, 500, 500)
                    .setShowWhen(false)

                    .setCategory(NotificationCompat.CATEGORY_ALARM)

                    .setContentIntent(pendingScreenIntent)
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)

                    .setDeleteIntent(stopPendingIntent)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setOngoing(true)
                    .setGroup("1")
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                    .addAction(R.drawable.stop, context.getResources().getString(R.string.mute1Text), stopPendingIntent)
                    .addAction(R.drawable.alarm_icon, context.getResources().getString(R.string.snooze1Text), snoozePendingIntent)
                    .setAutoCancel(false);
            Notification notifiCompat;
            int notificationId = Constants.ID_NOTIFY_SOUNDING_Q;
            notifiCompat = notification.build();
            NotificationManager notificationManager1 = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created silent and without vibration, so the notification itself
            // makes no sound. Creating a channel whose id already exists does not make a second
            // one, so calling this on every alarm is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), "alarmNotification", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.setLightColor(colorAlarmNotification);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(null, null);
                channel.enableVibration(false);
                notificationManager1.createNotificationChannel(channel);
                notification.setChannelId(String.valueOf(notificationId));
            }

            // The fixed id means each call replaces the previous sounding notification from this
            // method rather than adding another.
            notificationManager1.notify(notificationId, notifiCompat);
        } catch (Exception e) {
            // Any failure, such as a resource lookup or JSON error, is only logged, and the method
            // returns without posting.
            Log.e("Notification", "alarmSoundingNotification");
        }
    }

    /**
     * Posts or replaces the single timer notification under ID_NOTIFY_TIMER. Its text and buttons
     * depend on how many stored timers are in the over state. Tapping it, or the full-screen
     * intent, opens TimerSoundingActivity. The buttons broadcast to TimerReceiver.
     */
    public static void timerNotification(Context context, int action, @NonNull TimerData timerData, long initTime, String pageId, boolean allScreens) {
        try {
            TimersData timersData = AlarmApp.getTimersData(context);
            // The count defaults to 1 when no timer list is stored, which picks the single-timer
            // layout. Otherwise it is the number of entries whose state is TimerState.over; for
            // example, three stored timers with two over give 2.
            int numTimersOvers = 1;
            if (timersData != null && timersData.getListTimerData() != null) {
                numTimersOvers = 0;
                for (int i = 0; i < timersData.getListTimerData().size(); i++)
                    if (TimerState.over.equals(timersData.getListTimerData().get(i).getTimerState()))
                        numTimersOvers++;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Backs the "+1:00" button: a MoreTimerNotification broadcast carrying the timer JSON,
            // initTime, the timer code as "id" and the page id. The category is the timer code.
            Intent moreIntent = new Intent(context, TimerReceiver.class);
            moreIntent.setClass(context, TimerReceiver.class);
            moreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle extras = new Bundle();
            extras.putString("timerData", timerData.toJson());
            extras.putLong("initTime", initTime);
            extras.putInt("id", timerData.getCode());
            extras.putString("pageID", pageId);
            moreIntent.putExtras(extras);
            moreIntent.addCategory(String.valueOf(timerData.getCode()));
            moreIntent.setAction("MoreTimerNotification");
            PendingIntent moreTimerPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Each call draws a new request code from 1 to 10000, so a new PendingIntent is
                // usually created rather than an earlier one being updated. The +2 and +3 offsets
                // below give ranges 2 to 10001 and 3 to 10002.
                moreTimerPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(10000) + 1, moreIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                moreTimerPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(10000) + 1, moreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            Intent stopIntent = new Intent(context, TimerReceiver.class);
            stopIntent.setClass(context, TimerReceiver.class);
            stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            stopIntent.addCategory(String.valueOf(timerData.getCode()));
            extras = new Bundle();
            extras.putString("timerData", timerData.toJson());
            extras.putLong("initTime", initTime);
            extras.putInt("id", timerData.getCode());
            extras.putString("pageID", pageId);
            // stopAll is true when at most one timer is over and false when several are. For
            // example, two over timers put false in the extras of the "stop all" button.
            if (numTimersOvers > 1)
                extras.putBoolean("stopAll", false);
            else extras.putBoolean("stopAll", true);

            stopIntent.putExtras(extras);
            stopIntent.setAction("StopTimerNotification");
            PendingIntent stopTimerPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                stopTimerPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(10000) + 2, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                stopTimerPendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(10000) + 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // One PendingIntent to TimerSoundingActivity serves as both the full-screen intent and
            // the content intent, so a tap opens the same screen the system may launch on its own.
            Intent fullScreenIntent = new Intent(context, TimerSoundingActivity.class);
            fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            extras = new Bundle();
            extras.putString("timerData", timerData.toJson());
            extras.putLong("initTime", initTime);
            extras.putInt("id", timerData.getCode());
            extras.putString("pageID", pageId);

            fullScreenIntent.putExtras(extras);

            PendingIntent fullScreenPendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                fullScreenPendingIntent = PendingIntent.getActivity(context, new Random().nextInt(10000) + 3,
                        fullScreenIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                fullScreenPendingIntent = PendingIntent.getActivity(context, new Random().nextInt(10000) + 3,
                        fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // allScreens switches to the second channel, whose id is the timer id plus one, and to
            // low importance, which maps to PRIORITY_LOW further down. Otherwise the first channel
            // and PRIORITY_HIGH are used.
            int notificationId = Constants.ID_NOTIFY_TIMER;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String channelId = "" + notificationId;
            if (allScreens) {
                channelId = "" + (notificationId + 1);
                importance = NotificationManager.IMPORTANCE_LOW;
            }

            // Both channels are created on every call, "timer" at high importance and "timers" at
            // low. Each is silent with a red light, so either one can be chosen by channelId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(notificationId), "timer", NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);

                channel.setLightColor(Color.RED);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setSound(null, null);

                notificationManager.createNotificationChannel(channel);

                NotificationChannel channel2 = new NotificationChannel(String.valueOf(notificationId + 1), "timers", NotificationManager.IMPORTANCE_LOW);
                channel2.enableLights(true);
                channel2.setLightColor(Color.RED);
                channel2.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel2.setSound(null, null);
                notificationManager.createNotificationChannel(channel2);

            }
            // stopAction is added only in the single-timer branch; the several-timers branch
            // builds its own stop-all button on the same PendingIntent.
            NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(R.drawable.stop, context.getResources().getString(R.string.stop2), stopTimerPendingIntent).build();
            // The channel given to the constructor is replaced at once by setChannelId(channelId),
            // so allScreens decides which channel the notification goes to.
            NotificationCompat.Builder myTimerNotification = new NotificationCompat.Builder(context, String.valueOf(notificationId))
                    .setChannelId(channelId)
                    .setPriority(importance == NotificationManager.IMPORTANCE_LOW ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH)
                    .setSound(null)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setGroup("2")
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setContentTitle(context.getResources().getString(R.string.timer))
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setContentIntent(fullScreenPendingIntent)
                    .setSmallIcon(R.drawable.timer);

            // With several timers over, the text reads the count then the timersOver string (for
            // example "3 …") and only a stop-all button is shown. With one timer, the Stop and
            // "+1:00" buttons appear.
            if (numTimersOvers > 1) {
                myTimerNotification.setContentText(numTimersOvers + " " + context.getResources().getString(R.string.timersOver))
                        .addAction(R.drawable.stop, context.getResources().getString(R.string.stopAllTimers), stopTimerPendingIntent);
            } else {
                myTimerNotification.setContentText(context.getResources().getString(R.string.timerOver))
                        .addAction(stopAction)
                        .addAction(R.drawable.stop, "+1:00", moreTimerPendingIntent);
            }

            // The fixed id means only one timer notification exists at a time, and each call
            // replaces it.
            notificationManager.notify(notificationId, myTimerNotification.build());
        } catch (Exception e) {
            Log.e("Notification", "timerNotification");
        }
    }

    /**
     * Removes the notification timerNotification posted under ID_NOTIFY_TIMER; the id argument
     * does not change which notification is removed.
     */
    public static void cancelTimerNotification(Context context, int id) {
        try {
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(Constants.ID_NOTIFY_TIMER);
            }
        } catch (Exception e) {
            Log.e("Notification", "cancelNotificationAlarm");
        }
    }

    /**
     * Posts an auto-cancelling message saying the alarm sounded for a number of minutes. It posts
     * on the low-importance ID_NOTIFY_STOP_ALARM channel with notification id 0, as the
     * two-argument sendNotificationAlarm does, so each replaces the other. Unlike most methods
     * here it has no try/catch, so exceptions reach the caller.
     */
    public static void sendNotificationAlarmStop(Context context, int delayMinutes) {
        Intent snoozeIntent = new Intent(context, Notification.class);

        PendingIntent pendingSnoozeIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The request code comes from the low 32 bits of the current time plus 11000000, with
            // int addition wrapping on overflow. The 10000000 offset in the text senders keeps
            // codes made in the same millisecond apart. Before Android 12 no flags are given.
            pendingSnoozeIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + (11000000),
                    snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingSnoozeIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + (11000000),
                    snoozeIntent, 0);
        }
        String minutes = context.getResources().getString(R.string.minutesText);
        // Zero or negative input falls back to 2 minutes. The value is always a whole number,
        // because it is either 2 or an int, so the two-decimal text is replaced by plain integer
        // text. Examples: 0 gives "2" with the plural word, 1 gives "1" with minuteText, 5 gives
        // "5".
        double delayMinutes2 = 2;
        if (delayMinutes > 0) {
            delayMinutes2 = delayMinutes;
        }
        String delay = new DecimalFormat("#.00").format(delayMinutes2);
        if (delayMinutes2 == 1.0)
            minutes = context.getResources().getString(R.string.minuteText);
        if (delayMinutes2 == Math.floor(delayMinutes2) && !Double.isInfinite(delayMinutes2)) {
            delay = String.valueOf((int) delayMinutes2);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(Constants.ID_NOTIFY_STOP_ALARM), "alarm", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(context, String.valueOf(Constants.ID_NOTIFY_STOP_ALARM));
            notification
                    .setChannelId(String.valueOf(Constants.ID_NOTIFY_STOP_ALARM));
        } else {
            notification = new Notification.Builder(context);
        }

        // The notifySoundedAlarm resource is formatted with the delay text and the minute word.
        // Tapping opens the time-coded PendingIntent, and auto-cancel removes the message after
        // the tap.
        notification
                .setContentText(context.getString(R.string.notifySoundedAlarm, delay, minutes))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.alarm_icon)
                .setContentIntent(pendingSnoozeIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(0, notification.build());
    }

    /**
     * Same posting path as sendNotificationAlarmStop but with caller-supplied text. Notification
     * id 0 is shared with that method, so the newest of the two messages replaces the older.
     */
    public static void sendNotificationAlarm(Context context, String texto) {
        Intent snoozeIntent = new Intent(context, Notification.class);

        PendingIntent pendingSnoozeIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingSnoozeIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis() + (10000000), snoozeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingSnoozeIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis() + (10000000), snoozeIntent, 0);
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(String.valueOf(Constants.ID_NOTIFY_STOP_ALARM), "alarm", NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
            notification = new Notification.Builder(context, String.valueOf(Constants.ID_NOTIFY_STOP_ALARM));
            notification
                    .setChannelId(String.valueOf(Constants.ID_NOTIFY_STOP_ALARM));
        } else {
            notification = new Notification.Builder(context);
        }
        notification
                .setContentText(texto)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setSmallIcon(R.drawable.alarm_icon)
                .setContentIntent(pendingSnoozeIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(0, notification.build());
    }

    /**
     * Posts one low-importance notification per snoozed alarm. Tapping it starts
     * AlarmSnoozeActivity with action ALARM_SNOOZE_NOTIFICATION. Dismissing it starts the same
     * activity with ALARM_SNOOZE_FINISH. Both carry the alarm JSON and passedTime as "initTime".
     */
    public static void alarmSnoozeNotification(Context context, Alarm alarm, long passedTime) {
        try {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id is string concatenation: the constant's decimal text followed by
                // the alarm code's digits. The notification id is the numeric sum of code and
                // constant. The constructor below receives the sum as text, but setChannelId after
                // the builder chain replaces it with the concatenated id of the channel created
                // here.
                NotificationChannel channel = new NotificationChannel(String.valueOf(Constants.ID_NOTIFY_SNOOZE) + alarm.getCode(), "sn", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                mNotifyMgr.createNotificationChannel(channel);
                notification = new Notification.Builder(context, String.valueOf(alarm.getCode() + Constants.ID_NOTIFY_SNOOZE));
            } else {
                notification = new Notification.Builder(context);
            }

            Intent contentIntent;
            contentIntent = new Intent(context, AlarmSnoozeActivity.class);

            // The flags start AlarmSnoozeActivity in a fresh task kept out of recents, as the
            // sounding screen is.
            contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Bundle extras = new Bundle();
            extras.putString("alarm", alarm.toJson());
            extras.putLong("initTime", passedTime);
            contentIntent.putExtras(extras);

            // With request code 0 for both PendingIntents, the category holding the alarm code
            // keeps each alarm's intents separate, and the action keeps tap apart from dismiss.
            contentIntent.addCategory(String.valueOf(alarm.getCode()));
            contentIntent.setAction(ALARM_SNOOZE_NOTIFICATION);
            PendingIntent pendingContentIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingContentIntent = PendingIntent.getActivity(context, 0,
                        contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingContentIntent = PendingIntent.getActivity(context, 0,
                        contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Intent rejectIntent;
            rejectIntent = new Intent(context, AlarmSnoozeActivity.class);

            rejectIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            rejectIntent.addCategory(String.valueOf(alarm.getCode()));
            extras = new Bundle();
            extras.putString("alarm", alarm.toJson());
            extras.putLong("initTime", passedTime);
            rejectIntent.putExtras(extras);
            rejectIntent.setAction(Notifier.ALARM_SNOOZE_FINISH);

            PendingIntent pendingRejectIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingRejectIntent = PendingIntent.getActivity(context, 0,
                        rejectIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingRejectIntent = PendingIntent.getActivity(context, 0,
                        rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            // No ongoing flag is set, so the user can swipe this away, which fires the
            // ALARM_SNOOZE_FINISH intent. Auto-cancel off means a tap alone leaves the
            // notification shown.
            notification
                    .setSmallIcon(R.drawable.alarm_icon)
                    .setContentTitle(context.getResources().getString(R.string.alarmSnoozed))
                    .setContentText(context.getResources().getString(R.string.muteText))
                    .setTicker(context.getResources().getString(R.string.alarmText))
                    .setLights(Color.RED, 500, 500)
                    .setContentIntent(pendingContentIntent)
                    .setDeleteIntent(pendingRejectIntent)
                    .setAutoCancel(false);
            Notification notifiCompat;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification
                        .setChannelId(String.valueOf(Constants.ID_NOTIFY_SNOOZE) + alarm.getCode());
            }
            notifiCompat = notification.build();
            // Posting under code plus ID_NOTIFY_SNOOZE lets each alarm have its own snooze
            // notification. cancelAlarmSnoozeNotification computes the same sum to remove it.
            mNotifyMgr.notify(alarm.getCode() + Constants.ID_NOTIFY_SNOOZE, notifiCompat);
        } catch (Exception e) {
            Log.e("Notification", "alarmSnoozeNotification");
        }
    }

    /**
     * Removes the snooze notification for this alarm by the same code-plus-ID_NOTIFY_SNOOZE id
     * alarmSnoozeNotification posted under. A missing NotificationManager is skipped, and failures
     * are only logged.
     */
    public static void cancelAlarmSnoozeNotification(Context context, Alarm alarm) {
        try {
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(alarm.getCode() + Constants.ID_NOTIFY_SNOOZE);
            }
        } catch (Exception e) {
            Log.e("Notification", "cancelNotificationAlarm");
        }
    }

    /**
     * A low-importance sounding notification with no full-screen intent and no buttons, posted
     * under ID_NOTIFY_SOUNDING. Tapping it sends ACTION_ALARM_SCREEN and dismissing it sends
     * ACTION_ALARM_STOP to SnoozeAlarmReceiver.
     */
    public static void alarmSoundingNotification(Context context, Alarm alarm) {
        try {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(String.valueOf(Constants.ID_NOTIFY_SOUNDING), "alarm", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.setLightColor(Color.RED);
                channel.enableVibration(false);
                mNotifyMgr.createNotificationChannel(channel);
                notification = new Notification.Builder(context, String.valueOf(Constants.ID_NOTIFY_SOUNDING));
            } else {
                notification = new Notification.Builder(context);
            }

            Bundle extras = new Bundle();
            extras.putString("alarm", alarm.toJson());

            Intent screenIntent;
            screenIntent = new Intent(context, SnoozeAlarmReceiver.class);
            screenIntent.putExtras(extras);
            screenIntent.setAction("ACTION_ALARM_SCREEN");
            screenIntent.addCategory(String.valueOf(alarm.getCode()));
            PendingIntent pendingSnoozeIntent;
            // The flag expression adds FLAG_IMMUTABLE only from Android 12. Receiver, action,
            // category and request code match those in alarmSoundingNotificationMoreQ for the same
            // alarm, so both methods resolve to one shared PendingIntent whose extras
            // FLAG_UPDATE_CURRENT refreshes.
            pendingSnoozeIntent = PendingIntent.getBroadcast(context, 0,
                    screenIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));

            Intent stopIntent;
            stopIntent = new Intent(context, SnoozeAlarmReceiver.class);
            stopIntent.putExtras(extras);
            stopIntent.setAction("ACTION_ALARM_STOP");
            stopIntent.addCategory(String.valueOf(alarm.getCode()));
            PendingIntent pendingRejectIntent;
            pendingRejectIntent = PendingIntent.getBroadcast(context, 0,
                    stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
            notification
                    .setSmallIcon(R.drawable.alarm_icon)
                    .setContentTitle(context.getResources().getString(R.string.alarmRunning))
                    .setContentText(context.getResources().getString(R.string.muteText))
                    .setTicker(context.getResources().getString(R.string.alarmText))
                    .setLights(Color.RED, 500, 500)
                    .setContentIntent(pendingSnoozeIntent)
                    .setDeleteIntent(pendingRejectIntent)
                    .setAutoCancel(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification.setChannelId(String.valueOf(Constants.ID_NOTIFY_SOUNDING));
            }

            // The fixed id means each call replaces the previous low-importance sounding
            // notification.
            mNotifyMgr.notify(Constants.ID_NOTIFY_SOUNDING, notification.build());
        } catch (Exception e) {
            Log.e("Notification", "alarmSoundingNotification");
        }
    }

    /**
     * Clears both sounding variants. The ID_NOTIFY_SOUNDING_Q one is cancelled only above Android
     * 9, that is from Android 10 on, where alarmSoundingNotificationMoreQ is expected to post it.
     */
    public static void cancelAlarmSoundingNotification(Context context) {
        try {
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(Constants.ID_NOTIFY_SOUNDING);
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    mNotifyMgr.cancel(Constants.ID_NOTIFY_SOUNDING_Q);
                }
            }
        } catch (Exception e) {
            Log.e("Notification", "cancelNotificationAlarm");
        }
    }

    /**
     * Like the two-argument overload, but the caller chooses the notification id. Messages with
     * different ids can coexist, and cancelNotificationAlarm(context, id) removes one of them.
     * Errors are caught and logged instead of thrown.
     */
    public static void sendNotificationAlarm(Context context, String texto, int id) {
        try {
            Intent snoozeIntent = new Intent(context, Notification.class);

            // Uses the same time-derived request code scheme and 10000000 offset as the
            // two-argument overload. Only the mutability flag is passed, and only from Android 12.
            PendingIntent pendingSnoozeIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis() + (10000000), snoozeIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

            Notification.Builder builder = new Notification.Builder(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android 8 a notification without a channel is dropped; channel "89" is the
                // one sendNotificationAlarm(Context, String) posts on.
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(String.valueOf(Constants.ID_NOTIFY_STOP_ALARM), "alarm", NotificationManager.IMPORTANCE_LOW));
                builder.setChannelId(String.valueOf(Constants.ID_NOTIFY_STOP_ALARM));
            }
            Notification notification = builder
                    .setContentText(texto)
                    .setContentTitle(context.getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.alarm_icon)
                    .setContentIntent(pendingSnoozeIntent)
                    .setAutoCancel(true)
                    .build();
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The null check skips posting when no NotificationManager is returned; the message is
            // then silently not shown.
            if (mNotifyMgr != null) {
                mNotifyMgr.notify(id, notification);
            }
        } catch (Exception e) {
            Log.e("Notification", "sendNotificationAlarm");
        }
    }

    /**
     * Generic counterpart of the three-argument sendNotificationAlarm: removes whatever
     * notification is shown under the given id. Cancelling an id that is not shown does nothing.
     */
    public static void cancelNotificationAlarm(Context context, int id) {
        try {
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.cancel(id);
            }
        } catch (Exception e) {
            Log.e("Notification", "cancelNotificationAlarm");
        }
    }

}
