/*
 * Drives a whole Positioner against the local API and simulated GPS fixes. It checks the BLE start
 * check, the stop on an empty building list, geofence indexing with detection, and the outdoor
 * tick's handover with its SNR handling. It also checks the error for an uncalibrated building and
 * the replay of an indoor fix.
 */
package es.zaltaren.sdk.internal

import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions
import es.zaltaren.sdk.location.OutdoorLocationOptions.BuildingDetectorMode
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.stubs.ApiStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PositionerTest {
    private val recorder = Recorder<Location>()
    /**
     * Each test starts with no cached location.
     */
    private val server: ApiStubServer = startApi().also { LocationCache.lastLocation = null }

    @After
    fun tearDown() = server.stop()

    @Test
    fun bleAloneWithBluetoothOffStopsWith8013() {
        @Suppress("DEPRECATION")
        val bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter())
        bluetooth.setEnabled(false)
        val bleOnly = LocationRequest(useBle = true, useGps = false)
        val positioner = Positioner(bleOnly, recorder)
        positioner.start()
        // The error comes synchronously from start, before any request.
        assertEquals(listOf(8013), recorder.errors.map { it.code })
        assertEquals(PositionerStatus.STOPPED, positioner.status)
        // With auto-enable set, the check passes even while Bluetooth is off.
        assertTrue(BleRequirementCheck().isBleRequirementMet(bleOnly.copy(autoEnableBleDuringPositioning = true)))
        // Bluetooth on is enough for BLE alone, with location services off and auto-enable off.
        bluetooth.setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        assertTrue(BleRequirementCheck().isBleRequirementMet(bleOnly))
    }

    @Test
    fun noBuildingsStopsWith8007() {
        // Starting a second server repoints the API URL, so this Positioner gets an empty building
        // list.
        val empty = startApi("[]")
        val positioner = Positioner(LocationRequest(), recorder)
        positioner.start()
        waitFor { recorder.errors.isNotEmpty() }
        empty.stop()
        assertEquals(listOf(8007), recorder.errors.map { it.code })
        assertEquals(PositionerStatus.STOPPED, positioner.status)
    }

    @Test
    fun buildingsListIndexesGeofencesDetectsAndSwitchesToTheCachedBuilding() {
        // This fix lies inside building 1's square, whose edges are 0.0005° from its centre.
        setGpsFix(40.0001, -3.0001)
        // A cached indoor fix in building 1 is what the switch and usedCache depend on.
        LocationCache.lastLocation = Location(40.0, -3.0, "1", indoor = true)
        val scans = OutdoorLocationOptions(buildingDetector = BuildingDetectorMode.SCANS)
        val positioner = Positioner(LocationRequest(useBle = false, outdoorLocationOptions = scans), recorder)
        positioner.start()
        waitFor { positioner.geofenceIndex != null && positioner.buildingDetector?.detectedBuildingId != null }
        // Building 2 has use_gps false, so only building 1's geofence is fetched.
        assertEquals(listOf("1"), positioner.geofenceIndex!!.polygons.keys.map { it.buildingIdentifier })
        assertEquals("1", positioner.buildingDetector!!.detectedBuildingId)
        assertEquals("1", positioner.currentBuilding.buildingIdentifier)
        assertTrue(positioner.usedCache)
        assertEquals(PositionerStatus.RUNNING, positioner.status)
    }

    @Test
    fun tickReportsOutdoorFarFromBuildingsAndHandsOverWithin100m() {
        // 0.005° of latitude is about 556 m from each building centre, well beyond 100 m.
        setGpsFix(40.005, -3.0)
        val positioner = Positioner(LocationRequest(useBle = false), recorder)
        positioner.start()
        waitFor { recorder.results.isNotEmpty() }
        assertFalse(recorder.results.last().isIndoor())
        assertEquals("-1", positioner.currentBuilding.buildingIdentifier)
        // 0.0005° south of building 2's centre is about 56 m, inside 100 m.
        setGpsFix(40.0095, -3.0)
        tick()
        assertEquals("2", positioner.currentBuilding.buildingIdentifier)
        // Building 2's snr field is 40, and it is applied once its info arrives.
        waitFor { positioner.positioningSession.snrThreshold == 40.0 }
        tick()
        tick()
        // Further ticks in the same building leave exactly one request for building 2's info.
        assertEquals(1, server.paths.count { it == "/buildings/2" })
    }

    @Test
    fun overriddenSnrFetchesNoBuildingInfo() {
        setGpsFix(40.0095, -3.0)
        // With override on, the threshold stays at the caller's 12.0, and no building info path is
        // requested.
        val options = OutdoorLocationOptions(overrideSnrServervalue = true, snrThreshold = 12.0)
        val positioner = Positioner(LocationRequest(useBle = false, outdoorLocationOptions = options), recorder)
        positioner.start()
        waitFor { positioner.currentBuilding.buildingIdentifier == "2" }
        tick()
        assertEquals(12.0, positioner.positioningSession.snrThreshold, 0.0)
        assertFalse(server.paths.any { it.startsWith("/buildings/") })
    }

    @Test
    fun uncalibratedBuildingWithoutFixRaises8003ThenAFixIsReplayedWhileRunning() {
        setGpsFix(40.0001, -3.0001)
        LocationCache.lastLocation = Location(40.0, -3.0, "1", indoor = true)
        val positioner = Positioner(LocationRequest(), recorder)
        positioner.start()
        // Building 1 is uncalibrated and BLE is on by default; with no indoor fix yet, the
        // expected error is 8003.
        waitFor { recorder.errors.isNotEmpty() }
        assertEquals(listOf(8003), recorder.errors.map { it.code })
        val fix = Location(40.0001, -3.0001, "1", indoor = true)
        // A live fix, not a buffered one.
        positioner.onIndoorLocation(fix, false)
        tick()
        // The fix is reported once by the live call and again after a tick, as a replay while
        // indoor positioning is running.
        assertEquals(listOf(fix, fix), recorder.results.filter { it.isIndoor() })
        assertEquals(fix, LocationCache.lastLocation)
    }
}
