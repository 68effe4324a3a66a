package vip.dnamedia.tv.ext

import android.app.Activity
import android.app.Application
import android.os.Bundle

import java.util.Collections
import java.util.WeakHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import vip.dnamedia.tv.DnaApp

/**
 * Driver for the Friends "online" indicator: pings the Friends backend
 * every 90s while any Activity of the app is resumed.
 *
 * Auth-gated: the loop stays idle when the user has no account. Once the
 * Friends feature reports it is not installed, pinging stops for good.
 */
object Presence : Application.ActivityLifecycleCallbacks {
    private const val INTERVAL_MS = 90_000L

    /**
     * Main dispatcher keeps loop, resumed and app on the thread the lifecycle callbacks use.
     * SupervisorJob keeps the scope alive after a loop ends, so a later resume can launch again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null
    private var installed = false

    // Set of activities currently in the `resumed` state. We start the ping
    // loop on first onResumed and stop it when the last one pauses.
    private val resumed = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * Nothing here sets this back to true, so once it is cleared the loop keeps ticking but sends
     * no pings.
     */
    @Volatile
    var available: Boolean = true
    private var app: DnaApp? = null

    /** Registers the lifecycle callbacks once, on the application of [activity]. */
    @JvmStatic
    fun install(activity: Activity) {
        // Later calls are no-ops, so only the first activity's application is ever used.
        if (installed) return
        installed = true
        val dnaApp = DnaApp.from(activity)
        app = dnaApp
        dnaApp.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed.add(activity)
        // A cancelled loop leaves a non-null, inactive Job, so the isActive test lets it restart.
        if (loop == null || loop?.isActive != true) startLoop()
    }

    override fun onActivityPaused(activity: Activity) {
        resumed.remove(activity)
        if (resumed.isEmpty()) loop?.cancel()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    private fun startLoop() {
        loop = scope.launch {
            // Checking resumed ends the loop if the set empties without a pause.
            while (isActive && resumed.isNotEmpty()) {
                val currentApp = app ?: break
                if (available && currentApp.hasAccount) {
                    try {
                        FriendsApi(currentApp).ping()
                    } catch (_: FriendsNotInstalled) {
                        available = false
                    } catch (_: Throwable) {
                    }
                }
                // The first ping goes out right away, then one every 90 s.
                delay(INTERVAL_MS)
            }
        }
    }
}
