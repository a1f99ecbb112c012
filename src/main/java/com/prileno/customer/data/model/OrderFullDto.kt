/*
 * Holds one order's full record in a single flat class: the order's own fields, customer, retailer
 * and delivery-person contact details, payment and payout data, slip links and item counts, with
 * names kept in snake_case.
 */
package com.prileno.customer.data.model

/**
 * Only id, customer_id, retailer_id, category, fulfillment_type, status and created_at lack
 * defaults. Every other field falls back to null or a fixed value, such as bag_count 1,
 * payment_mode "cash" or payment_status "unpaid". Note that is_off_hours is an Int defaulting to
 * 0, and is_unregistered is a nullable Boolean defaulting to false.
 */
data class OrderFullDto(
    val id: Int,
    val customer_id: Int,
    val retailer_id: Int,
    val category: String,
    val fulfillment_type: String,
    val image_url: String? = null,
    val raw_text: String? = null,
    val status: String,
    val batch_label: String? = null,
    val bag_count: Int = 1,
    val is_off_hours: Int = 0,
    val total_amount: Double = 0.0,
    val payment_mode: String = "cash",
    val payment_status: String = "unpaid",
    val currency_code: String? = null,
    val currency_symbol: String? = null,
    val delivery_code: String? = null,
    val change_due: Double = 0.0,
    val customer_name: String? = null,
    val customer_phone: String? = null,
    val retailer_name: String? = null,
    val retailer_phone: String? = null,
    val retailer_upi_vpa: String? = null,
    val retailer_payout_mode: String? = "upi",
    val retailer_bank_account_no: String? = null,
    val retailer_bank_ifsc: String? = null,
    val retailer_bank_account_name: String? = null,
    val retailer_profile_image_url: String? = null,
    val delivery_boy_name: String? = null,
    val delivery_boy_phone: String? = null,
    val cancellation_reason: String? = null,
    val created_at: String,
    val is_unregistered: Boolean? = false,
    val viral_url: String? = null,
    val claim_url: String? = null,
    val slip_token: String? = null,
    val slip_url: String? = null,
    val item_count: Int? = null,
    val items_summary: String? = null,
    // count of order_items awaiting customer substitution
    // response (pending) + those declined by customer (out_of_stock).
    val pending_substitute_count: Int? = null,
    val out_of_stock_count: Int? = null
)
