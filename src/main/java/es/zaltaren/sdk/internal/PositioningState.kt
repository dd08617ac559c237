package es.zaltaren.sdk.internal

import es.zaltaren.sdk.model.location.Location

internal enum class PositionerStatus { STOPPED, STARTING, RUNNING }

internal enum class PositioningMode { INDOOR, OUTDOOR }

/** Indoor positioning in the current building: its status, scans and latest fix. */
internal class PositioningState(val isScanBased: Boolean) {
    var status = Status.STOPPED
    var scanCount = 0
    var latestLocation: Location? = null

    enum class Status { RUNNING, STARTING, STOPPED }
}
