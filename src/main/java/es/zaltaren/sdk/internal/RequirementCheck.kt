/*
 * Positioner calls getError only after isBleRequirementMet returns false.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest

internal interface RequirementCheck {
    fun isBleRequirementMet(locationRequest: LocationRequest): Boolean

    fun getError(): Error
}
