package ovh.adan.dmr.hotspot

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import ovh.adan.dmr.AppState

/** Módem MMDVM por USB-OTG: solo se reconoce y se registra; no hay driver. */
class MmdvmModem(val device: UsbDevice) {
    /** Modo MMDVM actual; 0 es reposo. */
    @Volatile var mode = 0

    companion object {
        @JvmStatic fun handleLine(line: String): Any = AppState.post(null, "MMDVM: $line")

        /** Un MMDVM se ve como puerto serie USB: STM32 VCP, Arduino (Due/Zero) o una interfaz CDC. */
        fun handleDevice(device: UsbDevice): Any {
            val vid = device.vendorId
            if (vid == 0x0483 && device.productId == 0x5740) return true
            if (vid == 0x2341 || vid == 0x2a03) return true
            return (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM }
        }

        @JvmStatic fun modeZeroValue(modem: MmdvmModem): Any = 0
        @JvmStatic fun defaultValue(modem: MmdvmModem): Any = modem.mode
    }
}
