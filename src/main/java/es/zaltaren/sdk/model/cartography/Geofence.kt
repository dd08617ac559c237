package es.zaltaren.sdk.model.cartography

/** The polygon around a building, as (latitude, longitude) points. */
class Geofence(val buildingIdentifier: String, val points: List<Pair<Double, Double>>)
