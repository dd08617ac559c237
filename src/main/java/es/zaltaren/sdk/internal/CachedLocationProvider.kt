/*
 * Returns LocationCache's last location only when cacheConfig is enabled and that location is at
 * most 30 seconds old; otherwise returns null.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

internal class CachedLocationProvider {
    var cacheConfig = CacheConfig()

    fun getCachedLocation(): Location? {
        if (!cacheConfig.enabled) {
            return null
        }
        val cachedLocation: Location? = LocationCache.lastLocation
        if (cachedLocation != null) {
            val cachedLocationAge: Long =
                System.currentTimeMillis() - cachedLocation.time
            //Cached locations are valid for 30 seconds
            if (cachedLocationAge <= 30000) {
                // The bound is inclusive, so an age of exactly 30000 ms is still returned.
                return cachedLocation
            }
        }
        return null
    }
}
