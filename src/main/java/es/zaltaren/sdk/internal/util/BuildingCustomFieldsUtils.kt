package es.zaltaren.sdk.internal.util

import es.zaltaren.sdk.internal.Building2
import java.util.Locale

internal object BuildingCustomFieldsUtils {
    /** Read like "use_gps": only "true" after trim and lowercase counts. */
    fun isPowerProximity(building: Building2): Boolean =
        "true" == building.customFields["power_proximity"]?.lowercase(Locale.ENGLISH)?.trim()
}
