/*
 * Handles the result of a building-list download for a positioner. A failure or an empty list
 * reports an error and stops the positioner. Otherwise the list is stored, and geofences are
 * requested when GPS and geofence-based selection are both on. The detector's building search is
 * then launched, and a recent indoor cached location may switch straight to its building.
 * markReady(true) is called last, after all of these have been started.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler
import java.util.Locale
import kotlinx.coroutines.launch

internal class BuildingsListHandler(private val positioning: Positioner) :
    Handler<List<Building2>> {

    override fun onFailure(error: Error) {
        // Reports the error and then sets the status to STOPPED. Nothing else runs on failure.
        positioning.onError(error)
        positioning.setStatus(PositionerStatus.STOPPED)
    }

    override fun onSuccess(buildingsList: List<Building2>) {
        // An empty list is treated as a failure with code 8007. Returning here skips storing the
        // list and skips markReady.
        if (buildingsList.isEmpty()) {
            positioning.onError(
                SdkUtils.createError(
                    8007,
                    "The user doesn't have buildings"
                )
            )
            positioning.setStatus(PositionerStatus.STOPPED)
            return
        }

        positioning.buildings = buildingsList

        //Outdoor buildings
        if (positioning.request.useGps() &&
            positioning.request.outdoorLocationOptions.useGeofencesInBuildingSelector()
        ) {

            // Buildings without a use_gps custom field are kept. Those with one are kept only if
            // it reads "true" after lowercasing and trimming: " TRUE " passes, while "yes" or a
            // null value is dropped.
            val isValidBuilding = { building: Building2 ->
                if (building.customFields.containsKey("use_gps")) {
                    val useGpsString = building.customFields["use_gps"]?.lowercase(Locale.ENGLISH)?.trim()
                    "true" == useGpsString
                } else {
                    true
                }

            }

            val buildingIds = buildingsList.filter(isValidBuilding).map(Building2::getIdentifier)
            // All kept identifiers are joined into one comma-separated string. For example, ids 12
            // and 40 give "12,40", which is passed as a single-element array.
            val buildingIdsString: String = buildingIds.joinToString(",")
            val geofencesRepository = positioning.geofencesRepository
            val geofencesHandler = GeofencesHandler(positioning)
            val repositoryFacade = SdkServices.repositoryFacade
            val networkConfig = NetworkConfig(NetworkConfig.Builder()).applyOptions(null)
            // The result goes through RepositoryCallback to a GeofencesResultHandler built from
            // the GeofencesHandler and the positioner's geofences repository.
            repositoryFacade.fetchGeofences(
                arrayOf(buildingIdsString),
                networkConfig,
                RepositoryCallback(
                    repositoryFacade,
                    GeofencesResultHandler(geofencesHandler, geofencesRepository)
                )
            )

        }
        // The empty case returned above, so index 0 exists.
        positioning.logger.log(positioning.logTag, buildingsList[0].identifier)
        positioning.logger.log("Indoor-outdoor started")
        positioning.logger.log("Location Request: " + positioning.request)
        positioning.logger.log(buildingsList.size.toString() + " buildings downloaded")
        positioning.logger.log("prioritize indoor: " + positioning.prioritizeIndoor)
        positioning.logger.log("building detector mode: " + positioning.request.outdoorLocationOptions.getBuildingDetector())

        if (positioning.buildingFinder != null) {
            // The finder gets the same list, so nearest-building lookups use the downloaded
            // buildings.
            positioning.buildingFinder.buildings = buildingsList
        }

        //Set list of buildings and start search
        positioning.buildingDetector?.apply {

            // The detector's search state receives every downloaded identifier before the search
            // starts.
            val buildingsIds = buildingsList.map { it.identifier }
            searchConfig.searchState.buildingIds = buildingsIds
            val repository = SdkServices.repositoryFacade
            val scope = BuildingSearchScope(repository)
            // The scope is stored on the positioner before launching. searchBuildings runs inside
            // it and delivers its results to BuildingsCallback.
            positioning.buildingsScope = scope
            val networkConfig = NetworkConfig(NetworkConfig.Builder()).applyOptions(null)
            val callback = BuildingsCallback(positioning)
            scope.launch {
                scope.searchBuildings(
                    configuration = networkConfig,
                    ref = callback
                )
            }
        }

        //Use cached location
        val cachedLocation = SdkServices.cachedLocationProvider.getCachedLocation()
        var selectedBuilding: Building2?
        if (positioning.request.useLocationsCache() && cachedLocation != null && LocationCache.lastLocation?.isIndoor() == true) {
            selectedBuilding = null
            // The loop does not break, so if several buildings share the cached identifier, the
            // last one wins.
            for (building in positioning.buildings) {
                if (building.getIdentifier()
                        .equals(cachedLocation.getBuildingIdentifier())
                ) {
                    selectedBuilding = building
                }
            }
            if (selectedBuilding != null) {
                MeasurementTracker.log(
                    "Used cache location to improve initialization",
                    "time_measurement"
                )
                // usedCache records that initialization took the cached shortcut before the
                // building switch.
                positioning.usedCache = true
                positioning.switchToBuilding(selectedBuilding)
            }
        } else {
            MeasurementTracker.log("No cached location", "time_measurement")
        }
        // Reached for every non-empty list, whether or not the cache was used.
        positioning.markReady(true)
    }
}
