package es.zaltaren.sdk.location

/** How the outdoor (GPS) side chooses the building to hand over to, and its SNR threshold. */
data class OutdoorLocationOptions(
    private val useGeofencesInBuildingSelector: Boolean = true,
    private val buildingDetector: BuildingDetectorMode = BuildingDetectorMode.GPS,
    private val overrideSnrServervalue: Boolean = false,
    private val enableOpenSkyDetector: Boolean = false,
    val snrThreshold: Double = 30.0,
) {
    fun useGeofencesInBuildingSelector() = useGeofencesInBuildingSelector

    fun getBuildingDetector() = buildingDetector

    fun overrideSnrServervalue() = overrideSnrServervalue

    fun enableOpenSkyDetector() = enableOpenSkyDetector

    /** GPS: the building nearest to the GPS fix. SCANS: a detector over the buildings' geofences. */
    enum class BuildingDetectorMode { GPS, SCANS }
}
