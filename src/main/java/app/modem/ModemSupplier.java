package app.modem;

import callbacks.Action;
import ovh.adan.dmr.hotspot.MmdvmModem;

public final class ModemSupplier implements Action {
    /**
     * Fixed at construction.
     */
    public final int mode;
    public final MmdvmModem modem;

    public ModemSupplier(MmdvmModem modem, int mode) {
        this.mode = mode;
        this.modem = modem;
    }

    @Override // callbacks.Action
    public final Object invoke() {
        // Only mode 0 differs; every other value, negatives included, uses the default branch.
        switch (mode) {
            case 0:
                return MmdvmModem.modeZeroValue(modem);
            default:
                return MmdvmModem.defaultValue(modem);
        }
    }
}
