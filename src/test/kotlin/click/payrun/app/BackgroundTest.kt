/*
 * Tests app start, notification polling, update checks, presence reports and the bridge's info
 * calls against the mock backend. Each test seeds SessionManager and the payrun_prefs file
 * directly and sets routes. It then triggers the code and waits on WorkManager state or recorded
 * requests. Finally it reads prefs, posted notifications and request headers. The update check's
 * notification is looked up by id 900001.
 */
package click.payrun.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackgroundTest : AppTest() {
  /**
   * The preference file the workers and update check read. Tests write keys such as
   * installed_version_code and last_notif_id into it to set up state.
   */
  private val prefs get() = context.getSharedPreferences("payrun_prefs", Context.MODE_PRIVATE)
  private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
  /**
   * WorkManager adds the worker's class name as a tag to each request, so this finds every poll
   * however it was enqueued.
   */
  private val pollTag = NotificationPollWorker::class.java.name

  private fun shown(id: Int): Notification? = notifications.getNotification(id)

  private fun title(id: Int) = shown(id)!!.extras.getString(Notification.EXTRA_TITLE)

  private fun awaitPoll(state: (WorkInfo) -> Boolean) = waitFor("poll work") { work(pollTag).any(state) }

  private fun version(code: Int) =
    json("""{"ok":true,"version_code":$code,"version_name":"1.$code"}""")

  @Test
  fun appStartWithTokenMakesChannelStoresVersionAndStartsWork() {
    SessionManager.saveSession(context, "tok", "merchant")
    (context as PayrunApp).onCreate()
    assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel("payrun_events"))
    // The installed versionCode in this build is 2, matching what the bridge and presence test
    // report.
    assertEquals(2, prefs.getInt("installed_version_code", 0))
    assertTrue(work(pollTag).isNotEmpty())
    assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(PresenceUpdateWorker.WORK_NAME).get().size)
    // No route is set for the version check, so it is answered with 404. One request proves app
    // start made it.
    assertEquals(1, requestsTo("/api/app/version").size)
  }

  @Test
  fun appStartAfterUpdateRestarts() {
    routes["/api/app/version"] = version(2)
    // A stored code of 1 below the installed 2 counts as an update on start. The stored code is
    // then raised to 2, and notification 900001 carries the after-update title.
    prefs.edit().putInt("installed_version_code", 1).apply()
    (context as PayrunApp).onCreate()
    assertEquals(2, prefs.getInt("installed_version_code", 0))
    assertEquals("PAYRUN обновлён", title(900001))
  }

  @Test
  fun pollShowsItemsKeepsHighestIdAndSchedulesNext() {
    SessionManager.saveSession(context, "tok", "merchant")
    // The poll must ask for ids above 4, so the request carries since_id=4. The highest shown id,
    // 7, becomes the new last_notif_id even though 5 comes later in the list.
    prefs.edit().putLong("last_notif_id", 4).apply()
    routes["/api/notifications/poll"] = json(
      """{"ok":true,"notifications":[{"id":7,"title":"Заявка","body":"b7","url":"/merchant/orders/7"},
      {"id":5,"title":"Вывод","body":"b5"}]}""",
    )
    NotificationScheduler.ensureRunning(context)
    awaitPoll { it.state == WorkInfo.State.SUCCEEDED }
    assertEquals("Заявка", title(7))
    // A notification's url becomes open_path on its content intent, which MainActivity.startUrl
    // turns into the page to load.
    assertEquals("/merchant/orders/7", shadowOf(shown(7)!!.contentIntent).savedIntent.getStringExtra("open_path"))
    assertEquals("Вывод", title(5))
    assertEquals(7L, prefs.getLong("last_notif_id", 0))
    val request = requestsTo("/api/notifications/poll").single()
    assertEquals("4", request.requestUrl!!.queryParameter("since_id"))
    assertEquals("Bearer tok", request.getHeader("Authorization"))
    // After a successful run exactly one poll is ENQUEUED again, which is the next one.
    assertEquals(1, work(pollTag).count { it.state == WorkInfo.State.ENQUEUED })
  }

  @Test
  fun pollErrorPaths() {
    SessionManager.saveSession(context, "tok", "merchant")
    // A 500 answer leads to a retry: the run is back in ENQUEUED with runAttemptCount 1. A second
    // ensureRunning does not add a second poll.
    routes["/api/notifications/poll"] = json("{}").setResponseCode(500)
    NotificationScheduler.ensureRunning(context)
    awaitPoll { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED }
    assertEquals(1, work(pollTag).size)
    NotificationScheduler.ensureRunning(context)
    assertEquals(1, work(pollTag).size)

    WorkManager.getInstance(context).cancelAllWork()
    // An unparseable body ends the run but leaves exactly one unfinished poll.
    routes["/api/notifications/poll"] = json("not json")
    requests.clear()
    NotificationScheduler.ensureRunning(context)
    waitFor("failed poll") { requests.isNotEmpty() && work(pollTag).none { it.state == WorkInfo.State.RUNNING } }
    assertEquals(1, work(pollTag).count { !it.state.isFinished })

    WorkManager.getInstance(context).cancelAllWork()
    // ok:false counts as success with no effect: no id is stored, notification 9 is not shown and
    // no next poll is enqueued.
    routes["/api/notifications/poll"] = json("""{"ok":false,"notifications":[{"id":9}]}""")
    NotificationScheduler.ensureRunning(context)
    awaitPoll { it.state == WorkInfo.State.SUCCEEDED }
    assertFalse(prefs.contains("last_notif_id"))
    assertNull(shown(9))
    assertTrue(work(pollTag).none { it.state == WorkInfo.State.ENQUEUED })

    // Without a token the worker succeeds without sending anything. The count of 2 includes the
    // earlier ok:false run.
    SessionManager.clearSession(context)
    requests.clear()
    WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(NotificationPollWorker::class.java))
    waitFor("poll without token") { work(pollTag).count { it.state == WorkInfo.State.SUCCEEDED } == 2 }
    assertTrue(requests.isEmpty())
  }

  @Test
  fun updateCheckNotifiesOncePerCodeAndAgainWhenForced() {
    // Server code 3 is above the installed 2, so the first check notifies and a second check for
    // the same code stays silent. force shows it again. When the server code equals the installed
    // one, nothing is shown even when forced.
    routes["/api/app/version"] = version(3)
    UpdateCheckHelper.check(context)
    assertEquals("Доступно обновление PAYRUN", title(900001))
    context.getSystemService(NotificationManager::class.java).cancelAll()
    UpdateCheckHelper.check(context)
    assertNull(shown(900001))
    UpdateCheckHelper.check(context, force = true)
    assertEquals("Доступно обновление PAYRUN", title(900001))
    routes["/api/app/version"] = version(2)
    context.getSystemService(NotificationManager::class.java).cancelAll()
    UpdateCheckHelper.check(context, force = true)
    assertNull(shown(900001))
  }

  @Test
  fun presenceReportsDeviceWhileLoggedIn() {
    // Without a token ensureRunning schedules nothing.
    PresenceUpdateWorker.ensureRunning(context)
    assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(PresenceUpdateWorker.WORK_NAME).get().isEmpty())

    SessionManager.saveSession(context, "tok", "merchant")
    prefs.edit().putString("device_id", "dev-1").apply()
    routes["/api/app/presence"] = json("""{"ok":true}""")
    // Two calls still give one unique work entry and a single report.
    PresenceUpdateWorker.ensureRunning(context)
    PresenceUpdateWorker.ensureRunning(context)
    waitFor("presence report") { requestsTo("/api/app/presence").isNotEmpty() }
    val report = requestsTo("/api/app/presence").single()
    assertEquals("Bearer tok", report.getHeader("Authorization"))
    val body = JSONObject(report.body.readUtf8())
    assertEquals("dev-1", body.getString("device_id"))
    assertEquals(2, body.getInt("version_code"))
    assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork(PresenceUpdateWorker.WORK_NAME).get().size)
  }

  @Test
  fun bridgeInfoAndStartNotifications() {
    val bridge = PayrunJsBridge(context)
    assertTrue(bridge.isAndroidApp())
    assertEquals(2, bridge.getAppVersionCode())
    assertEquals("1.1", bridge.getAppVersionName())

    // A blank id makes the bridge generate a UUID, and the round trip through UUID.fromString
    // proves the stored value is one. A later non-blank id replaces it, and a whitespace-only id
    // leaves it as it was.
    bridge.startNotifications("")
    val generated = prefs.getString("device_id", null)!!
    assertEquals(generated, java.util.UUID.fromString(generated).toString())

    SessionManager.saveSession(context, "tok", "merchant")
    bridge.startNotifications("dev-9")
    assertEquals("dev-9", prefs.getString("device_id", null))
    bridge.startNotifications(" ")
    assertEquals("dev-9", prefs.getString("device_id", null))
    assertTrue(work(pollTag).isNotEmpty())
  }
}
