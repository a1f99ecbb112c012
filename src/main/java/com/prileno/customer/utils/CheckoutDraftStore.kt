/*
 * Keeps one checkout draft under a single preferences key, so each save replaces the previous one.
 * save flattens the draft and its items into a JSON string, load rebuilds it and fills defaults
 * for missing or invalid fields, and clear deletes the key. Every operation swallows exceptions: a
 * failed save or clear leaves the stored state as it was, and a failed load reports no draft.
 */
package com.prileno.customer.utils

import android.content.Context
import android.content.SharedPreferences
import com.prileno.customer.DigiParchiCustomerApp
import com.prileno.customer.data.model.OrderItemRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the checkout draft as JSON in shared preferences.
 */
object CheckoutDraftStore {

    private const val PREFS_NAME = "digiparchi_checkout_draft"
    private const val KEY_DRAFT = "checkout_draft_json"

    data class Draft(
        val retailerId: Int?,
        val retailerPhone: String?,
        val storeName: String,
        val category: String,
        val items: List<OrderItemRequest>,
        val rawText: String?,
        val storeCountryCode: String?,
    )

    /**
     * Looked up on each call through the application instance; any failure here is caught by the
     * calling method's try block.
     */
    private fun prefs(): SharedPreferences =
        DigiParchiCustomerApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun save(draft: Draft) {
        try {
            val itemsArr = JSONArray()
            // Items are written with the same snake_case keys that load reads back.
            draft.items.forEach { item ->
                itemsArr.put(
                    JSONObject().apply {
                        put("item_name", item.item_name)
                        put("quantity_requested", item.quantity_requested)
                        put("unit", item.unit)
                        put("brand", item.brand)
                        put("price_hint", item.price_hint)
                        put("is_strict_brand", item.is_strict_brand)
                        put("is_offer_item", item.is_offer_item)
                        put("unit_price", item.unit_price)
                    }
                )
            }
            val json = JSONObject().apply {
                // A null retailer id is stored as -1, and load keeps only values of 0 or more, so
                // -1 returns as null; any stored id below 0 also loads as null.
                put("retailerId", draft.retailerId ?: -1)
                put("retailerPhone", draft.retailerPhone)
                put("storeName", draft.storeName)
                put("category", draft.category)
                put("items", itemsArr)
                put("rawText", draft.rawText)
                put("storeCountryCode", draft.storeCountryCode)
            }
            // apply writes asynchronously, so save can return before the data reaches disk.
            prefs().edit().putString(KEY_DRAFT, json.toString()).apply()
        } catch (_: Exception) {
            // ignore persistence errors
        }
    }

    fun load(): Draft? {
        return try {
            val raw = prefs().getString(KEY_DRAFT, null) ?: return null
            val json = JSONObject(raw)
            // A missing items array loads as an empty list instead of failing the whole draft.
            val itemsArr = json.optJSONArray("items") ?: JSONArray()
            val items = buildList {
                for (i in 0 until itemsArr.length()) {
                    // Entries that are not objects or whose trimmed name is blank are dropped, so
                    // the loaded list can be shorter than the saved one.
                    val o = itemsArr.optJSONObject(i) ?: continue
                    val name = o.optString("item_name").trim()
                    if (name.isBlank()) continue
                    // Quantity falls back to 1.0 when missing, NaN or not positive, so 0 becomes
                    // 1.0; unit falls back to piece when blank; and unit_price falls back to 0.0
                    // when missing, NaN or negative, so -3.5 becomes 0.0.
                    add(
                        OrderItemRequest(
                            item_name = name,
                            quantity_requested = o.optDouble("quantity_requested", 1.0)
                                .takeIf { !it.isNaN() && it > 0 } ?: 1.0,
                            unit = o.optString("unit", "piece").ifBlank { "piece" },
                            brand = o.optString("brand").takeIf { it.isNotBlank() },
                            price_hint = o.optString("price_hint").takeIf { it.isNotBlank() },
                            is_strict_brand = o.optInt("is_strict_brand", 0),
                            is_offer_item = o.optInt("is_offer_item", 0),
                            unit_price = o.optDouble("unit_price", 0.0)
                                .takeIf { !it.isNaN() && it >= 0 } ?: 0.0
                        )
                    )
                }
            }
            val retailerIdRaw = json.optInt("retailerId", -1)
            Draft(
                retailerId = retailerIdRaw.takeIf { it >= 0 },
                retailerPhone = json.optString("retailerPhone").takeIf { it.isNotBlank() },
                storeName = json.optString("storeName", "Local Store").ifBlank { "Local Store" },
                category = json.optString("category", "Grocery").ifBlank { "Grocery" },
                items = items,
                rawText = json.optString("rawText").takeIf { it.isNotBlank() },
                storeCountryCode = json.optString("storeCountryCode").takeIf { it.isNotBlank() },
            )
        } catch (_: Exception) {
            // Malformed JSON or any other read failure gives no draft rather than a partial one.
            null
        }
    }

    fun clear() {
        try {
            prefs().edit().remove(KEY_DRAFT).apply()
        } catch (_: Exception) {
        }
    }
}
