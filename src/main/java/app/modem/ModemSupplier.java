/*
 * Wraps a modem as a Kotlin no-argument function that, when invoked, returns one of two MmdvmModem
 * values picked by the fixed mode.
 */
package app.modem;

import ovh.adan.dmr.hotspot.MmdvmModem;

import kotlin.jvm.functions.Function0;

public final class ModemSupplier implements Function0 {
    public final int mode;
    public final MmdvmModem modem;

    public ModemSupplier(MmdvmModem modem, int mode) {
        this.mode = mode;
        this.modem = modem;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Only mode 0 selects modeZeroValue; every other int, negatives included, falls to
        // defaultValue.
        switch (mode) {
            case 0:
                return MmdvmModem.modeZeroValue(modem);
            default:
                return MmdvmModem.defaultValue(modem);
        }
    }
}
