/*
 * Fetches the Firebase messaging token, suspending until the task finishes; any failure gives
 * null.
 */
package com.prileno.customer.utils

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

object FcmHelper {

    suspend fun getTokenOrNull(): String? =
        try {
            FirebaseMessaging.getInstance().token.await()
        } catch (_: Exception) {
            null
        }
}
