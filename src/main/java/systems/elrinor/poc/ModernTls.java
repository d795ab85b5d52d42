package systems.elrinor.poc;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.security.Provider;

import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * TLS moderno (Conscrypt) para SDK &lt; 20: instala en AirWatch una SSLSocketFactory
 * basada en Conscrypt, si aún no tiene ninguna.
 */
public final class ModernTls {
    public static final ModernTls INSTANCE = new ModernTls();

    private ModernTls() {}

    public final void install(Context ctx) {
        // From SDK 20 on, nothing is installed.
        if (Build.VERSION.SDK_INT >= 20) return; // solo SDK < 20
        // An existing factory is kept and never replaced.
        if (AirWatch.INSTANCE.getSocketFactory() != null) return;
        try {
            Provider provider = Conscrypt.newProvider();
            SSLContext sslContext = SSLContext.getInstance("TLS", provider);
            // Reutiliza los TrustManager de Tls.
            sslContext.init(null, Tls.INSTANCE.trustManagers(ctx), null);
            AirWatch.INSTANCE.setSocketFactory(sslContext.getSocketFactory());
        } catch (Throwable th) {
            Log.w("ADNPOC", "TLS moderno no disponible: " + th);
        }
    }

}
