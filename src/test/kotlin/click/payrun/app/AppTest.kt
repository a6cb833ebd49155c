/*
 * Base class for the Robolectric tests. Before each test it resets process-wide state: the
 * WorkManager instance, the app lock and the biometric and notification-permission answers. It
 * also points the mock backend's dispatcher at routes. Every request the app sends is recorded in
 * requests before it is answered. Helpers build JSON responses, filter recorded requests by path,
 * read work by tag and spin the main looper until a condition holds.
 */
package click.payrun.app

import android.Manifest
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * Shared set-up: a fresh WorkManager on a direct executor, and a mock backend on the port that
 * api_base_url names, answering by path from [routes] (404 otherwise).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  protected val context: Context = RuntimeEnvironment.getApplication()
  protected val routes = mutableMapOf<String, MockResponse>()
  /**
   * Copy-on-write because the server records requests on its own thread while tests read and clear
   * the list.
   */
  protected val requests = CopyOnWriteArrayList<RecordedRequest>()
  private val server = MockWebServer()

  @Before
  fun startBackend() {
    val direct = Executor { it.run() }
    val config = Configuration.Builder().setExecutor(direct).setTaskExecutor(direct).build()
    // Replaces the WorkManager instance the app gets from getInstance, so each test starts without
    // work from earlier tests.
    WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor), true))
    // AppLockManager is a singleton that outlives a test. Without this reset, an unlock in one
    // test would skip the lock screen in the next.
    AppLockManager.isLocked = true
    biometric(false)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        return routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
      }
    }
    server.start(8080)
  }

  @After
  fun stopBackend() {
    server.shutdown()
    WorkManagerImpl.getInstance(context)?.workDatabase?.close()
  }

  protected fun biometric(available: Boolean) =
    Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
      .setCanAuthenticate(available)

  protected fun json(body: String) =
    MockResponse().setHeader("Content-Type", "application/json").setBody(body)

  protected fun requestsTo(path: String) = requests.filter { it.requestUrl!!.encodedPath == path }

  protected fun work(tag: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosByTag(tag).get()

  /** Runs the main looper until condition holds: workers and downloads finish on other threads. */
  protected fun waitFor(what: String, condition: () -> Boolean) {
    // Gives up after 10 seconds. Between checks, idling the main looper delivers posted callbacks
    // such as toasts and work results, and the 10 ms sleep lets other threads progress.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }
}
