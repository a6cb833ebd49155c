/*
 * Polls the server for notifications newer than the last seen id, using the bearer token saved in
 * shared preferences. Each result is posted through NotificationHelper and the highest id is
 * saved. The worker then runs an update check and queues itself again a minute later, keeping a
 * self-renewing chain under WORK_NAME that NotificationScheduler starts. With no token nothing is
 * queued, so the chain stops until it is started again.
 */
package click.payrun.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class NotificationPollWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

  private val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

  /**
   * The OkHttp execute() call blocks, so the whole run is moved to the IO dispatcher.
   */
  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val token = prefs.getString(KEY_AUTH_TOKEN, null)
    if (token.isNullOrBlank()) {
      return@withContext Result.success()
    }

    var lastId = prefs.getLong(KEY_LAST_NOTIF_ID, 0L)
    val baseUrl = applicationContext.getString(R.string.api_base_url).trimEnd('/')
    val url = "$baseUrl/api/notifications/poll?since_id=$lastId"
    val request = Request.Builder()
      .url(url)
      .header("Authorization", "Bearer $token")
      .get()
      .build()

    try {
      client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
          // This path does not call scheduleNext. WorkManager reruns the same request after its
          // backoff instead.
          return@withContext Result.retry()
        }
        val body = response.body?.string() ?: return@withContext Result.success()
        val json = JSONObject(body)
        // A missing or false "ok" ends the run without saving an id or queuing the next poll, the
        // same as the other early exits here.
        if (!json.optBoolean("ok", false)) {
          return@withContext Result.success()
        }
        val list = json.optJSONArray("notifications") ?: return@withContext Result.success()
        for (i in 0 until list.length()) {
          val item = list.getJSONObject(i)
          // If an item has no "id" this throws, and the catch below skips the save. For example,
          // with items 5, 6 and then a broken one, 5 and 6 are posted but lastId stays as it was,
          // so they are fetched again and replace themselves next run.
          val id = item.getLong("id")
          val title = item.optString("title", "PAYRUN")
          val text = item.optString("body", "")
          val path = item.optString("url", null)
          // Ids beyond the Int range wrap when used as the notification id.
          NotificationHelper.show(applicationContext, id.toInt(), title, text, path)
          // Keeps the maximum, so the saved cursor does not depend on the order the server returns
          // items in.
          if (id > lastId) {
            lastId = id
          }
        }
        prefs.edit().putLong(KEY_LAST_NOTIF_ID, lastId).apply()
        UpdateCheckHelper.check(applicationContext)
        scheduleNext(applicationContext)
        return@withContext Result.success()
      }
    } catch (_: Exception) {
      // Queues the next one-minute poll in place of a WorkManager retry, so one run follows a failure.
      scheduleNext(applicationContext)
      return@withContext Result.success()
    }
  }

  /**
   * Rechecks the token so that signing out stops the chain at its next link.
   */
  private fun scheduleNext(context: Context) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val token = prefs.getString(KEY_AUTH_TOKEN, null)
    if (token.isNullOrBlank()) return

    // Poll again about a minute after this run ends, in the same unique chain.
    val next = OneTimeWorkRequest.Builder(NotificationPollWorker::class.java)
      .setInitialDelay(1, TimeUnit.MINUTES)
      .build()
    // Called from inside the running unique work, so APPEND_OR_REPLACE chains the next request
    // behind this one. If the chain has failed or been cancelled, it starts a new one.
    WorkManager.getInstance(context)
      .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, next)
  }

  /**
   * Preference keys shared with NotificationScheduler, which reads the same file.
   */
  companion object {
    const val WORK_NAME = "notification_poll"
    const val PREFS_NAME = "payrun_prefs"
    const val KEY_AUTH_TOKEN = "auth_token"
    const val KEY_DEVICE_ID = "device_id"
    const val KEY_LAST_NOTIF_ID = "last_notif_id"
    const val KEY_INSTALLED_VERSION_CODE = "installed_version_code"
    const val KEY_LAST_UPDATE_NOTIFIED_CODE = "last_update_notified_code"
  }
}
