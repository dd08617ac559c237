/*
 * Each step's answer arrives through a RepositoryCallback, so it runs on the main looper, and the
 * step's handler starts the next step. loadBuildings filters the fetched list and hands it to a
 * BuildingIdsForwarder. fetchBuildings asks for geofences through an IdsDownloadHandler.
 * fetchBuildingsByIds walks the ids one request at a time by calling itself on the tail.
 */
package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.utils.Handler

/**
 * Prefetches into the facade's cache the buildings list, then the geofences of the buildings among
 * the ids, then the building info of each id. A failed step goes to errorHandler.onFailure and the
 * chain goes on; its end tells errorHandler.onSuccess once.
 */
internal class BuildingsLoader(private val errorHandler: Handler<String>) {
    private val facade = SdkServices.repositoryFacade

    fun loadBuildings(buildingIds: List<String>, options: NetworkSettings) {
        facade.fetchBuildings(options, RepositoryCallback(facade, object : Handler<List<Building2>> {
            override fun onSuccess(result: List<Building2>) {
                // Keeps only fetched buildings whose identifier was requested, so requested ids
                // [1, 99] over fetched buildings [1, 2] give just building 1.
                val buildings = result.filter { it.identifier in buildingIds }
                forwarder(buildings).onSuccess(buildings.map { it.identifier })
            }

            // A failed list fetch still reaches the forwarder, with no buildings.
            override fun onFailure(error: Error) = forwarder(emptyList()).onFailure(error)

            fun forwarder(buildings: List<Building2>) =
                BuildingIdsForwarder(this@BuildingsLoader, buildings, buildingIds, options, errorHandler)
        }))
    }

    /**
     * This errorHandler parameter shadows the class's field and is the one handed on to
     * IdsDownloadHandler, while reportError always uses the field.
     */
    fun fetchBuildings(buildings: List<Building2>, ids: List<String>, options: NetworkSettings, errorHandler: Handler<String>) {
        facade.fetchGeofences(
            buildings.map { it.identifier }.toTypedArray(), options,
            RepositoryCallback(facade, IdsDownloadHandler(this, ids, options, errorHandler))
        )
    }

    fun fetchBuildingsByIds(ids: List<String>, options: NetworkSettings, errorHandler: Handler<String>) {
        // An empty list ends the walk, for example ids [1, 2] request 1, then 2, then land here
        // and signal the end once.
        if (ids.isEmpty()) {
            errorHandler.onSuccess("Buildings loaded")
            return
        }
        // Only the head id is requested; the rest follow from inside its callback, so requests run
        // one after another in id order.
        facade.fetchBuildingInfo(ids[0], options, RepositoryCallback(facade, object : Handler<Building2> {
            override fun onSuccess(result: Building2) = fetchBuildingsByIds(ids.drop(1), options, errorHandler)

            // A failed id is reported through the class's errorHandler, and the walk still moves
            // on.
            override fun onFailure(error: Error) {
                reportError(error)
                fetchBuildingsByIds(ids.drop(1), options, errorHandler)
            }
        }))
    }

    fun reportError(error: Error) = errorHandler.onFailure(error)
}
