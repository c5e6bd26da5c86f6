/*
 * Drives the player app through intents, its content provider and its scanner service. sendPreset
 * sends a preset's text as a named .milk file. If that start succeeds, it later sets a preference,
 * opens the player's main screen and sends a second command. Other helpers check the installed
 * build, request a preset rescan and launch the app.
 */
package com.lanvobex.milk_debug.poweramp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.lanvobex.milk.MilkAPI
import com.lanvobex.milk_debug.data.VisualizationProperties

/**
 * Returns the same context through apply; vis.file must be non-null because it is read with !!.
 */
fun sendPreset(context: Context, visName: String, vis: VisualizationProperties): Context = context.apply {
  val text = vis.file!!.readText()
  Log.e("sendPreset", "onActivityResult: $visName")
  val intent = Intent("com.lanvobex.audioplayer.API_COMMAND")
    .setComponent(PowerampAPIHelper.getApiActivityComponentName(this))
    .putExtra("cmd", 200)
    .putExtra("name", "$visName.milk")
    .putExtra("data", text)

  // When the command activity can't start, a toast is shown and return@apply skips the posted
  // follow-up steps.
  try {
    startActivity(intent)
  } catch (e: Exception) {
    Toast.makeText(this, "You probably need to update Poweramp", Toast.LENGTH_SHORT).show()
    return@apply
  }

  // Handler() binds to the calling thread's Looper, so this needs a thread with one; posting runs
  // the next steps after the current message finishes.
  Handler().post{
    val extras = Bundle()
    extras.putInt("vis_mode", 1)
    // The preference argument is the same "$visName.milk" name sent above, with vis_mode in the
    // extras.
    contentResolver
      .call(PowerampAPI.ROOT_URI, "set_preference", "$visName.milk", extras)

    val intent = Intent("com.lanvobex.audioplayer.ACTION_OPEN_MAIN")
      .setClassName(
        PowerampAPIHelper.getPowerampPackageName(this),
        "com.lanvobex.audioplayer.StartupActivity"
      )
    startActivity(intent)

    val intent1 = Intent("com.lanvobex.audioplayer.API_COMMAND")
      .setComponent(PowerampAPIHelper.getApiActivityComponentName(this))
      .putExtra(
        "cmd",
        3
      )
    startActivity(intent1)
  }
}

fun checkRequiredPowerampBuild(context: Context?): Boolean {
  // An installed build below the required number gives a long toast and false.
  if (PowerampAPIHelper.getPowerampBuild(context) < 885) {
    Toast.makeText(context, "You have not installed the latest Poweramp version", Toast.LENGTH_LONG).show()
    return false
  }
  return true
}

fun startRescanVisPresets(context: Context?) {
  // A null context does nothing, and any exception from starting the service is swallowed, so a
  // failed rescan stays silent.
  try {
    if (context != null) {
      val intent = Intent(MilkAPI.Scanner.ACTION_SCAN)
        .setComponent(PowerampAPIHelper.getMilkScannerServiceComponentName(context))
        .putExtra(MilkAPI.Scanner.EXTRA_CAUSE, "Manual rescan")
        .putExtra("pak", context.packageName)
      context.startService(intent)
    }
  } catch (e: Exception) {
    // ignored
  }
}

fun Context.launchPoweramp() {
  // getLaunchIntentForPackage returns null when the player is not installed; then nothing starts.
  this.packageManager.getLaunchIntentForPackage(PowerampAPIHelper.getPowerampPackageName(this))?.let { startActivity(it) }
}
