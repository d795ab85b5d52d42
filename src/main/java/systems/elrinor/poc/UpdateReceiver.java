package systems.elrinor.poc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/// Recibe el estado de la instalación de una actualización.
/// Si el sistema pide confirmación al usuario, abre el diálogo que trae el
/// intent; cualquier otro estado que no sea éxito solo se registra.
public final class UpdateReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context ctx, Intent intent) {
      // The extras are the PackageInstaller status keys. A missing status reads as 1
      // (STATUS_FAILURE) and is logged.
      int code = intent.getIntExtra("android.content.pm.extra.STATUS", 1);
      switch (code) {
         // STATUS_PENDING_USER_ACTION: the system supplies an intent for the confirmation screen.
         case -1:
            Intent confirm = (Intent)intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirm != null) {
               // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is needed to start an activity from a
               // receiver context.
               ctx.startActivity(confirm.addFlags(268435456));
            }
            break;
         // STATUS_SUCCESS needs no handling.
         case 0:
            break;
         default:
            Log.w("DEMOPOC", "actualizar: " + intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE"));
      }

   }
}
