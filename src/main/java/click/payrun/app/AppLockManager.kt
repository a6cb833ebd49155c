package click.payrun.app

/**
 * Lock state of the running process: locked when the process starts, unlocked by the lock screen.
 * MainActivity reads it to send the user to LockActivity while a PIN is set.
 */
object AppLockManager {
  @Volatile
  var isLocked = true

  fun unlock() {
    isLocked = false
  }
}
