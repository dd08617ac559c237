package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.model.cartography.Geofence
import es.zaltaren.sdk.utils.Handler
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.Polygon

/** Keeps the geofences in the repository, then hands them on. */
internal class GeofencesResultHandler(
    private val geofencesHandler: GeofencesHandler,
    private val geofencesRepository: MutableList<Geofence>,
) : Handler<List<Geofence>> {
    override fun onSuccess(result: List<Geofence>) {
        geofencesRepository.clear()
        geofencesRepository.addAll(result)
        geofencesHandler.onSuccess(result)
    }

    override fun onFailure(error: Error) = geofencesHandler.onFailure(error)
}

/** Indexes the geofences' polygons into the positioner's geofenceIndex. */
internal class GeofencesHandler(private val positioning: Positioner) : Handler<List<Geofence>> {
    override fun onSuccess(result: List<Geofence>) {
        val index = SearchConfig()
        index.polygons = result.associateWith { toPolygon(it, index.matcher.geometryFactory) }
        positioning.geofenceIndex = index
    }

    override fun onFailure(error: Error) = positioning.onError(error)
}

/** Coordinate(latitude, longitude), the axis order of the tick's point; the ring is closed here. */
internal fun toPolygon(geofence: Geofence, geometryFactory: GeometryFactory): Polygon {
    val points = geofence.points
    val ring = if (points.first() == points.last()) points else points + points.first()
    return geometryFactory.createPolygon(ring.map { (latitude, longitude) -> Coordinate(latitude, longitude) }.toTypedArray())
}
