/*
 * A Runnable that decides, on each run, whether the positioner should fall back to outdoor by
 * stopping indoor positioning, or position inside a building. With a building detector, it uses
 * the detector's result or else the first geofence containing the provider's last location.
 * Without a detector, it uses the nearest or current building and that building's distance from
 * the location. When a building wins, it refreshes the outdoor config and fetches SNR values on a
 * building change. It then switches buildings or reuses the latest indoor location. Every return
 * path reschedules the updater on the given handler after 1000 ms.
 */
package es.zaltaren.sdk.internal

import android.os.Handler
import es.zaltaren.sdk.internal.util.BuildingCustomFieldsUtils
import es.zaltaren.sdk.model.cartography.Geofence
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Point

internal class OutdoorPositionUpdater(
    private val locator: Positioner, private val handler: Handler,
) : Runnable {

    override fun run() {
        val buildingDetector = locator.buildingDetector

        var shouldSendOutdoorLocation = false

        val generatedBuilding: Building2? = if (buildingDetector != null) {
            var building: Building2? = null

            // GPS counts as strong at 10 or more scans. For example, scanCount 9 keeps the current
            // building as the candidate, while 10 restarts scanning and detection.
            val gpsIsStrong = locator.state.scanCount >= 10
            if (locator.state.isScanBased) {
                if (!gpsIsStrong) {
                    // With weak GPS, the current positioning building is the candidate, though a
                    // detection below may still replace it.
                    val buildingId = locator.currentBuilding.buildingIdentifier
                    building = locator.findBuilding(buildingId)
                } else {
                    locator.logger.log("scansBasedBuildingDetector: : start")
                    locator.startScanning()
                    if (!buildingDetector.isActive) {
                        buildingDetector.restart()
                        locator.logger.log("scansBasedBuildingDetector: : start")
                    } else {
                        //Forget the last detected building
                        buildingDetector.detectedBuildingId = null
                    }
                }
            } else {
                if (!buildingDetector.isActive) {
                    //Start the detector if it is not running
                    buildingDetector.restart()
                }
            }

            // "-1" means no detection. It is checked below and again before fetching SNR values.
            var detectedBuildingId = "-1"
            if (buildingDetector.detectedBuildingId != null) {
                detectedBuildingId = buildingDetector.detectedBuildingId!!
            } else {
                //Detector did not resolve anything. search using outdoor google location.
                if (buildingDetector.isActive) {
                    val searchConfig = locator.geofenceIndex
                    if (searchConfig != null) {
                        val googleLocation = locator.locationProvider.lastLocation
                        if (googleLocation != null) {
                            // Latitude is passed as x and longitude as y, so the geofence polygons
                            // are matched in that same axis order.
                            val coordinate = Coordinate(googleLocation.latitude, googleLocation.longitude)
                            val polygons = searchConfig.polygons
                            val point: Point = searchConfig.matcher.geometryFactory.createPoint(coordinate)
                            //First geofence that contains the location
                            val geofence: Geofence? =
                                polygons.entries.firstOrNull { point.within(it.value) }?.key
                            // If no geofence contains the point, the id stays "-1".
                            detectedBuildingId = geofence?.buildingIdentifier ?: "-1"
                        }
                    }
                }
            }

            if (detectedBuildingId != "-1") {
                locator.logger.log("scansBasedBuildingDetector: building detected: $detectedBuildingId")
                // The first downloaded building with the detected identifier replaces any weak-GPS
                // candidate. An identifier not in the list leaves the candidate unchanged.
                for (building2 in locator.buildings) {
                    if (building2.identifier == detectedBuildingId) {
                        building = building2
                        break
                    }
                }
            }
            // Strong GPS chooses outdoor even when a building was found.
            if (building == null || gpsIsStrong) {
                shouldSendOutdoorLocation = true
            }
            building
        } else {
            val googleLocation = locator.locationProvider.lastLocation
            if (googleLocation == null) {
                locator.logger.log("gpsBasedBuildingDetecto: googleLocation is null")
                //Unable to load a google location. Retry in 1 second
                locator.scheduleRun(handler, this, 1000)
                return
            }

            var distance = 0f
            val generatedBuilding = if (locator.state.isScanBased) {
                val buildingId = locator.currentBuilding.buildingIdentifier
                val building = locator.findBuilding(buildingId)
                distance = SdkUtils.distanceToBuilding(building, googleLocation)
                // The distance is reduced by the reported accuracy and floored at 0. For example,
                // 130 m with 40 m accuracy gives 90 m. The !(distance > 0) test also turns NaN
                // into 0.
                distance -= googleLocation.accuracy //substract accuracy
                if (!(distance > 0)) {
                    distance = 0f
                }
                locator.logger.log("distance to positioning building: $distance")
                building
            } else {
                val building = locator.buildingFinder.findNearest(googleLocation)
                // No accuracy is subtracted on this path, so the raw distance is used.
                distance = SdkUtils.distanceToBuilding(building, googleLocation)
                locator.logger.log("distance to nearest building: " + building?.identifier + " : " + distance)
                building
            }
            // Outdoor is chosen when there is no building or it is more than 100 m away. For
            // example, 100 m stays with the building and 101 m goes outdoor.
            shouldSendOutdoorLocation = (generatedBuilding == null || distance > 100)
            generatedBuilding
        }
        locator.logger.log("shouldSendOutdoorLocation: $shouldSendOutdoorLocation")

        if (shouldSendOutdoorLocation) {
            //Stop indoor
            locator.stopIndoorPositioning()
            // In scan-based mode, scanning restarts, and the detector is restarted as well when
            // one exists.
            if (locator.state.isScanBased) {
                locator.startScanning()
                if (buildingDetector != null) {
                    buildingDetector.restart()
                    locator.logger.log("scansBasedBuildingDetector: : start")
                }
            }
            locator.scheduleRun(handler, this, 1000)
            return
        }


        // Not null here: every branch that left the building null also set
        // shouldSendOutdoorLocation, which returned above.
        val building = generatedBuilding!!

        val options = locator.request.outdoorLocationOptions

        val outdoorConfig = OutdoorConfig.create(options)
        val positioningSession = locator.positioningSession
        // The session's config and SNR threshold are refreshed from the request's outdoor options
        // on every run.
        positioningSession.config = outdoorConfig
        positioningSession.snrThreshold = outdoorConfig.snrThreshold

        val forceSNRExpired = options.overrideSnrServervalue()
        // The server fetch is skipped when the options override the server SNR value, when the
        // building equals the last fetched one, or for "-1". lastBuildingId is set before the
        // fetch, so later runs do not repeat it.
        if (!forceSNRExpired && locator.lastBuildingId != building.identifier && building.identifier != "-1") {
            //Building changed, load its values from the server
            locator.lastBuildingId = building.identifier
            val buildingId = building.identifier
            val networkConfig = NetworkConfig(NetworkConfig.Builder()).applyOptions(null)
            val repositoryFacade = SdkServices.repositoryFacade
            val snrUpdateHandler = SnrUpdateHandler(locator, networkConfig)
            repositoryFacade.fetchBuildingInfo(
                buildingId, networkConfig, RepositoryCallback(repositoryFacade, snrUpdateHandler)
            )
        }

        val indoorStatus = locator.state.status

        locator.logger.log("indoor status: $indoorStatus")

        if (locator.state.isScanBased) {

            // For the same building, the latest indoor location is reused unless all three hold:
            // the mode is not INDOOR, indoor is not prioritized, and open-sky detection is on. In
            // that case indoor positioning stops.
            val sameBuilding = building.identifier == locator.currentBuilding.buildingIdentifier

            if (!sameBuilding) {
                //Detected building differs from the positioning one, switch to it
                locator.logger.log(
                    "stop positioning in building %s and start in building %s".format(
                        locator.currentBuilding.buildingIdentifier, building.identifier
                    )
                )
                locator.startScanning()
                locator.switchToBuilding(building)

                // After the switch, indoor positioning stops only in OUTDOOR mode, and only when
                // indoor is not prioritized or open-sky detection is enabled.
                if (locator.mode == PositioningMode.OUTDOOR && (!locator.prioritizeIndoor || locator.request.outdoorLocationOptions.enableOpenSkyDetector())) {
                    locator.stopIndoorPositioning()
                }
            } else if (locator.mode == PositioningMode.INDOOR || locator.prioritizeIndoor || !locator.request.outdoorLocationOptions.enableOpenSkyDetector()) {
                useLatestBuffer(building, indoorStatus)
            } else locator.stopIndoorPositioning()
        } else {
            // Without scan-based state, the positioner switches to the building but stops indoor
            // positioning right after.
            locator.switchToBuilding(building)
            locator.stopIndoorPositioning()
        }
        locator.scheduleRun(handler, this, 1000)
    }

    //The caller schedules the next run
    private fun useLatestBuffer(building: Building2, indoorStatus: PositioningState.Status) {
        val latestLocation =
            synchronized(locator.state) { locator.state.latestLocation }
        if (latestLocation == null) {
            // With no latest location, error 8003 is reported only for buildings that are neither
            // calibrated nor power-proximity. Indoor positioning stops in either case.
            if (!building.calibrated && !BuildingCustomFieldsUtils.isPowerProximity(building)) {
                locator.onError(
                    SdkUtils.createError(
                        8003,
                        "The building is not calibrated"
                    )
                )
            }

            locator.stopIndoorPositioning()
            return
        }


        // The location is passed on only while the status read before this call is RUNNING or
        // STARTING.
        if (indoorStatus == PositioningState.Status.RUNNING || indoorStatus == PositioningState.Status.STARTING) {
            locator.onIndoorLocation(latestLocation, true)
        } else {
            locator.stopIndoorPositioning()
        }
    }

}
