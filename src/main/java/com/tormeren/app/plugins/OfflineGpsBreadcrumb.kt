/*
 * Holds one recorded GPS fix and serializes it two ways: a full JSObject for the Capacitor web
 * side, including provider, recorded_ms and synced status, and a smaller JSONObject for upload
 * that leaves out those three fields. Both map camelCase properties to snake_case keys.
 */
package com.tormeren.app.plugins

import com.getcapacitor.JSObject
import org.json.JSONException
import org.json.JSONObject

/** Offline GPS breadcrumb row. */
data class OfflineGpsBreadcrumb(
    val id: String,
    val companyId: String,
    val driverId: String,
    val lat: Double,
    val lng: Double,
    val accuracyMeters: Float,
    val speedKmh: Float,
    val headingDeg: Float?,
    val batteryPct: Int?,
    val provider: String,
    val recordedAtIso: String,
    val recordedAtMs: Long,
    val synced: Boolean,
) {
    fun toJSObject(): JSObject {
        // Missing heading or battery values become explicit JSON null, so those keys are always
        // present rather than dropped.
        return JSObject()
            .put("id", id)
            .put("company_id", companyId)
            .put("driver_id", driverId)
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy_m", accuracyMeters)
            .put("speed_kmh", speedKmh)
            .put("heading_deg", headingDeg?.toDouble() ?: JSObject.NULL)
            .put("battery_pct", batteryPct ?: JSObject.NULL)
            .put("provider", provider)
            .put("recorded_at", recordedAtIso)
            .put("recorded_ms", recordedAtMs)
            .put("synced", synced)
    }

    /**
     * Here put throws JSONException for non-finite numbers, such as a NaN lat, hence the
     * declaration.
     */
    @Throws(JSONException::class)
    fun toUploadJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("company_id", companyId)
            .put("driver_id", driverId)
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy_m", accuracyMeters)
            .put("speed_kmh", speedKmh)
            .put("heading_deg", headingDeg?.toDouble() ?: JSONObject.NULL)
            .put("battery_pct", batteryPct ?: JSONObject.NULL)
            .put("recorded_at", recordedAtIso)
    }
}
