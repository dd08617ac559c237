/*
 * Shared helpers for building errors, decimal rounding, the distance to a building and the
 * Bluetooth state.
 */
package es.zaltaren.sdk.internal

import android.bluetooth.BluetoothAdapter
import es.zaltaren.sdk.error.Error
import java.math.BigDecimal
import java.math.RoundingMode

internal object SdkUtils {
    fun createError(code: Int, message: String) = Error(code, message)

    /**
     * valueOf uses the double's shortest decimal form, so round(2, 1.005) sees 1.005 and gives
     * 1.01.
     */
    fun round(decimals: Int, value: Double): Double =
        BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()

    /** Metres from the fix to the building's centre; NaN with no building. */
    fun distanceToBuilding(building: Building2?, location: android.location.Location): Float {
        building ?: return Float.NaN
        val results = FloatArray(1)
        android.location.Location.distanceBetween(
            location.latitude, location.longitude, building.latitude, building.longitude, results
        )
        // distanceBetween writes the metres into the first slot.
        return results[0]
    }

    @Suppress("DEPRECATION")
    fun isBluetoothEnabled() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true
}
