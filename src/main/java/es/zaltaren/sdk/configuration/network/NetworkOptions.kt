package es.zaltaren.sdk.configuration.network

/** Network options to apply; a null field keeps the current value. */
class NetworkOptions(val cacheStrategy: CacheStrategy? = null, val preloadImages: Boolean? = null) {
    enum class CacheStrategy { TIMED_CACHE }
}
