/*
 * Keeps voice communication running as a foreground service with an ongoing low-priority
 * notification. Separately, it posts or clears a high-priority warning when the user is alone in
 * the channel. onCreate creates the channel before the first notification, and each start command
 * posts the notification again. The warning has its own channel and id, so cancelling it leaves
 * the ongoing notification in place.
 */
package it.brasario.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class MotoLinkForegroundService : Service() {

  companion object {
    const val CHANNEL_ID      = "brasario_voice_channel"
    private const val IDLE_CHANNEL_ID = "brasario_voice_idle_warning"
    const val NOTIFICATION_ID = 1001
    private const val IDLE_NOTIFICATION_ID = 1002

    /**
     * Posts the alone-in-channel warning; tapping it opens MainActivity and dismisses it.
     */
    fun warnAlone(context: Context) {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      // Channels are required from Android 8. Creating one whose id already exists does not add a
      // second.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        nm.createNotificationChannel(
          PlatformApi.notificationChannel(
            IDLE_CHANNEL_ID, "BrasaRio - avvisi vocali", NotificationManager.IMPORTANCE_HIGH
          )
        )
      }
      val pi = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      val n = NotificationCompat.Builder(context, IDLE_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("BrasaRio: sei solo nel canale")
        .setContentText("Tra un minuto l'audio si disconnetterà. Il gruppo resterà aperto.")
        .setAutoCancel(true)
        .setContentIntent(pi)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()
      // Posting can throw SecurityException, for example without notification permission; the
      // warning is then silently dropped.
      try { nm.notify(IDLE_NOTIFICATION_ID, n) } catch (_: SecurityException) {}
    }

    /**
     * Cancels only the warning, by its id.
     */
    fun clearIdleWarning(context: Context) {
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      nm.cancel(IDLE_NOTIFICATION_ID)
    }
  }

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    startForegroundNotification()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForegroundNotification()
    // START_STICKY asks the system to recreate the service after it is killed. The intent is then
    // null, which this method ignores.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun startForegroundNotification() {
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("BrasaRio attivo")
      .setContentText("Comunicazione vocale in corso")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .build()

    // From Android 10 the call declares microphone and media playback as the foreground types;
    // older versions use the untyped call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PlatformApi.startForeground(this, NOTIFICATION_ID, notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  override fun onTaskRemoved(rootIntent: Intent?) {

    // Removes the ongoing notification and stops the service when the app's task is swiped away.
    stopForeground(true)
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = PlatformApi.notificationChannel(
        CHANNEL_ID,
        "BrasaRio - comunicazione vocale",
        NotificationManager.IMPORTANCE_LOW
      )
      val nm = getSystemService(NotificationManager::class.java)
      nm.createNotificationChannel(channel)
    }
  }
}
