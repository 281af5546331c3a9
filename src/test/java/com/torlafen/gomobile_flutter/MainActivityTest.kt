/*
 * Robolectric tests for MainActivity's badge method channel. They reach it through the stub
 * messenger, as the Dart side would. setUp makes the fake package manager resolve both a home
 * activity and the badge broadcast to one fake launcher. It also registers a receiver that records
 * every badge count broadcast. Each test then sends calls through call(), which idles the main
 * looper so the handler's queued work and broadcasts finish before its reply is read. Assertions
 * check the posted notification, its channel and the counts the launcher received.
 */
package com.torlafen.gomobile_flutter

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import me.leolin.shortcutbadger.ShortcutBadger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val BADGE_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE"
    private val launcherCounts = ArrayList<Int>()
    private lateinit var activity: MainActivity
    private val notificationManager get() = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * The shadow gives lookup of a posted notification by id and the number of active
     * notifications.
     */
    private val notifications get() = shadowOf(notificationManager)

    /** A launcher that takes badges: a home activity and a badge count receiver. */
    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        val packageManager = shadowOf(app.packageManager)
        // Both intents resolve to the same launcher package, so the badge library sees a home
        // launcher that also handles the badge broadcast.
        for (intent in listOf(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), Intent(BADGE_UPDATE))) {
            packageManager.addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "launcher"; name = "launcher.Home" }
            })
        }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A count of -1 is recorded if a broadcast arrives without the badge_count extra.
                launcherCounts += intent.getIntExtra("badge_count", -1)
            }
        }, IntentFilter(BADGE_UPDATE), Context.RECEIVER_EXPORTED)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Calls the badge channel as the Dart side does. */
    private fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        activity.flutterEngine.dartExecutor.binaryMessenger.send("com.torlafen.gomobile_flutter/badge",
            MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun notImplemented() { reply = "not implemented" }
            })
        // Without idling, the broadcast would not yet reach launcherCounts, and reply could still
        // be null when returned.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    @Test
    fun setBadgePostsTheNotificationAndHandsTheCountToTheLauncher() {
        assertEquals(true, call("setBadge", mapOf("count" to 3)))
        assertTrue(notificationManager.getNotificationChannel("badge_channel").canShowBadge())
        val notification = notifications.getNotification(1001)
        assertEquals(3, notification.number)
        assertEquals("You have 3 unread notifications", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification's content intent must open MainActivity itself.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(3, launcherCounts.last())

        assertEquals(true, call("setBadge", mapOf("count" to 5)))
        assertEquals(5, notifications.getNotification(1001).number)
        assertEquals(5, launcherCounts.last())
    }

    @Test
    fun setBadgeWithoutLauncherBadgesStillPostsTheNotification() {
        // With the badge receiver gone, the launcher no longer appears to accept badge broadcasts.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(Intent(BADGE_UPDATE), "launcher")
        // Resets the badge library's static cached support flag to null, so it checks the launcher
        // again instead of reusing the answer from an earlier test.
        ShortcutBadger::class.java.getDeclaredField("sIsBadgeCounterSupported").apply { isAccessible = true }.set(null, null)
        assertEquals(true, call("setBadge", mapOf("count" to 3)))
        assertEquals(3, notifications.getNotification(1001).number)
    }

    @Test
    fun removeBadgeClearsTheNotificationAndTheLauncherCount() {
        call("setBadge", mapOf("count" to 3))
        // An unrelated notification with id 7 shows that removeBadge cancels only its own, leaving
        // exactly one.
        notificationManager.notify(7, Notification())
        assertEquals(true, call("removeBadge"))
        assertEquals(1, notifications.size())
        assertEquals(0, launcherCounts.last())
    }

    @Test
    fun setBadgeWithNoPositiveCountClearsAsRemoveBadge() {
        // A zero count and a call with no arguments at all must both clear. Each pass first sets
        // 3, so the clearing is observable.
        for (arguments in listOf(mapOf("count" to 0), null)) {
            call("setBadge", mapOf("count" to 3))
            assertEquals(true, call("setBadge", arguments))
            assertEquals(0, notifications.size())
            assertEquals(0, launcherCounts.last())
        }
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("not implemented", call("getBadge"))
    }
}
