/*
 * Carries a single action string, and any string value is accepted here.
 */
package com.prileno.customer.data.model

data class KhataRespondRequest(val action: String)
