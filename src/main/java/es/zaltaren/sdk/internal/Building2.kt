package es.zaltaren.sdk.internal

/** A building of the account: its centre, calibration and custom fields (use_gps, power_proximity, snr). */
internal class Building2(
    @JvmField val identifier: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val calibrated: Boolean,
    val customFields: Map<String, String>,
) {
    fun getIdentifier() = identifier
}
