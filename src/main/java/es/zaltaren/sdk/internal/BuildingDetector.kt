package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.utils.Handler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

/** The buildings a detector searches, and the geofence polygons a GPS fix is matched against. */
internal class SearchConfig {
    val searchState = SearchState()
    var polygons: Map<Geofence, Polygon> = emptyMap()
    val matcher = Matcher()

    class SearchState {
        var buildingIds: List<String> = emptyList()
    }

    class Matcher {
        val geometryFactory = GeometryFactory()
    }
}

/** Detects the building that holds the GPS fix, from the geofences of the searched buildings. */
internal class BuildingDetector {
    val searchConfig = SearchConfig()
    var isActive = false
    var detectedBuildingId: String? = null

    fun restart() {
        detectedBuildingId = null
        isActive = true
    }
}

internal class BuildingSearchScope(private val repository: RepositoryFacade) :
    CoroutineScope by CoroutineScope(Dispatchers.IO) {
    /** Fetches the geofences of the detector's buildings and hands them to ref. */
    fun searchBuildings(configuration: NetworkSettings, ref: BuildingsCallback) {
        val buildingIds = ref.positioning.buildingDetector?.searchConfig?.searchState?.buildingIds ?: return
        repository.fetchGeofences(buildingIds.toTypedArray(), configuration, RepositoryCallback(repository, ref))
    }
}

/** Sets the detector's building to the one whose geofence holds the last GPS fix. */
internal class BuildingsCallback(val positioning: Positioner) : Handler<List<Geofence>> {
    override fun onSuccess(result: List<Geofence>) {
        val detector = positioning.buildingDetector ?: return
        val googleLocation = positioning.locationProvider.lastLocation ?: return
        val geometryFactory = detector.searchConfig.matcher.geometryFactory
        val point = geometryFactory.createPoint(Coordinate(googleLocation.latitude, googleLocation.longitude))
        result.firstOrNull { point.within(toPolygon(it, geometryFactory)) }
            ?.let { detector.detectedBuildingId = it.buildingIdentifier }
    }

    override fun onFailure(error: Error) = positioning.onError(error)
}
