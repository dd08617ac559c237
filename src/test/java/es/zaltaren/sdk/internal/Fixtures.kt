/*
 * Shared test setup: fixed building and geofence JSON, a server start that also points SdkServices
 * at the server, a simulated GPS fix, helpers that drive Robolectric's main looper, and a Recorder
 * of every callback.
 */
package es.zaltaren.sdk.internal

import android.location.LocationManager
import android.os.Looper
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.stubs.ApiStubServer
import es.zaltaren.sdk.utils.Handler
import java.time.Duration
import org.json.JSONArray
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Building 1 is uncalibrated and uses GPS; building 2, about 1.1 km north, is calibrated and does not.
internal const val BUILDINGS = """[
 {"id": "1", "name": "Alpha", "latitude": 40.0, "longitude": -3.0, "calibrated": false,
  "custom_fields": {"use_gps": " TRUE ", "snr": "25"}},
 {"id": "2", "name": "Beta", "latitude": 40.01, "longitude": -3.0, "calibrated": true,
  "custom_fields": {"use_gps": "false", "snr": "40"}}]"""
/**
 * Each polygon is a square 0.001° on a side around its building's centre, listed without repeating
 * the first point; toPolygon closes the ring.
 */
internal const val GEOFENCES = """[
 {"building_id": "1", "polygon": [[39.9995, -3.0005], [39.9995, -2.9995], [40.0005, -2.9995], [40.0005, -3.0005]]},
 {"building_id": "2", "polygon": [[40.0095, -3.0005], [40.0095, -2.9995], [40.0105, -2.9995], [40.0105, -3.0005]]}]"""

/** Starts the API stand-in and points the SDK at it. */
internal fun startApi(buildings: String = BUILDINGS): ApiStubServer {
    val server = ApiStubServer(JSONArray(buildings), JSONArray(GEOFENCES))
    SdkServices.context = RuntimeEnvironment.getApplication()
    // Setting apiUrl builds a new RepositoryFacade, so each start begins with an empty answer
    // cache.
    SdkServices.apiUrl = server.url
    return server
}

internal fun setGpsFix(latitude: Double, longitude: Double) {
    val fix = android.location.Location(LocationManager.GPS_PROVIDER)
    fix.latitude = latitude
    fix.longitude = longitude
    fix.accuracy = 10f
    val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    // Robolectric's shadow makes this fix the one getLastKnownLocation returns for GPS.
    shadowOf(locationManager).simulateLocation(fix)
}

/** Runs the main looper's due tasks until the condition holds, for 5 s at most. */
internal fun waitFor(condition: () -> Boolean) {
    // Answers arrive from worker threads, so each pass sleeps and then runs whatever they posted
    // to the main looper.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Lets the next outdoor tick run. */
internal fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))

/**
 * Keeps every result and error in arrival order.
 */
internal class Recorder<T> : Handler<T> {
    val results = mutableListOf<T>()
    val errors = mutableListOf<Error>()

    override fun onSuccess(result: T) {
        results.add(result)
    }

    override fun onFailure(error: Error) {
        errors.add(error)
    }
}
