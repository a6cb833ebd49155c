/*
 * Runs a periodic job that posts the stored device id and the installed version code to
 * /api/app/presence with the stored bearer token. ensureRunning schedules it only while
 * SessionManager holds a token. It uses one unique name with KEEP, so repeated calls leave the
 * existing schedule in place. doWork reads the token from NotificationPollWorker's preference file
 * and cancels the whole schedule once the token is gone. A non-2xx answer or any thrown exception
 * asks WorkManager to retry.
 */
package click.payrun.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reports this device and the installed version to the backend while a token is stored, as one
 * unique periodic piece of work.
 */
class PresenceUpdateWorker(
  appContext: Context,
  params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

  /**
   * One client per worker instance. A stalled connect or read fails after 20 seconds and lands in
   * the retry branch.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .build()

  override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
    // Uses the same preference file and keys as NotificationPollWorker, where the token and device
    // id are read from.
    val prefs = applicationContext.getSharedPreferences(NotificationPollWorker.PREFS_NAME, Context.MODE_PRIVATE)
    val token = prefs.getString(NotificationPollWorker.KEY_AUTH_TOKEN, null)
    // Logged out: the reports stop until ensureRunning is called with a token again.
    if (token.isNullOrBlank()) {
      WorkManager.getInstance(applicationContext).cancelUniqueWork(WORK_NAME)
      return@withContext Result.success()
    }

    val baseUrl = applicationContext.getString(R.string.api_base_url).trimEnd('/')
    val body = JSONObject()
      .put("device_id", prefs.getString(NotificationPollWorker.KEY_DEVICE_ID, null))
      .put("version_code", AppVersionHelper.currentVersionCode(applicationContext))
      .toString()
    val request = Request.Builder()
      .url("$baseUrl/api/app/presence")
      .header("Authorization", "Bearer $token")
      .post(body.toRequestBody("application/json".toMediaType()))
      .build()
    try {
      // use closes the response, freeing the connection, whichever result is returned.
      client.newCall(request).execute().use { response ->
        if (response.isSuccessful) Result.success() else Result.retry()
      }
    } catch (_: Exception) {
      Result.retry()
    }
  }

  companion object {
    const val WORK_NAME = "presence_update"

    fun ensureRunning(context: Context) {
      if (SessionManager.getToken(context).isNullOrBlank()) return

      // 15 minutes is the shortest repeat interval WorkManager allows.
      val request = PeriodicWorkRequest.Builder(PresenceUpdateWorker::class.java, 15, TimeUnit.MINUTES).build()
      WorkManager.getInstance(context.applicationContext)
        .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
  }
}
