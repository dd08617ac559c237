package es.zaltaren.sdk.internal

import android.content.Context
import android.util.Log
import es.zaltaren.sdk.model.location.Location

/** The SDK's shared services; the caller sets the Android context and the API URL once. */
internal object SdkServices {
    lateinit var context: Context
    lateinit var repositoryFacade: RepositoryFacade
        private set
    var apiUrl = ""
        set(value) {
            field = value
            repositoryFacade = RepositoryFacade(value)
        }
    val cachedLocationProvider = CachedLocationProvider()
}

/** The last location the Positioner reported. */
internal object LocationCache {
    var lastLocation: Location? = null
}

internal class CacheConfig {
    var enabled = true
}

internal object MeasurementTracker {
    fun log(message: String, tag: String) {
        Log.d(tag, message)
    }
}
