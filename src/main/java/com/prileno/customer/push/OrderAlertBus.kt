/*
 * Filters push payloads down to critical order alerts, keeps the latest one in SharedPreferences
 * and publishes it on a shared flow. emitFromPush validates and normalizes its input, and emit
 * then persists the alert before publishing it. restorePending reads the stored alert back and
 * republishes it, while clearPending wipes both the storage and the replay cache. init must run
 * before any persistence happens: until it does, persist, peekPending and clearPending return
 * early, though emit still publishes. Only one pending alert exists at a time, because each
 * persist overwrites the same keys.
 */
package com.prileno.customer.push

import android.content.Context
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * One-shot critical order alerts.
 *
 * Critical alerts are also persisted to SharedPreferences so that a pending alert can be
 * restored later instead of being lost.
 */
object OrderAlertBus {
    /**
     * The optional fields default to empty or zero, and peekPending maps missing stored values
     * back to these same defaults.
     */
    data class Alert(
        val orderId: Int,
        val type: String,
        val title: String,
        val body: String,
        val itemName: String = "",
        val substituteName: String = "",
        val itemId: Int = 0,
        val substitutePrice: String = "",
    )

    private val _alerts = MutableSharedFlow<Alert>(replay = 1, extraBufferCapacity = 8)
    val alerts: SharedFlow<Alert> = _alerts.asSharedFlow()

    /**
     * All keys share one preferences file, so clear() in clearPending drops the entire pending
     * alert in one step.
     */
    private const val PREFS = "order_alert_pending"
    private const val KEY_ORDER_ID = "order_id"
    private const val KEY_TYPE = "type"
    private const val KEY_TITLE = "title"
    private const val KEY_BODY = "body"
    private const val KEY_ITEM = "item_name"
    private const val KEY_SUB = "substitute_name"
    private const val KEY_ITEM_ID = "item_id"
    private const val KEY_SUB_PRICE = "substitute_price"

    /**
     * Only the application context is kept, so no Activity is retained. The field is volatile so
     * other threads see the value written by init.
     */
    @Volatile private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    private val criticalTypes = setOf(
        "substitute_suggested",
        "item_out_of_stock",
        "item_unavailable",
    )

    /**
     * Trims and lowercases the type before the lookup, so " Item_Out_Of_Stock " counts as
     * critical.
     */
    fun isCritical(type: String): Boolean {
        val t = type.trim().lowercase()
        return t in criticalTypes
    }

    fun emit(alert: Alert) {
        persist(alert)
        // extraBufferCapacity keeps tryEmit from dropping the alert when collectors are slow,
        // and replay hands the latest alert to a collector that subscribes later.
        _alerts.tryEmit(alert)
    }

    fun emitFromPush(
        orderId: Int,
        type: String,
        title: String,
        body: String,
        itemName: String = "",
        substituteName: String = "",
        itemId: Int = 0,
        substitutePrice: String = "",
    ) {
        // A stored order id of 0 means nothing is pending, so ids of zero or below are rejected
        // here to match peekPending.
        if (orderId <= 0) return
        // Storing the normalized type guarantees that the persisted value passes isCritical when
        // it is reloaded.
        val normalizedType = type.trim().lowercase()
        if (!isCritical(normalizedType)) return
        emit(Alert(
            orderId = orderId,
            type = normalizedType,
            title = title,
            body = body,
            itemName = itemName,
            substituteName = substituteName,
            itemId = itemId,
            substitutePrice = substitutePrice,
        ))
    }

    /**
     * Reload a pending critical alert from SharedPreferences and re-emit it.
     * Returns null if nothing is pending.
     */
    fun restorePending(): Alert? {
        val alert = peekPending() ?: return null
        _alerts.tryEmit(alert)
        return alert
    }

    fun peekPending(): Alert? {
        val ctx = appContext ?: return null
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val orderId = prefs.getInt(KEY_ORDER_ID, 0)
        val type = prefs.getString(KEY_TYPE, null).orEmpty()
        if (orderId <= 0 || !isCritical(type)) return null
        return Alert(
            orderId = orderId,
            type = type,
            title = prefs.getString(KEY_TITLE, null).orEmpty(),
            body = prefs.getString(KEY_BODY, null).orEmpty(),
            itemName = prefs.getString(KEY_ITEM, null).orEmpty(),
            substituteName = prefs.getString(KEY_SUB, null).orEmpty(),
            itemId = prefs.getInt(KEY_ITEM_ID, 0),
            substitutePrice = prefs.getString(KEY_SUB_PRICE, null).orEmpty(),
        )
    }

    /**
     * With an id, clears only when the stored id matches or nothing is stored, and null clears
     * unconditionally. For example, with 42 stored, clearPending(7) returns and clearPending(42)
     * clears.
     */
    fun clearPending(orderId: Int? = null) {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedId = prefs.getInt(KEY_ORDER_ID, 0)
        if (orderId != null && storedId != 0 && storedId != orderId) return
        prefs.edit().clear().apply()
        // Strip the replay cache so a stale alert can't resurface to a later collector.
        _alerts.resetReplayCache()
    }

    /**
     * Writes every key, so the new alert fully replaces the previous one, and apply() commits
     * asynchronously.
     */
    private fun persist(alert: Alert) {
        val ctx = appContext ?: return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_ORDER_ID, alert.orderId)
            .putString(KEY_TYPE, alert.type)
            .putString(KEY_TITLE, alert.title)
            .putString(KEY_BODY, alert.body)
            .putString(KEY_ITEM, alert.itemName)
            .putString(KEY_SUB, alert.substituteName)
            .putInt(KEY_ITEM_ID, alert.itemId)
            .putString(KEY_SUB_PRICE, alert.substitutePrice)
            .apply()
    }
}
