/*
 * Sets up the app process: it registers the notification channel, then compares the stored
 * installed version code with the current one to decide how background work starts. A first run,
 * an unchanged code or a lower code all record the current code and start the notification poll,
 * the presence updates and an update check. A higher code goes only to
 * NotificationScheduler.restartAfterUpdate.
 */
package click.payrun.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.work.Configuration

class PayrunApp : Application(), Configuration.Provider {

    /** WorkManager initialises on demand from this, as no manifest merger adds its start-up provider. */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        val prefs = getSharedPreferences(NotificationPollWorker.PREFS_NAME, Context.MODE_PRIVATE)
        val currentVersion = AppVersionHelper.currentVersionCode(this)
        // This defaults to 0 when nothing is stored, and the first branch below treats that as a
        // fresh install.
        val lastVersion = prefs.getInt(NotificationPollWorker.KEY_INSTALLED_VERSION_CODE, 0)

        when {
            lastVersion <= 0 -> {
                prefs.edit().putInt(NotificationPollWorker.KEY_INSTALLED_VERSION_CODE, currentVersion).apply()
                NotificationScheduler.ensureRunning(this)
                PresenceUpdateWorker.ensureRunning(this)
                UpdateCheckHelper.check(this)
            }
            // For example, a stored 41 and a current 42 land here, and this branch writes no
            // version code itself.
            currentVersion > lastVersion -> {
                NotificationScheduler.restartAfterUpdate(this)
            }
            else -> {
                // This branch covers an equal code and also a lower current code, for example
                // stored 42 and current 40.
                prefs.edit().putInt(NotificationPollWorker.KEY_INSTALLED_VERSION_CODE, currentVersion).apply()
                NotificationScheduler.ensureRunning(this)
                PresenceUpdateWorker.ensureRunning(this)
                UpdateCheckHelper.check(this)
            }
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O), so older versions skip registration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            NotificationHelper.CHANNEL_ID,
            "PAYRUN уведомления",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Заявки на пополнение, выводы, сообщения поддержки"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }
}
