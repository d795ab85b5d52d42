package systems.elrinor.poc;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Supplier and function that forward to LiteActivity callbacks, chosen by kind.
public final class LiteActivityAccessor implements Function0, Function1 {
    /**
     * Indexes are split between the two methods. invoke() handles 0, 2-6, 8-12, 15, 21-26 and 28, and
     * invoke(obj) handles 1, 7, 13, 14 and 16-20. An index used with the wrong method does not fail. It
     * quietly falls to that method's default: isDarkTheme in invoke(), setAprsEnabled in invoke(obj).
     */
    public final int kind;
    public final LiteActivity activity;

    public LiteActivityAccessor(LiteActivity liteActivity, int kind) {
        this.kind = kind;
        this.activity = liteActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return LiteActivity.readVoiceVolume(this.activity);
            case 2:
                return LiteActivity.readMicGain(this.activity);
            case 3:
                return LiteActivity.isAprsEnabled(this.activity);
            case 4:
                return LiteActivity.openAudioSettings(this.activity);
            case 5:
                return LiteActivity.headerStatusText(this.activity);
            case 6:
                return LiteActivity.openPttSettings(this.activity);
            case 8:
                return LiteActivity.loadTalkgroups(this.activity);
            case 9:
                return LiteActivity.pttAreaLabel(this.activity);
            case 10:
                return LiteActivity.loadAirList(this.activity);
            case 11:
                return LiteActivity.headerTitleText(this.activity);
            case 12:
                return LiteActivity.refreshAirList(this.activity);
            case 15:
                return LiteActivity.loadRadioInfo(this.activity);
            case 21:
                return LiteActivity.isAutoConnect(this.activity);
            case 22:
                return LiteActivity.openAboutDialog(this.activity);
            case 23:
                return LiteActivity.isKeepScreenOn(this.activity);
            case 24:
                return LiteActivity.isShowFlags(this.activity);
            case 25:
                return LiteActivity.startPttKeyScan(this.activity);
            case 26:
                return LiteActivity.clearTalkgroups(this.activity);
            case 28:
                return LiteActivity.openLogsView(this.activity);
            default:
                return LiteActivity.isDarkTheme(this.activity);
        }
    }

    /**
     * invoke(obj) casts obj to Integer for 1, 13 and 14 and to Boolean for every other value, so a wrong
     * argument type throws ClassCastException. Integers are passed boxed, so null is not unboxed
     * here.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 1:
                return LiteActivity.applyMicGain(this.activity, (Integer) obj);
            case 7:
                return LiteActivity.setAirFilter(this.activity, (Boolean) obj);
            case 13:
                return LiteActivity.onHuntCatch(this.activity, (Integer) obj);
            case 14:
                return LiteActivity.isAirSelected(this.activity, (Integer) obj);
            case 16:
                return LiteActivity.setHuntAlerts(this.activity, (Boolean) obj);
            case 17:
                return LiteActivity.setAutoUpdate(this.activity, (Boolean) obj);
            case 18:
                return LiteActivity.setKeepScreenOn(this.activity, (Boolean) obj);
            case 19:
                return LiteActivity.setDarkTheme(this.activity, (Boolean) obj);
            case 20:
                return LiteActivity.setShowFlags(this.activity, (Boolean) obj);
            default:
                return LiteActivity.setAprsEnabled(this.activity, (Boolean) obj);
        }
    }
}
