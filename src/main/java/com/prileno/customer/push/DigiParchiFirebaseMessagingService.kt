/*
 * Receives push messages and token refreshes for the customer app. A new token is stored through
 * the session manager and, for a logged-in user, sent to the server with updateProfile on an IO
 * coroutine. Each message is parsed from its notification and data fields; a positive order id is
 * broadcast inside the app package and handed to OrderAlertBus, and khata pending types ping
 * KhataPendingBus. Every message then gets a notification on one of three channels chosen by type
 * and created on demand, while buzzer and critical types also play a short local sound and, with
 * an order id, try to open MainActivity at once.
 */
package com.prileno.customer.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import androidx.core.app.NotificationCompat
import com.prileno.customer.DigiParchiCustomerApp
import com.prileno.customer.MainActivity
import com.prileno.customer.R
import com.prileno.customer.data.api.NetworkModule
import com.prileno.customer.data.model.UpdateProfileRequest
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DigiParchiFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the IO dispatcher keeps
     * the network call off the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val sessionManager = DigiParchiCustomerApp.instance.sessionManager
        sessionManager.saveFcmToken(token)
        // The token is stored even when logged out, but it is uploaded only for a logged-in
        // session; an upload failure is ignored and the stored copy remains.
        if (!sessionManager.isLoggedIn()) return
        serviceScope.launch {
            try {
                NetworkModule.apiService.updateProfile(UpdateProfileRequest(fcm_token = token))
            } catch (_: Exception) {
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Title and body prefer the notification payload, then the data map, then a fixed default,
        // so a data-only message still shows text.
        val title = message.notification?.title ?: message.data["title"] ?: "DigiParchi"
        val body = message.notification?.body ?: message.data["body"] ?: "You have a new update"
        // Both key spellings are accepted; a value that is not an integer, such as "12a", gives
        // null and skips every order-specific step below.
        val orderId =
            message.data["orderId"]?.toIntOrNull()
                ?: message.data["order_id"]?.toIntOrNull()
        val type = message.data["type"] ?: ""
        val itemName = message.data["item_name"] ?: ""
        val substituteName = message.data["substitute_name"] ?: ""
        // Unlike orderId, a missing or unparsable item id becomes 0, so it is always passed on as
        // a number.
        val itemId =
            message.data["itemId"]?.toIntOrNull()
                ?: message.data["item_id"]?.toIntOrNull()
                ?: 0
        val substitutePrice = message.data["substitute_price"] ?: ""

        if (orderId != null && orderId > 0) {
            // setPackage limits the broadcast to this app's own receivers.
            sendBroadcast(Intent(ACTION_ORDER_UPDATED).apply {
                setPackage(packageName)
                putExtra(EXTRA_ORDER_ID, orderId)
                putExtra("status", message.data["status"] ?: "")
                putExtra("type", type)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_BODY, body)
            })
            OrderAlertBus.emitFromPush(orderId, type, title, body, itemName, substituteName, itemId, substitutePrice)
        }
        if (KhataPendingBus.isKhataPendingType(type)) {
            KhataPendingBus.ping()
        }
        // The notification is posted for every message, order or not, before the local sound and
        // the direct activity start.
        showNotification(title, body, orderId = orderId, alertType = type, itemName, substituteName, itemId, substitutePrice = substitutePrice)
        playLocalAlertSound(type)
        // Critical and doorstep alerts open the order screen right away.
        if (orderId != null && orderId > 0 &&
            (OrderAlertBus.isCritical(type) || type.equals("doorstep_buzzer", ignoreCase = true))
        ) {
            // If starting the activity throws, the error is ignored, and the notification posted
            // above still opens the same order with matching extras.
            try {
                val ui = Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                    data = Uri.parse("https://app.example/order/$orderId")
                    putExtra(EXTRA_ORDER_ID, orderId)
                    putExtra(EXTRA_ALERT_TYPE, type)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_BODY, body)
                    putExtra("item_name", itemName)
                    putExtra("substitute_name", substituteName)
                    // The item id and order id go in as strings under both key spellings, so a
                    // reader using either spelling finds them.
                    putExtra("itemId", itemId.toString())
                    putExtra("item_id", itemId.toString())
                    putExtra("substitute_price", substitutePrice)
                    putExtra("type", type)
                    putExtra("orderId", orderId.toString())
                }
                startActivity(ui)
            } catch (_: Exception) {
            }
        }
    }

    private fun playLocalAlertSound(type: String) {
        // Held outside the try so the catch can release a player whose set-up threw.
        var player: MediaPlayer? = null
        try {
            val isBuzzer = type.equals("doorstep_buzzer", ignoreCase = true)
            val isCritical = OrderAlertBus.isCritical(type)
            // Only buzzer and critical types get a sound here; any other type returns at once.
            if (!isBuzzer && !isCritical) return

            // The buzzer tries alarm, then ringtone, then notification tones; critical tries
            // notification, then alarm; if none is set, nothing plays.
            val soundUri: Uri = when {
                isBuzzer ->
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                else ->
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            } ?: return

            val mp = MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(
                            if (isBuzzer) AudioAttributes.USAGE_ALARM
                            else AudioAttributes.USAGE_NOTIFICATION
                        )
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                setDataSource(this@DigiParchiFirebaseMessagingService, soundUri)
                // Looping keeps a short alarm tone sounding until the delayed stop below.
                isLooping = isBuzzer
                prepare()
                start()
            }
            // The stop and release run on the main looper after 8000 ms for the buzzer or 2500 ms
            // for critical alerts; errors there are ignored.
            Handler(mainLooper).postDelayed({
                try {
                    if (mp.isPlaying) mp.stop()
                    mp.release()
                } catch (_: Exception) {
                }
            }, if (isBuzzer) 8_000L else 2_500L)
        } catch (_: Exception) {
            // A player whose set-up failed has no release scheduled.
            player?.release()
        }
    }

    private fun showNotification(
        title: String,
        body: String,
        orderId: Int?,
        alertType: String,
        itemName: String,
        substituteName: String,
        itemId: Int,
        substitutePrice: String,
    ) {
        val isBuzzer = alertType.equals("doorstep_buzzer", ignoreCase = true)
        val isCritical = OrderAlertBus.isCritical(alertType)
        // On Android O and later the channel must exist before notify, or the notification is not
        // shown.
        if (isBuzzer) ensureBuzzerChannel() else if (isCritical) ensureCriticalChannel() else ensureChannel()
        val intent =
            Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Order data and the deep-link URI are added only for a positive id; a khata
                // pending type without one gets open_khata instead, and any other type opens
                // MainActivity with no extras.
                if (orderId != null && orderId > 0) {
                    data = Uri.parse("https://app.example/order/$orderId")
                    putExtra(EXTRA_ORDER_ID, orderId)
                    putExtra(EXTRA_ALERT_TYPE, alertType)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_BODY, body)
                    putExtra("type", alertType)
                    putExtra("orderId", orderId.toString())
                    putExtra("order_id", orderId.toString())
                    putExtra("item_name", itemName)
                    putExtra("substitute_name", substituteName)
                    putExtra("itemId", itemId.toString())
                    putExtra("substitute_price", substitutePrice)
                } else if (KhataPendingBus.isKhataPendingType(alertType)) {
                    putExtra(EXTRA_ALERT_TYPE, alertType)
                    putExtra(EXTRA_TITLE, title)
                    putExtra(EXTRA_BODY, body)
                    putExtra("type", alertType)
                    putExtra("open_khata", true)
                }
            }
        // The request code mixes order id and type, so alerts for different orders or types keep
        // separate PendingIntents; the same pair reuses one, and FLAG_UPDATE_CURRENT replaces its
        // extras with the latest.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                (orderId ?: 0) xor alertType.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val channelId = when {
            isBuzzer -> BUZZER_CHANNEL_ID
            isCritical -> CRITICAL_CHANNEL_ID
            else -> CHANNEL_ID
        }
        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val notifUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(if (isBuzzer) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_STATUS)

        // These sound, vibration and default settings take effect on versions before O; from O on,
        // the channel's own settings govern. setDefaults(0) stops defaults from overriding the
        // buzzer's explicit sound and vibration, and critical keeps only the default lights.
        when {
            isBuzzer -> builder
                .setSound(alarmUri)
                .setVibrate(BUZZER_VIBRATE_PATTERN)
                .setDefaults(0)
            isCritical -> builder
                .setSound(notifUri)
                .setVibrate(CRITICAL_VIBRATE)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
            else -> builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Offsets keep one buzzer, one critical and one plain notification per order side by side:
        // order 42 gives 91042, 92042 and 42, and a repeat of the same kind replaces the earlier
        // one. A message without an order id uses the truncated clock, so each gets its own entry.
        val notificationId = when {
            isBuzzer -> (orderId ?: 0) + 91_000
            isCritical -> (orderId ?: 0) + 92_000
            orderId != null -> orderId
            else -> System.currentTimeMillis().toInt()
        }
        manager.notify(notificationId, builder.build())
    }

    private fun ensureChannel() {
        // Channels exist only from API 26 on, so older versions skip this and use the builder
        // settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is returned unchanged, so settings the user edited on it are kept.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Order status and delivery alerts"
                enableVibration(true)
                setSound(defaultSoundUri, audioAttributes)
            }
        manager.createNotificationChannel(channel)
    }

    private fun ensureCriticalChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            // Any channel under the id without the version suffix is deleted first; an error from
            // the delete is ignored and creation continues.
            manager.deleteNotificationChannel("digiparchi_critical")
        } catch (_: Exception) {
        }
        if (manager.getNotificationChannel(CRITICAL_CHANNEL_ID) != null) return
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            CRITICAL_CHANNEL_ID,
            CRITICAL_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Substitute suggestions and out-of-stock alerts — heads-up + sound"
            enableVibration(true)
            vibrationPattern = CRITICAL_VIBRATE
            setSound(defaultSoundUri, audioAttributes)
            // Unlike the buzzer channel, critical alerts do not ask to bypass Do Not Disturb.
            setBypassDnd(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun ensureBuzzerChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            // Any channel under the unsuffixed buzzer id is deleted first; delete errors are
            // ignored.
            manager.deleteNotificationChannel("doorstep_buzzer")
        } catch (_: Exception) {
        }
        if (manager.getNotificationChannel(BUZZER_CHANNEL_ID) != null) return
        val alarmSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The alarm usage and legacy alarm stream make the buzzer follow the alarm volume rather
        // than the notification volume.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setLegacyStreamType(AudioManager.STREAM_ALARM)
            .build()
        val channel =
            NotificationChannel(
                BUZZER_CHANNEL_ID,
                BUZZER_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "High-priority doorstep arrival buzzer"
                enableVibration(true)
                vibrationPattern = BUZZER_VIBRATE_PATTERN
                setSound(alarmSoundUri, audioAttributes)
                // This is only a request; whether the channel can bypass Do Not Disturb is up to
                // the system and user settings.
                setBypassDnd(true)
            }
        manager.createNotificationChannel(channel)
    }

    companion object {
        const val CHANNEL_ID = "digiparchi_alerts"
        private const val CHANNEL_NAME = "DigiParchi Alerts"
        const val CRITICAL_CHANNEL_ID = "digiparchi_critical_v2"
        private const val CRITICAL_CHANNEL_NAME = "Order changes (substitute / OOS)"
        /**
         * Android vibration format: a leading delay, then alternating on and off times in
         * milliseconds, here pulses of 400, 400 and 600 ms with 150 ms gaps, 1700 ms in all.
         */
        private val CRITICAL_VIBRATE = longArrayOf(0, 400, 150, 400, 150, 600)

        const val BUZZER_CHANNEL_ID = "doorstep_buzzer_v2"
        private const val BUZZER_CHANNEL_NAME = "Doorstep Buzzer"
        /**
         * Six 800 ms pulses with 200 ms gaps after no delay, 5800 ms in all.
         */
        private val BUZZER_VIBRATE_PATTERN = longArrayOf(
            0, 800, 200, 800, 200, 800, 200, 800, 200, 800, 200, 800,
        )

        const val ACTION_ORDER_UPDATED = "com.prileno.customer.ORDER_UPDATED"
        /**
         * The order id goes into intents as an Int under this key.
         */
        const val EXTRA_ORDER_ID = "order_id"
        const val EXTRA_ALERT_TYPE = "alert_type"
        const val EXTRA_TITLE = "alert_title"
        const val EXTRA_BODY = "alert_body"
    }
}
