/*
 * Each fetch builds a path, and get then runs on a new daemon thread. If the strategy is
 * TIMED_CACHE and a fresh answer is kept for that path, get serves it. Otherwise it sends a GET to
 * apiUrl/path, parses the body and stores the result with its time. The path is the cache key, so
 * a different id list or order is a separate entry. Callbacks are called on that worker thread,
 * and RepositoryCallback moves them to the main looper through mainHandler.
 */
package es.zaltaren.sdk.internal

import android.os.Looper
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.utils.Handler
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * The SDK's cloud API: GETs the buildings, geofences and building info off the main thread and keeps
 * every answer. Under TIMED_CACHE a kept answer younger than CACHE_TIME_MS is served without a request.
 */
internal class RepositoryFacade(private val apiUrl: String) {
    val mainHandler = android.os.Handler(Looper.getMainLooper())
    /**
     * Keyed by path, each value holds the store time and the parsed result; a concurrent map
     * because every request writes from its own thread.
     */
    private val answers = ConcurrentHashMap<String, Pair<Long, Any>>()

    fun fetchBuildings(config: NetworkSettings, callback: Handler<List<Building2>>) =
        get("buildings", config, callback) { JSONArray(it).objects().map(::toBuilding) }

    fun fetchGeofences(ids: Array<String>, config: NetworkSettings, callback: Handler<List<Geofence>>) =
        get("geofences?building_ids=" + URLEncoder.encode(ids.joinToString(","), "UTF-8"), config, callback) {
            JSONArray(it).objects().map { geofence ->
                val points = geofence.getJSONArray("polygon")
                // Each polygon point is a two-element array, read as (latitude, longitude) in that
                // order.
                Geofence(geofence.getString("building_id"), List(points.length()) { i ->
                    points.getJSONArray(i).let { point -> point.getDouble(0) to point.getDouble(1) }
                })
            }
        }

    fun fetchBuildingInfo(buildingId: String, config: NetworkSettings, callback: Handler<Building2>) =
        get("buildings/" + URLEncoder.encode(buildingId, "UTF-8"), config, callback) { toBuilding(JSONObject(it)) }

    private fun <T : Any> get(path: String, config: NetworkSettings, callback: Handler<T>, parse: (String) -> T) {
        thread(isDaemon = true) {
            val kept = answers[path]
            // An answer stored at time t is served while now − t < 300000 ms, so at t + 300000 ms
            // a new request is made.
            if (kept != null && config.cacheStrategy == CacheStrategy.TIMED_CACHE &&
                System.currentTimeMillis() - kept.first < CACHE_TIME_MS
            ) {
                // The unchecked cast relies on each path always being parsed into one type by its
                // own fetch method.
                @Suppress("UNCHECKED_CAST")
                return@thread callback.onSuccess(kept.second as T)
            }
            val result = try {
                val connection = URL("$apiUrl/$path").openConnection() as HttpURLConnection
                try {
                    // Any status other than 200 becomes an IOException, caught below like
                    // connection and parse errors.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IOException("HTTP " + connection.responseCode)
                    }
                    parse(connection.inputStream.bufferedReader().use { it.readText() })
                } finally {
                    // Runs even when reading or parsing throws.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Network, HTTP and JSON failures all become error 8001, with the path and
                // exception in the message; nothing is stored, so the next call tries again.
                return@thread callback.onFailure(SdkUtils.createError(8001, "Request $path failed: $e"))
            }
            // Stored only on success, stamped with the time of the answer.
            answers[path] = System.currentTimeMillis() to result
            callback.onSuccess(result)
        }
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    private fun toBuilding(json: JSONObject): Building2 {
        // A missing custom_fields object gives an empty map; every value is read as a string.
        val fields = json.optJSONObject("custom_fields") ?: JSONObject()
        return Building2(
            json.getString("id"), json.getString("name"), json.getDouble("latitude"),
            json.getDouble("longitude"), json.getBoolean("calibrated"),
            fields.keys().asSequence().associateWith { fields.getString(it) },
        )
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300000 ms, five minutes.
         */
        const val CACHE_TIME_MS = 5 * 60 * 1000L
    }
}

/** Delivers the facade's answer to the handler on the main looper. */
internal class RepositoryCallback<T>(private val facade: RepositoryFacade, private val handler: Handler<T>) :
    Handler<T> {
    override fun onSuccess(result: T) {
        // Handlers run on the main thread, in posting order, whatever thread the facade answered
        // on.
        facade.mainHandler.post { handler.onSuccess(result) }
    }

    override fun onFailure(error: Error) {
        facade.mainHandler.post { handler.onFailure(error) }
    }
}
