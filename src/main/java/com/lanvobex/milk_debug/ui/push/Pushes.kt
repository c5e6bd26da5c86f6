/*
 * Builds and posts two notifications: a new-visualization alert that shows the given name, and a
 * reward alert. Tapping either one reopens MainActivity. Both take the same steps: an Intent to
 * MainActivity, a one-shot PendingIntent, an auto-cancelling max-priority builder on the channel
 * named by a string resource, and a post through NotificationManager.
 */
package com.lanvobex.milk_debug.ui.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.lanvobex.milk_debug.R
import com.lanvobex.milk_debug.ui.MainActivity

fun Context.showNewVisNotification(visName: String) {
    val intent = Intent(this, MainActivity::class.java).apply {
        // If MainActivity is already in the task, the activities above it are closed rather than a
        // new copy being stacked on top.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    // Each notification has its own request code, its id, so each has its own PendingIntent;
    // FLAG_ONE_SHOT lets it fire once.
    val pendingIntent: PendingIntent =
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)

    // The channel must already exist; on Android 8 and later the system does not show a
    // notification posted to an unknown channel.
    val builder = NotificationCompat.Builder(this, getString(R.string.notification_def_channel))
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("New visualization!")
        .setContentText(visName)
        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)

    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The id is fixed at 0, so a later call replaces a new-visualization notification that is
    // still showing instead of adding a second one.
    notificationManager.notify(0, builder.build())
}

fun Context.showGiftNotification() {
    val intent = Intent(this, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }

    val pendingIntent: PendingIntent =
        PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT)

    val builder = NotificationCompat.Builder(this, getString(R.string.notification_def_channel))
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("Reward is ready")
        .setContentText("Get it now!")
        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)

    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Id 1 keeps this apart from the id-0 notification, so both can show at once.
    notificationManager.notify(1, builder.build())
}
