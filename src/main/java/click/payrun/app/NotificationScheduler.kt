/*
 * Starts the notification polling chain and restarts it after an app update. ensureRunning does
 * nothing without a saved token. restartAfterUpdate saves the current version code, starts
 * polling, forces an update check and posts a fixed-id notification linking to "/download".
 */
package click.payrun.app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

object NotificationScheduler {
  /**
   * Unique work, kept while a poll is queued or running, so there is one polling chain.
   */
  fun ensureRunning(context: Context) {
    val prefs = context.getSharedPreferences(NotificationPollWorker.PREFS_NAME, Context.MODE_PRIVATE)
    val token = prefs.getString(NotificationPollWorker.KEY_AUTH_TOKEN, null)
    if (token.isNullOrBlank()) return

    // No initial delay, so the first poll of a new chain runs right away. Later polls get their
    // delay from scheduleNext.
    val immediate = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java).build()
    WorkManager.getInstance(context.applicationContext)
      .enqueueUniqueWork(NotificationPollWorker.WORK_NAME, ExistingWorkPolicy.KEEP, immediate)
  }

  fun restartAfterUpdate(context: Context) {
    val prefs = context.getSharedPreferences(NotificationPollWorker.PREFS_NAME, Context.MODE_PRIVATE)
    prefs.edit()
      .putInt(NotificationPollWorker.KEY_INSTALLED_VERSION_CODE, AppVersionHelper.currentVersionCode(context))
      .apply()
    ensureRunning(context)
    UpdateCheckHelper.check(context, force = true)

    // The fixed id is both the notification id and the request code, so repeated calls replace one
    // notification.
    NotificationHelper.show(
      context,
      900001,
      "PAYRUN обновлён",
      "Уведомления о заявках и пополнениях снова активны",
      "/download",
    )
  }
}
