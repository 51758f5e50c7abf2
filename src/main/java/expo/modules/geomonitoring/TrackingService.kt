package expo.modules.geomonitoring

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

// The foreground service (type location) that keeps tracking alive; its notification shows the engine's state.
class TrackingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val engine = TrackingEngine.get(this)
    if (intent?.action == ACTION_STOP) engine.stop()
    else ServiceCompat.startForeground(
      this, ID, notification(this, engine.notificationText ?: R.string.geotrack_notification_preparing),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
    )
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
  }

  companion object {
    const val ID = 7301
    private const val CHANNEL = "geotrack"
    private const val ACTION_STOP = "expo.modules.geomonitoring.STOP_TRACKING"

    fun notification(context: Context, text: Int): Notification {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
          NotificationChannel(CHANNEL, context.getString(R.string.geotrack_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
      }
      val stop = PendingIntent.getService(
        context, 0, Intent(context, TrackingService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE
      )
      return NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle(context.getString(R.string.geotrack_notification_title))
        .setContentText(context.getString(text))
        .setOngoing(true)
        .addAction(0, context.getString(R.string.geotrack_notification_stop), stop)
        .build()
    }
  }
}
