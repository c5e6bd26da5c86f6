/*
 * Tracks a cooldown between rewards, measured from the last-given time stored in AppPreferences.
 * On creation and on every resume it sets a wake-up alarm for the due time, which fires
 * GiftBroadcastReceiver to post a gift notification. It also starts a Timer that reports the
 * remaining time every 500 ms on the UI thread. When the time runs out, the listener from
 * setOnRewardTimeListener is called and the Timer stops; rewardReceived stores a new time and
 * restarts both the alarm and the Timer.
 */
package com.lanvobex.milk_debug.ads

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.lanvobex.milk_debug.data.AppPreferences
import com.lanvobex.milk_debug.ui.push.showGiftNotification
import java.util.Timer
import java.util.TimerTask

class RewardTimer(
    private val activity: AppCompatActivity,
    private val appPreferences: AppPreferences,
) {
    private var onUpdate: ((timeRemain: Long) -> Unit) = {}
    private var onRewardTime: (() -> Unit) = {}
    /**
     * 1000 * 60 * 60 ms is one hour between rewards.
     */
    private var timeInterval: Long = 1000 * 60 * 60
    private var timer: Timer? = null
    private val alarmManager: AlarmManager =
        activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    init {
        setUpTimer()
        activity.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                setUpTimer()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                // Only the ticking Timer stops on pause; the alarm stays set, so the notification
                // can still arrive while the activity is not shown.
                timer?.cancel()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
            }
        })
    }

    fun setOnRewardTimeListener(listener: () -> Unit) {
        onRewardTime = listener
    }

    fun setUpdateListener(listener: (timeRemain: Long) -> Unit) {
        onUpdate = listener
    }

    fun rewardReceived() {
        appPreferences.setRewardLastGiven(System.currentTimeMillis())
        setUpTimer()
    }

    fun isRewardReady(): Boolean {
        val timeRemain = appPreferences.rewardLastGiven() +
                timeInterval - System.currentTimeMillis()
        // Example: a reward last given at t = 0 ms leaves 3,600,000 − now, which reaches zero once
        // an hour has passed.
        return timeRemain <= 0
    }

    class GiftBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            context.showGiftNotification()
        }
    }


    private fun setUpTimer() {

        val intent = Intent(activity, GiftBroadcastReceiver::class.java)
        intent.putExtra("myAction", "mDoNotify")


        val pendingIntent = PendingIntent.getBroadcast(
            activity, 0, intent, 0
        )
        // The due time is in wall-clock milliseconds.
        val dueTime = appPreferences.rewardLastGiven() + timeInterval
        // Cancelling first replaces any alarm from an earlier call, and a due time already in the
        // past sets none, so no stale notification fires.
        alarmManager.cancel(pendingIntent)
        if (dueTime > System.currentTimeMillis()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, dueTime, pendingIntent)
        }

        // Only one ticking timer at a time; the previous one would otherwise keep running
        timer?.cancel()
        timer = Timer()
        timer!!.schedule(
            object : TimerTask() {
                override fun run() {
                    timerTask()
                }
            },
            0, 500
        )
    }

    private fun timerTask() {
        val timeRemain =
            appPreferences.rewardLastGiven() + timeInterval - System.currentTimeMillis()
        // The Timer thread must not touch the UI, so both listeners run through runOnUiThread.
        activity.runOnUiThread {
            onUpdate(timeRemain)
        }
        if (timeRemain <= 0) {
            activity.runOnUiThread {
                onRewardTime()
            }
            timer?.cancel()
        }
    }
}
