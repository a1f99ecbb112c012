/*
 * Holds one required action string, the only field of this request.
 */
package com.prileno.customer.data.model

data class SubstituteRespondRequest(val action: String)
