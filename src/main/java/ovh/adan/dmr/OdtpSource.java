/*
 * A Function0 over an OdtpClient whose kind picks the call made on invoke: resubscribe from a
 * scan, resubscribe from a talkgroup, or stop the worker.
 */
package ovh.adan.dmr;

import kotlin.jvm.functions.Function0;

public final class OdtpSource implements Function0 {
    public final int kind;
    public final OdtpClient client;

    public OdtpSource(OdtpClient odtpClient, int i) {
        this.kind = i;
        this.client = odtpClient;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Any kind other than 0 or 1 stops the worker.
        switch (this.kind) {
            case 0:
                return OdtpClient.resubscribeFromScan(this.client);
            case 1:
                return OdtpClient.resubscribeFromTalkgroup(this.client);
            default:
                return OdtpClient.stopWorker(this.client);
        }
    }
}
