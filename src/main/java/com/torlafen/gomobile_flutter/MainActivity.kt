package com.torlafen.gomobile_flutter

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import me.leolin.shortcutbadger.ShortcutBadger

/**
 * Exposes setBadge and removeBadge to Dart over a MethodChannel; both reply with true on success
 * and false when an exception was caught.
 */
class MainActivity: FlutterActivity() {
    private val CHANNEL = "com.torlafen.gomobile_flutter/badge"
    private val NOTIFICATION_CHANNEL_ID = "badge_channel"
    private val BADGE_NOTIFICATION_ID = 1001
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setMethodCallHandler {
            call, result ->
            when (call.method) {
                "setBadge" -> {
                    // A missing or null "count" argument becomes 0, which clears the badge.
                    val count = call.argument<Int>("count") ?: 0
                    val success = setBadge(count)
                    result.success(success)
                }
                "removeBadge" -> {
                    val success = removeBadge()
                    result.success(success)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }
    }
    
    private fun setBadge(count: Int): Boolean {
        try {
            // Clear the badge when the count is zero; without launcher support the notification
            // below is the badge.
            if (count <= 0) {
                return removeBadge()
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // Create notification channel for Android 8.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists is a no-op apart from name and
                // description updates, so doing it on every call is harmless; setShowBadge(true)
                // lets the launcher badge from this channel.
                val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "Badge Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Channel for badge notifications"
                    setShowBadge(true)
                }
                notificationManager.createNotificationChannel(channel)
            }
            
            // Create an intent to launch the app when notification is tapped
            val intent = Intent(this, MainActivity::class.java)
            // FLAG_IMMUTABLE is required when targeting Android 12+, and FLAG_UPDATE_CURRENT
            // reuses request code 0, so repeated calls replace rather than stack intents.
            val pendingIntent = PendingIntent.getActivity(
                this, 
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            // Check if the badge notification is already shown
            val notificationExists = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The id match ignores the tag and the package filter is implicit, so any active
                // notification posted with id 1001 by this app counts; when one exists the shown
                // count is replaced unless it already matches the new value.
                notificationManager.activeNotifications?.any { it.id == BADGE_NOTIFICATION_ID && it.notification.number == count } ?: false
            } else {
                // Older versions can't list active notifications
                false
            }
            
            // Only create a notification if we don't already have one visible with this count
            if (!notificationExists) {
                // Create notification with badge count
                val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle("New Notifications")
                    .setContentText("You have $count unread notifications")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .setNumber(count)  // This sets the badge count
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET) // Hide on lock screen
                    .setPriority(NotificationCompat.PRIORITY_LOW)       // Show silently
                    .setAutoCancel(true)
                    .build()
                
                // Show the notification
                notificationManager.notify(BADGE_NOTIFICATION_ID, notification)
            }
            
            // Apply badge directly using ShortcutBadger
            ShortcutBadger.applyCount(context, count)
            
            // Reaching here means both the notification step and ShortcutBadger.applyCount ran
            // without throwing.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
    
    private fun removeBadge(): Boolean {
        try {
            // cancel runs before removeCount, so a ShortcutBadger failure still leaves badge
            // notifications cleared but reports false.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            
            // Cancel the badge notification
            notificationManager.cancel(BADGE_NOTIFICATION_ID)
            
            // Also try the ShortcutBadger method as a backup
            ShortcutBadger.removeCount(context)
            
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
}
