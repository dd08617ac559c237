/*
 * Plain holders for one upload, where each PositionSample pairs a PositionData with the items
 * found near it. PositionData carries nullable indoor and outdoor parts. A FoundItem may lack x or
 * y, and the tests build a poi item with neither.
 */
package es.zaltaren.sdk.internal

/** One position to upload, with the items found around it. */
internal class PositionSample(val data: PositionData, val foundItems: List<FoundItem>)

internal class PositionData(
    val timestamp: Long,
    val deviceId: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val yaw: Double,
    val indoorPosition: IndoorPosition?,
    val outdoorPosition: OutdoorPosition?,
)

internal class IndoorPosition(val yaw: Double, val x: Double, val y: Double, val buildingId: String, val levelId: String)

internal class OutdoorPosition(val snr: Double, val buildingId: String)

internal class FoundItem(
    val type: String,
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val x: Double?,
    val y: Double?,
)
