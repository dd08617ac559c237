/*
 * Holds the network settings used for repository fetches: a cache strategy and an image-preload
 * flag, defaulting to TIMED_CACHE and true. Instances are built from a Builder, whose defaults
 * match the no-argument constructor, and are then overlaid with applyOptions, which copies only
 * the non-null fields of a NetworkOptions. Parcel writing and reading use the same field order,
 * and equality and hashing use both fields.
 */
package es.zaltaren.sdk.internal

import android.os.Parcel
import android.os.Parcelable
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy

internal class NetworkConfig : NetworkSettings, Parcelable {
    override var cacheStrategy: CacheStrategy

    override var preloadImages: Boolean

    constructor() {
        cacheStrategy = CacheStrategy.TIMED_CACHE
        preloadImages = true
    }

    constructor(builder: Builder) {
        cacheStrategy = builder.cacheStrategy
        preloadImages = builder.preloadImages
    }

    fun applyOptions(additionalOptionsToApply: NetworkOptions?): NetworkConfig {
        // A null argument leaves the config unchanged. The method returns this for chaining, as in
        // NetworkConfig(Builder()).applyOptions(null).
        val options = additionalOptionsToApply ?: return this
        options.cacheStrategy?.let { cacheStrategy -> this.cacheStrategy = cacheStrategy }
        options.preloadImages?.let { preloadImages -> this.preloadImages = preloadImages }
        return this
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Written as the enum name followed by an int; createFromParcel reads them back in this
        // order.
        dest.writeString(cacheStrategy.name)
        dest.writeInt(if (preloadImages) 1 else 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is NetworkConfig) return false

        if (cacheStrategy != other.cacheStrategy) return false
        return preloadImages == other.preloadImages
    }

    override fun hashCode(): Int {
        var result = cacheStrategy.hashCode()
        // true adds 1 and false adds 0 to 31 times the strategy hash.
        result = 31 * result + if (preloadImages) 1 else 0
        return result
    }

    override fun toString(): String {
        return "NetworkOptions{" +
                "cacheStrategy=" + cacheStrategy +
                "preloadImages=" + preloadImages +
                '}'
    }

    /**
     * The setters are private and the Builder has no methods, so every Builder carries the
     * defaults shown.
     */
    class Builder {
        var cacheStrategy: CacheStrategy = CacheStrategy.TIMED_CACHE
            private set
        var preloadImages: Boolean = true
            private set
    }

    class ParcelCreator : Parcelable.Creator<NetworkConfig?> {
        override fun createFromParcel(source: Parcel): NetworkConfig {
            return NetworkConfig().apply {
                // A null string falls back to TIMED_CACHE. An unknown name makes valueOf throw
                // IllegalArgumentException.
                cacheStrategy =
                    source.readString()?.let { cacheStrategy -> CacheStrategy.valueOf(cacheStrategy) }
                        ?: CacheStrategy.TIMED_CACHE
                // Any int other than 1 reads as false.
                preloadImages = source.readInt() == 1
            }
        }

        override fun newArray(size: Int): Array<NetworkConfig?> {
            return arrayOfNulls(size)
        }
    }
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks for a
         * Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<NetworkConfig?> = ParcelCreator()
    }
}
