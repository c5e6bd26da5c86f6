/*
 * Sets up process-wide state for the debug build. The companion's static initializer loads two
 * native libraries and initializes RestMilk before any instance exists. onCreate then initializes
 * Firebase, copies bundled audio assets into the cache, starts Koin with the app and activity
 * modules, logs the messaging token and registers a notification channel. Push messages arrive
 * through onPushReceived, which hands each message's data map to every registered listener.
 */
package com.lanvobex.milk_debug

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.opengl.EGL14
import android.os.Build
import android.os.Handler
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.lanvobex.milk.data.RestMilk
import com.lanvobex.milk_debug.di.activityModule
import com.lanvobex.milk_debug.di.appModule
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class App : Application() {

	companion object {
		private const val TAG = "MilkApplication"
		private const val LOG = false
		/**
		 * Runs once, when the class is first loaded, so native code and RestMilk are ready before
		 * onCreate. ffmpeg_neon loads first, then eglQueryAPI is called on API 26 and above, and
		 * only after that does milk_debug load.
		 */
		init {
			System.loadLibrary("ffmpeg_neon")
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				EGL14.eglQueryAPI()
			}

			System.loadLibrary("milk_debug")
			RestMilk.init("com.lanvobex.milk.data.debug")
		}
	}

	/**
	 * Listeners can be added or removed while onPushReceived iterates, because forEach walks a
	 * snapshot taken when iteration starts.
	 */
	private val pushListeners = CopyOnWriteArrayList<(Map<String,String>) -> Unit>()

	fun addPushListener(listener: (Map<String,String>) ->Unit) {
		pushListeners.add(listener)
	}

	/**
	 * A listener is removed only if the passed object equals one that was added, so callers must
	 * keep the reference they registered.
	 */
	fun removePushListener(listener: Any) {
		pushListeners.remove(listener)
	}

	/**
	 * Built during construction, which runs on the main thread, so the handler posts to the main
	 * looper.
	 */
	private val handler = Handler()
	/**
	 * Posts instead of calling directly, so listeners run later, one after another in registration
	 * order, each receiving the same message.data map.
	 */
	fun onPushReceived(message: RemoteMessage) {
		handler.post { // Fire in main thread
			pushListeners.forEach {
				it.invoke(message.data)
			}
		}
	}

	override fun onCreate() {
		super.onCreate()

		FirebaseApp.initializeApp(applicationContext)
		copyAssetsToCache()

		startKoin {
			androidContext(applicationContext)
			modules(listOf(appModule, activityModule))
		}

		// The token is only logged; a failed task is ignored.
		FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
			if (!task.isSuccessful) {
				return@OnCompleteListener
			}

			val token = task.result

			Log.d(TAG, "AppFireBaseService: $token")
		})

		setUpNotifications()
	}

	/**
	 * Copies three bundled assets into cache/tracks and skips any file already there, so each file
	 * is copied once per cache lifetime; mkdirs does nothing when the folder exists.
	 */
	private fun copyAssetsToCache() {
		try {
			val cacheWorkingDir = File(cacheDir, "tracks")
			cacheWorkingDir.mkdirs()

			listOf("Animal Pop - Last Stop.mp3", "Default.mp3", "tones.ogg").forEach {
				val target = File(cacheWorkingDir, it)
				if (target.exists().not()) {
					target.createNewFile()
					resources.assets.open(it).use { of -> FileOutputStream(target).use { out -> of.copyTo(out) } }
				}
			}
		} catch (e: Exception) {
		}
	}

	/**
	 * Channels exist only from API 26, so nothing is created below that. The channel id comes from
	 * a string resource, so notifications must be posted with that same id.
	 */
	private fun setUpNotifications() {
		val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val channel = getString(R.string.notification_def_channel)

			val name: CharSequence = "All notifications"

			val importance = NotificationManager.IMPORTANCE_DEFAULT
			val mChannel = NotificationChannel(channel, name, importance)

			notificationManager.createNotificationChannel(mChannel)
		}
	}
}
