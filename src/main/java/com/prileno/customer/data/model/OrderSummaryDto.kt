/*
 * Holds one order's summary: status, fulfillment type, delivery code and total, plus optional
 * retailer details and slip and sharing links.
 */
package com.prileno.customer.data.model

/**
 * The first six fields are required; the rest default to null, except is_unregistered, which
 * defaults to false.
 */
data class OrderSummaryDto(
    val id: Int,
    val fulfillment_type: String,
    val status: String,
    val delivery_code: String,
    val is_off_hours: Int,
    val total_amount: Double,
    val retailer_id: Int? = null,
    val retailer_name: String? = null,
    val retailer_phone: String? = null,
    val retailer_profile_image_url: String? = null,
    val is_unregistered: Boolean? = false,
    val viral_url: String? = null,
    val claim_url: String? = null,
    val slip_token: String? = null,
    val slip_url: String? = null
)
