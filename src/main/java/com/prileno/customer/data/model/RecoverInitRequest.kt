/*
 * Request body holding only the phone number, which Gson writes under "phone".
 */
package com.prileno.customer.data.model

import com.google.gson.annotations.SerializedName

data class RecoverInitRequest(
    @SerializedName("phone") val phone: String
)
