/*
 * Drives a Positioner end to end under Robolectric. It sets a GPS fix, starts positioning with
 * scan-based building detection, waits for the first callback, hands over one indoor fix, and lets
 * ticks run between steps before stopping. Both handler callbacks increment one shared counter, so
 * the wait ends on either a location or an error.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.location.OutdoorLocationOptions.BuildingDetectorMode
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's example. It plays the host's part: the API stand-in with two buildings, a GPS fix
 * in building 1, one indoor fix handed over as the indoor engine would; it prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class PositioningExample {
    @Test
    fun run() {
        val server = startApi()
        setGpsFix(40.0001, -3.0001)
        var answers = 0
        val listener = object : Handler<Location> {
            override fun onSuccess(result: Location) = println("location: " + result).also { answers++ }

            override fun onFailure(error: Error) = println("error: " + error).also { answers++ }
        }
        val options = OutdoorLocationOptions(buildingDetector = BuildingDetectorMode.SCANS)
        val positioner = Positioner(LocationRequest(outdoorLocationOptions = options), listener)
        positioner.start()
        waitFor { answers > 0 }
        repeat(2) { tick() }
        // Same coordinates as the GPS fix, but marked indoor in building "1".
        positioner.onIndoorLocation(Location(40.0001, -3.0001, "1", indoor = true), false)
        repeat(2) { tick() }
        // Positioning is stopped before the API server is shut down.
        positioner.setStatus(PositionerStatus.STOPPED)
        server.stop()

        val samples = mutableListOf(
            PositionSample(
                PositionData(1, "device-1", 40.0001, -3.0001, 3.0, 90.0, IndoorPosition(90.0, 12.5, 4.25, "1", "L0"), null),
                listOf(FoundItem("ble", "beacon-7", 40.0001, -3.0001, 12.0, 4.0)),
            ),
            PositionSample(PositionData(2, "device-1", 40.005, -3.0, 12.0, 0.0, null, OutdoorPosition(25.0, "1")), emptyList()),
        )
        // Serialises one indoor sample with a BLE find and one outdoor sample with none, stamped
        // with the current time and an empty map.
        println("upload body: " + PositionJsonBuilder(System.currentTimeMillis(), mutableMapOf()).toJson(samples))
    }
}
