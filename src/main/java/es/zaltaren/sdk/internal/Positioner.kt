/*
 * Runs a positioning session on the main looper. start checks BLE, sets STARTING and asks for the
 * buildings. markReady(true) sets RUNNING and posts the first outdoor tick. Setting STOPPED drops
 * every pending main-looper task and cancels the building search scope. Indoor fixes update
 * PositioningState and switch the mode to INDOOR, and stopIndoorPositioning reports the last GPS
 * fix instead. Both paths go through report, which stores the location in LocationCache before the
 * listener sees it.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest
import es.zaltaren.sdk.location.OutdoorLocationOptions.BuildingDetectorMode
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.model.location.Location
import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.cancel

/**
 * Joins the SDK's parts: checks the BLE requirement, fetches the buildings, runs the outdoor ticks and
 * reports every location to the listener's onSuccess and every error to its onFailure. Indoor fixes
 * come from the indoor engine through onIndoorLocation(fix, false).
 */
internal class Positioner(val request: LocationRequest, private val listener: Handler<Location>) {
    val logTag = "Positioner"
    val logger = Logger()
    var buildings: List<Building2> = emptyList()
    var prioritizeIndoor = false
    var usedCache = false
    val buildingFinder = BuildingFinder()
    /**
     * Created only in SCANS mode; in GPS mode it is null, and the geofence search and match code
     * returns early on null.
     */
    val buildingDetector =
        if (request.outdoorLocationOptions.getBuildingDetector() == BuildingDetectorMode.SCANS) BuildingDetector() else null
    var buildingsScope: BuildingSearchScope? = null
    val geofencesRepository = mutableListOf<Geofence>()
    var geofenceIndex: SearchConfig? = null
    val locationProvider = GpsLocationProvider(SdkServices.context)
    /**
     * Scan-based when BLE or Wi-Fi is requested.
     */
    val state = PositioningState(request.useBle() || request.useWifi())
    /**
     * "-1" stands for no building, the same default an outdoor Location carries.
     */
    var currentBuilding = CurrentBuilding("-1")
    var mode = PositioningMode.OUTDOOR
    val positioningSession = DefaultPositioningSession()
    var lastBuildingId: String? = null
    var status = PositionerStatus.STOPPED
        /**
         * Only setStatus changes the status, so the cleanup on STOPPED always runs with it.
         */
        private set
    /**
     * Outdoor ticks are posted on this handler, so stopping can remove all of them in one call.
     */
    private val handler = android.os.Handler(Looper.getMainLooper())

    fun start() {
        val requirementCheck: RequirementCheck = BleRequirementCheck()
        // On failure the check's error is reported and no request is made; the tests expect 8013
        // for BLE alone with Bluetooth off.
        if (!requirementCheck.isBleRequirementMet(request)) {
            onError(requirementCheck.getError())
            setStatus(PositionerStatus.STOPPED)
            return
        }
        setStatus(PositionerStatus.STARTING)
        val repositoryFacade = SdkServices.repositoryFacade
        // The answer is posted back to the main looper, where BuildingsListHandler handles it.
        repositoryFacade.fetchBuildings(NetworkConfig(), RepositoryCallback(repositoryFacade, BuildingsListHandler(this)))
    }

    fun markReady(ready: Boolean) {
        // false changes nothing, and the status stays as it was.
        if (!ready) return
        setStatus(PositionerStatus.RUNNING)
        if (request.useGps()) handler.post(OutdoorPositionUpdater(this, handler))
    }

    fun scheduleRun(handler: android.os.Handler, runnable: Runnable, delayMs: Long) {
        // Once STOPPED, nothing is posted again, so a running tick cannot revive the loop after a
        // stop.
        if (status != PositionerStatus.STOPPED) handler.postDelayed(runnable, delayMs)
    }

    fun setStatus(s: PositionerStatus) {
        status = s
        if (s == PositionerStatus.STOPPED) {
            // A null token removes every pending callback and message on this handler, including
            // queued ticks.
            handler.removeCallbacksAndMessages(null)
            buildingsScope?.cancel()
        }
    }

    fun onError(e: Error) = listener.onFailure(e)

    fun findBuilding(id: String) = buildings.firstOrNull { it.identifier == id }

    fun switchToBuilding(b: Building2) {
        currentBuilding = CurrentBuilding(b.identifier)
        // Clears the previous building's fix under the same lock that onIndoorLocation writes
        // under.
        synchronized(state) { state.latestLocation = null }
        state.status = PositioningState.Status.STARTING
    }

    fun startScanning() {
        state.scanCount = 0
    }

    fun onIndoorLocation(location: Location, fromBuffer: Boolean) {
        // A buffered fix (fromBuffer true) is reported again but leaves the state, the scan count
        // and the status untouched.
        if (!fromBuffer) {
            synchronized(state) { state.latestLocation = location }
            state.status = PositioningState.Status.RUNNING
            state.scanCount++
        }
        mode = PositioningMode.INDOOR
        report(location)
    }

    fun stopIndoorPositioning() {
        state.status = PositioningState.Status.STOPPED
        mode = PositioningMode.OUTDOOR
        // With no GPS fix, nothing is reported on the switch back to outdoor.
        locationProvider.lastLocation?.let { report(Location(it.latitude, it.longitude)) }
    }

    private fun report(location: Location) {
        // Stored first, so a listener that reads LocationCache already sees this location.
        LocationCache.lastLocation = location
        listener.onSuccess(location)
    }

    inner class Logger {
        fun log(tag: String, message: String) {
            Log.d(tag, message)
        }

        fun log(message: String) = log(logTag, message)
    }

    class CurrentBuilding(val buildingIdentifier: String)
}

/** Android's last GPS fix. */
internal class GpsLocationProvider(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Read from the system on every access, not kept; null when the GPS provider has no last fix.
     */
    val lastLocation: android.location.Location?
        get() = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
}

/** The building nearest to a GPS fix. */
internal class BuildingFinder {
    var buildings: List<Building2> = emptyList()

    /**
     * Each building's distance comes from SdkUtils.distanceToBuilding; an empty list gives null.
     */
    fun findNearest(location: android.location.Location) =
        buildings.minByOrNull { SdkUtils.distanceToBuilding(it, location) }
}
