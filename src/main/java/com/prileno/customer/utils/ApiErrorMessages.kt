package com.prileno.customer.utils

import org.json.JSONObject

object ApiErrorMessages {

    /**
     * The server's own "message" (or "error") from an error body; without one, the fallback text
     * with the status code.
     */
    fun from(errBody: String?, code: Int, fallback: String): String {
        val serverText = try {
            val json = JSONObject(errBody.orEmpty())
            json.optString("message").ifBlank { json.optString("error") }
        } catch (_: Exception) {
            ""
        }
        return serverText.trim().ifBlank { "$fallback (HTTP $code)" }
    }
}
