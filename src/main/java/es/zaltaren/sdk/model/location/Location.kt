package es.zaltaren.sdk.model.location

/** A reported position: an indoor fix in a building, or an outdoor one from GPS. */
data class Location(
    val latitude: Double,
    val longitude: Double,
    private val buildingIdentifier: String = "-1",
    private val indoor: Boolean = false,
    val time: Long = System.currentTimeMillis(),
) {
    fun isIndoor() = indoor

    fun getBuildingIdentifier() = buildingIdentifier
}
