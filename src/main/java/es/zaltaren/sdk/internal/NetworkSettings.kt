package es.zaltaren.sdk.internal

import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy

/** The settings a request to the API is made with. */
internal interface NetworkSettings {
    val cacheStrategy: CacheStrategy
    val preloadImages: Boolean
}
