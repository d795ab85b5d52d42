/*
 * Wraps a DmrService so a kind-selected service call can be passed wherever a Kotlin Function0 or
 * Function1 is expected. This covers both argument-free calls and the calls that take a packet or
 * a message.
 */
package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * kind picks one service call. invoke() handles 1 to 6 and falls back to pttDownFromStart. invoke(obj)
 * handles 0, 7 and 8 and falls back to onDmrdInfo.
 */
public final class DmrServiceSource implements Function1, Function0 {
    /**
     * Kind 0 called through invoke() runs pttDownFromStart. Kinds 1 to 6 called through
     * invoke(obj) reach onDmrdInfo, which casts the argument to HbpClient.DmrdInfo.
     */
    public final int kind;
    public final DmrService service;

    public DmrServiceSource(DmrService dmrService, int i) {
        this.kind = i;
        this.service = dmrService;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                return DmrService.stopTxAndForeground(this.service);
            case 2:
                return DmrService.pttUpFromStart(this.service);
            case 3:
                return DmrService.getTg(this.service);
            case 4:
                return DmrService.pttDownFromBt(this.service);
            case 5:
                return DmrService.pttUpFromBt(this.service);
            case 6:
                return DmrService.createNetCb(this.service);
            default:
                return DmrService.pttDownFromStart(this.service);
        }
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return DmrService.sendDmrdForStart(this.service, (byte[]) obj);
            case 7:
                return DmrService.sendDmrdForOtg(this.service, (byte[]) obj);
            case 8:
                return DmrService.postAndNotify(this.service, (String) obj);
            default:
                return DmrService.onDmrdInfo(this.service, (HbpClient.DmrdInfo) obj);
        }
    }
}
