package es.zaltaren.sdk.internal

import es.zaltaren.sdk.error.Error
import es.zaltaren.sdk.location.LocationRequest

internal class BleRequirementCheck : RequirementCheck {
    override fun isBleRequirementMet(locationRequest: LocationRequest): Boolean {
        // && binds tighter than ||. The requirement is met when BLE is not requested, Wi-Fi or GPS
        // is requested, or Bluetooth is enabled. The last term holds only with auto-enable on and
        // Bluetooth off.
        return !locationRequest.useBle() || locationRequest.useWifi() || locationRequest.useGps() || SdkUtils.isBluetoothEnabled() || locationRequest.autoEnableBleDuringPositioning() && !SdkUtils.isBluetoothEnabled()
    }

    override fun getError(): Error {
        return SdkUtils.createError(
            8013, "Bluetooth must be enabled to scan BLE"
        )
    }
}
