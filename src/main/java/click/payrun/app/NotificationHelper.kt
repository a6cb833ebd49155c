/*
 * Posts a high-priority notification on CHANNEL_ID, and tapping it opens MainActivity with the
 * optional url as the "open_path" extra. The id is both the notification id and the PendingIntent
 * request code. A new id therefore gets its own PendingIntent, while a repeated id replaces the
 * earlier notification and, through FLAG_UPDATE_CURRENT, its extras.
 */
package click.payrun.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

object NotificationHelper {
  const val CHANNEL_ID = "payrun_events"

  fun show(
    context: Context,
    id: Int,
    title: String,
    body: String,
    url: String?,
  ) {
    val intent = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
      // A null or blank url adds no extra at all.
      if (!url.isNullOrBlank()) {
        putExtra("open_path", url)
      }
    }
    val pending = PendingIntent.getActivity(
      context,
      id,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_launcher_foreground)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build()

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(id, notification)
  }
}
