/*
 * Asks the server's /api/app/version endpoint for the newest version code and posts a notification
 * when it is higher than the installed code. The last notified code is kept in
 * NotificationPollWorker's preferences, so a version is announced once unless force is true. The
 * request runs synchronously with execute and blocks the calling thread. Network, HTTP and JSON
 * failures end the check without any notice.
 */
package click.payrun.app

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateCheckHelper {
    /**
     * One client is shared by all checks, with 15-second connect and read timeouts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun check(context: Context, force: Boolean = false) {
        val installedCode = AppVersionHelper.currentVersionCode(context)
        val prefs = context.getSharedPreferences(NotificationPollWorker.PREFS_NAME, Context.MODE_PRIVATE)
        val lastNotifiedCode = prefs.getInt(NotificationPollWorker.KEY_LAST_UPDATE_NOTIFIED_CODE, 0)
        val baseUrl = context.getString(R.string.api_base_url).trimEnd('/')
        val request = Request.Builder()
            .url("$baseUrl/api/app/version")
            .get()
            .build()
        val response = try {
            client.newCall(request).execute()
        } catch (_: Exception) {
            return
        }
        try {
            response.use { r ->
                if (!r.isSuccessful) return
                val body = r.body?.string() ?: return
                val json = JSONObject(body)
                if (!json.optBoolean("ok", false)) return
                // A missing version_code falls back to the installed code, which the next check
                // treats as no update.
                val serverCode = json.optInt("version_code", installedCode)
                val serverName = json.optString("version_name", "")
                if (serverCode <= installedCode) return
                // Example: with installed 10 and last notified 12, a server code of 12 notifies
                // only when force is true, while 13 notifies and stores 13.
                if (!force && serverCode <= lastNotifiedCode) return
                NotificationHelper.show(
                    context,
                    900001,
                    "Доступно обновление PAYRUN",
                    "Версия $serverName — скачайте APK для работы уведомлений",
                    "/download/payrun.apk",
                )
                // The code is written only after the notification is shown, so an earlier return
                // or exception keeps the previous value.
                prefs.edit().putInt(NotificationPollWorker.KEY_LAST_UPDATE_NOTIFIED_CODE, serverCode).apply()
            }
        } catch (_: Exception) {
            // A failed update check is silently ignored
        }
    }
}
