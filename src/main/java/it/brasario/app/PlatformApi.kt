/*
 * Thin pass-throughs to platform calls that need newer Android versions: audio focus request
 * builders, notification channels and starting a foreground service need Android 8, and typed
 * startForeground needs Android 10. MotoLinkForegroundService calls these only after checking the
 * SDK level.
 */
package it.brasario.app

import android.app.Notification
import android.app.NotificationChannel
import android.content.ComponentName
import android.content.Intent
import android.media.AudioFocusRequest

internal object PlatformApi {
    fun audioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(focusGain)
    }

    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    fun startForeground(motoLinkForegroundService: MotoLinkForegroundService, id: Int, notification: Notification, type: Int) {
        motoLinkForegroundService.startForeground(id, notification, type)
    }

    fun startForegroundService(mainActivity: MainActivity, intent: Intent): ComponentName? {
        return mainActivity.startForegroundService(intent)
    }
}
