/*
 * Reads the newest cached location fix and orders stores by distance from it. getLastKnownLocation
 * supplies the origin without requesting fresh updates. sortStoresNearestFirst then computes a
 * distance for each store where it can and falls back to the server's distance otherwise.
 */
package com.prileno.customer.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.prileno.customer.data.model.StoreDto
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object LocationHelper {

    data class LatLng(val lat: Double, val lng: Double)

    fun hasCoarsePermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** The newest last-known fix of any enabled provider; null without permission or a fix. */
    fun getLastKnownLocation(context: Context): LatLng? {
        if (!hasCoarsePermission(context)) return null
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return try {
            // Only enabled providers are read, and the newest fix wins, not the most accurate one.
            // A network fix one minute old beats a GPS fix ten minutes old.
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { LatLng(it.latitude, it.longitude) }
        } catch (_: SecurityException) {
            // Covers a permission revoked between the check above and the read.
            null
        }
    }

    /**
     * Distance from [origin] where both ends are known, else the server's distance_km; stores
     * with neither keep their order at the end.
     */
    fun sortStoresNearestFirst(stores: List<StoreDto>, origin: LatLng?): List<StoreDto> =
        stores.sortedBy { store ->
            val lat = store.lat
            val lng = store.lng
            // Computed and server distances are both in km, so they sort on one scale. Stores with
            // neither get Double.MAX_VALUE, and the stable sortedBy keeps their input order.
            if (origin != null && lat != null && lng != null) distanceKm(origin, LatLng(lat, lng))
            else store.distance_km ?: Double.MAX_VALUE
        }

    private fun distanceKm(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2).pow(2)
        // Haversine great-circle distance on a sphere of radius 6371 km.
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
