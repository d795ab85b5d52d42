package systems.elrinor.poc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

/// Recibe el estado de la instalación de una actualización.
/// Si el sistema pide confirmación al usuario, abre el diálogo que trae el
/// intent; cualquier otro estado que no sea éxito solo se registra.
public final class UpdateReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context ctx, Intent intent) {
      // A missing status reads as STATUS_FAILURE and is logged.
      int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
      switch (code) {
         // The system supplies an intent for the confirmation screen.
         case PackageInstaller.STATUS_PENDING_USER_ACTION:
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
               // A new task is needed to start an activity from a receiver context.
               ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            break;
         // Success needs no handling.
         case PackageInstaller.STATUS_SUCCESS:
            break;
         default:
            Log.w("DEMOPOC", "actualizar: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
      }

   }
}
