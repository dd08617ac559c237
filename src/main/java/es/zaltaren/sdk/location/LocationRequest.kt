package es.zaltaren.sdk.location

/** What a positioning run may use: BLE, Wi-Fi and GPS scans, and the cached location. */
data class LocationRequest(
    private val useBle: Boolean = true,
    private val useWifi: Boolean = false,
    private val useGps: Boolean = true,
    private val autoEnableBleDuringPositioning: Boolean = false,
    private val useLocationsCache: Boolean = true,
    val outdoorLocationOptions: OutdoorLocationOptions = OutdoorLocationOptions(),
) {
    fun useBle() = useBle

    fun useWifi() = useWifi

    fun useGps() = useGps

    fun autoEnableBleDuringPositioning() = autoEnableBleDuringPositioning

    fun useLocationsCache() = useLocationsCache
}
