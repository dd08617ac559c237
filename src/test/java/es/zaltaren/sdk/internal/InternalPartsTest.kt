/*
 * Checks parts on their own: how long a cached location stays valid, how NetworkConfig merges
 * options and survives a Parcel, and how position samples become upload JSON.
 */
package es.zaltaren.sdk.internal

import android.os.Parcel
import es.zaltaren.sdk.configuration.network.NetworkOptions
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.model.location.Location
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InternalPartsTest {
    @Test
    fun cachedLocationLastsThirtySecondsWhileCachingIsOn() {
        val now = System.currentTimeMillis()
        // A location 29 s old is inside the 30 s window; 31 s old is past it.
        val fresh = Location(40.0, -3.0, time = now - 29_000)
        LocationCache.lastLocation = fresh
        assertEquals(fresh, SdkServices.cachedLocationProvider.getCachedLocation())
        LocationCache.lastLocation = Location(40.0, -3.0, time = now - 31_000)
        assertNull(SdkServices.cachedLocationProvider.getCachedLocation())
        LocationCache.lastLocation = fresh
        // With caching disabled, even a fresh location gives null.
        val cachingOff = CachedLocationProvider().apply { cacheConfig.enabled = false }
        assertNull(cachingOff.getCachedLocation())
    }

    @Test
    fun networkConfigAppliesOptionsAndRoundTripsThroughParcel() {
        val config = NetworkConfig()
        assertTrue(config.preloadImages)
        // A null option keeps the current value, so the second call with defaults leaves
        // preloadImages false.
        config.applyOptions(NetworkOptions(preloadImages = false))
        config.applyOptions(NetworkOptions())
        assertFalse(config.preloadImages)
        assertEquals(CacheStrategy.TIMED_CACHE, config.cacheStrategy)
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Compared with equals after writing and reading back from the same parcel.
        assertEquals(config, NetworkConfig.CREATOR.createFromParcel(parcel))
    }

    @Test
    fun positionJsonSplitsIndoorAndOutdoorAndSendsPoiAsVolatile() {
        val builder = PositionJsonBuilder(1000L, mutableMapOf("app" to "demo"))
        // An empty sample list gives null rather than an empty document.
        assertNull(builder.toJson(mutableListOf()))
        // b1 is a ble item with x but no y; p7 is a poi with no local coordinates.
        val items = listOf(FoundItem("ble", "b1", 40.0, -3.0, 1.5, null), FoundItem("poi", "p7", 40.0, -3.0, null, null))
        val indoor = IndoorPosition(0.5, 1.0, 2.0, "1", "L1")
        val samples = mutableListOf(
            PositionSample(PositionData(1, "dev", 40.123456789, -3.0, 1.234, 0.5, indoor, null), items),
            PositionSample(PositionData(2, "dev", 40.0, -3.0, 5.0, 0.25, null, OutdoorPosition(25.0, "2")), emptyList()),
        )
        val json = JSONObject(builder.toJson(samples)!!)
        val inside = json.getJSONArray("indoor_position").getJSONObject(0)
        // Latitude is rounded to seven decimals: 40.123456789 becomes 40.1234568.
        assertEquals(40.1234568, inside.getDouble("lat"), 0.0)
        assertEquals("L1", inside.getString("level_id"))
        // Only b1 stays in found_items; the poi goes into the volatile object as poi_id.
        assertEquals(1, inside.getJSONArray("found_items").length())
        assertEquals("b1", inside.getJSONArray("found_items").getJSONObject(0).getString("id"))
        assertEquals("p7", inside.getJSONObject("volatile").getString("poi_id"))
        val outside = json.getJSONArray("outdoor_position").getJSONObject(0)
        // Building id "2" is sent as the number 2, and an outdoor sample without items has no
        // found_items key.
        assertEquals(2, outside.getJSONArray("building_ids").getInt(0))
        assertFalse(outside.has("found_items"))
    }
}
