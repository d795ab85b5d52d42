/*
 * A single class stands in for many small functions. The selector fixed at construction decides
 * which static call invoke() or invoke(obj) forwards to. The targets range from audio and LED
 * probes to posting service messages, labelling scan hits and heard entries, filtering files, and
 * handling hotspot and modem lines.
 */
package ovh.adan.dmr;

import android.hardware.usb.UsbDevice;

import java.io.File;

import ovh.adan.dmr.hotspot.HotspotBridge;
import ovh.adan.dmr.hotspot.HotspotController;
import ovh.adan.dmr.hotspot.MmdvmModem;

import systems.elrinor.poc.AirModel;
import systems.elrinor.poc.Flags;
import systems.elrinor.poc.LiteActivity;
import systems.elrinor.poc.PttScan;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One selector value picks the target across both interfaces. invoke() handles 0 and 6, and invoke(obj)
 * handles 1 to 5, 7 and 9 to 17. A selector used through the other interface falls to that
 * interface's default.
 */
public final class ServiceCallDispatcher implements Function0, Function1 {
    /**
     * Selector 8 has no case in either method, so it reaches the defaults: Flags.mccTable through
     * invoke() and handleDevice through invoke(obj).
     */
    public final int selector;

    public ServiceCallDispatcher(int dispatcherKey) {
        this.selector = dispatcherKey;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int local = this.selector;
        // Selectors other than 0 and 6, including those meant for invoke(obj), return
        // Flags.mccTable here.
        switch (local) {
            case 0:
                return DmrAudio.unit();
            case 6:
                return LedCustom.probeAvailable();
            default:
                return Flags.mccTable();
        }
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object logDataT) {
        int local = this.selector;
        // A non-null argument of the wrong type throws ClassCastException at the cast, before the
        // target runs. For example, selector 11 given a String fails on the File cast.
        switch (local) {
            case 1:
                return DmrService.postStartMessage((String) logDataT);
            case 2:
                return DmrService.postScanMessage((String) logDataT);
            case 3:
                return DmrService.postBtMessage((String) logDataT);
            case 4:
                return DmrService.postOtgMessage((String) logDataT);
            case 5:
                return DmrService.postReconnectMessage((String) logDataT);
            case 7:
                return AirModel.keepAll((Integer) logDataT);
            case 9:
                return LiteActivity.scanHitLabel((PttScan.Hit) logDataT);
            case 10:
                return LiteActivity.heardLabel((AppState.Heard) logDataT);
            case 11:
                return PttScan.isRegularFile((File) logDataT);
            case 12:
                return PttScan.isScanTarget((File) logDataT);
            case 13:
                return PttScan.isNeutral((PttScan.Hit) logDataT);
            case 14:
                return PttScan.actionKey((PttScan.Hit) logDataT);
            case 15:
                return HotspotBridge.handleLine((String) logDataT);
            case 16:
                return HotspotController.handleMessage((String) logDataT);
            case 17:
                return MmdvmModem.handleLine((String) logDataT);
            // Selectors 0 and 6 that arrive here also land in handleDevice, so their argument must
            // be a UsbDevice.
            default:
                return MmdvmModem.Companion.handleDevice((UsbDevice) logDataT);
        }
    }
}
