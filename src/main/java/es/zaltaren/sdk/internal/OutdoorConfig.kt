/*
 * Carries the outdoor SNR threshold: OutdoorConfig copies it from the caller's options,
 * DefaultPositioningSession holds the value in use, and SnrUpdateHandler replaces that value with
 * a building's snr field.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.utils.Handler

internal class OutdoorConfig(val snrThreshold: Double) {
    companion object {
        fun create(options: OutdoorLocationOptions) = OutdoorConfig(options.snrThreshold)
    }
}

internal class DefaultPositioningSession {
    var config: OutdoorConfig? = null
    var snrThreshold = 0.0
}

/** Sets the session's SNR threshold from the building info's "snr" custom field. */
internal class SnrUpdateHandler(private val locator: Positioner, networkConfig: NetworkConfig) :
    Handler<Building2> {
    override fun onSuccess(result: Building2) {
        // A missing or non-numeric field leaves the threshold unchanged.
        result.customFields["snr"]?.toDoubleOrNull()?.let { locator.positioningSession.snrThreshold = it }
    }

    override fun onFailure(error: Error) = locator.onError(error)
}
