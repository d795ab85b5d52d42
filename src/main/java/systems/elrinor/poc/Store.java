/*
 * Keeps the user's radio settings in the SharedPreferences file "dmr". Getters read each key with
 * a default, and some clamp the value to a range. Setters write with apply(), and several also
 * push the new value to AppState so it takes effect at once. applyAudio and applyTot copy the
 * stored audio and timeout values into AppState in one go. Talkgroup lists are stored as
 * comma-separated text and parsed by csv. saveAccount writes a whole account in one editor and
 * builds the login id from the DMR id and the ESSID; setEssid and migrateLogin keep that id in
 * step with both.
 */
package systems.elrinor.poc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;

import ovh.adan.dmr.AppState;

/**
 * Preferencias del usuario. Varios setters aplican el cambio también al
 * [AppState] para que surta efecto de inmediato (voz, micrófono, PTT…).
 */
public final class Store {
   /**
    * Fallback password, returned when none is stored and saved by saveAccount when the given
    * password is blank after trimming.
    */
   public static final String DEFAULT_PASS = "passw0rd";
   public static final int MAX_SCAN = 16;
   public static final Companion Companion = new Companion();
   /**
    * Every read and write in this class goes through this object; getP hands it out as it is.
    */
   private final SharedPreferences prefs;

   public Store(Context ctx) {
      // Mode 0 is Context.MODE_PRIVATE.
      SharedPreferences sharedPreferences = ctx.getSharedPreferences("dmr", 0);
      this.prefs = sharedPreferences;
   }

   // Lista de enteros guardada como texto separado por comas; lo que no es número se descarta.
   private final List<Integer> csv(String key) {
      String raw = prefs.getString(key, "");
      // The null guard keeps split from failing.
      String value = raw != null ? raw : "";
      ArrayList<Integer> list = new ArrayList<>();
      // An empty value splits into one empty part, which fails to parse, so an unset key gives an
      // empty list. For example, "91, 214,x" becomes [91, 214], and order and duplicates are kept.
      for (String part : value.split(",")) {
         try {
            // A number too large for int also throws NumberFormatException and is dropped.
            list.add(Integer.parseInt(trimmed(part)));
         } catch (NumberFormatException ignored) {
            // entrada no numérica
         }
      }
      return list;
   }

   // Recorta los extremos como trim() de Kotlin, que también quita los espacios Unicode.
   private static String trimmed(String s) {
      int start = 0;
      int end = s.length();
      // Skips leading blanks, then the next loop skips trailing blanks; for an all-blank string
      // both stop at the same index and the result is "".
      while (start < end && isSpace(s.charAt(start))) {
         start++;
      }
      while (end > start && isSpace(s.charAt(end - 1))) {
         end--;
      }
      return s.substring(start, end);
   }

   private static boolean isSpace(char c) {
      // isSpaceChar adds separators such as U+00A0 (no-break space), which isWhitespace leaves
      // out.
      return Character.isWhitespace(c) || Character.isSpaceChar(c);
   }

   private static int clamp(int value, int min, int max) {
      // Expects min <= max; a value below min gives min, and one above max gives max.
      return Math.max(min, Math.min(max, value));
   }

   // Volumen 0..100 a ganancia con curva cuadrática.
   private final float curve(int volume) {
      // For example, 50 becomes 0.5, which squares to 0.25; 150 is clamped to 100 and gives 1.0.
      float f = clamp(volume, 0, 100) / 100.0F;
      return f * f;
   }

   // Un ID DMR de 7 cifras se completa con el ESSID de dos cifras.
   private final int login(int dmrId, int essid) {
      // Only ids of exactly 7 digits are extended. For example, 2141234 with ESSID 98 gives
      // 214123498, while a 9-digit id is returned as it is.
      return 1000000 <= dmrId && dmrId < 10000000 ? dmrId * 100 + essid : dmrId;
   }

   public final void applyAudio() {
      AppState state = AppState.INSTANCE;
      // The percent becomes a factor, so 100 gives 1.0; unlike the volumes, there is no clamp or
      // curve here.
      state.setMicGain(getMicGain() / 100.0F);
      state.setMicAuto(getMicAuto());
      state.setMicAutoGain(getMicAutoGain());
      // guarda la ganancia que calcula el control automático
      state.setOnMicAutoGain(gain -> {
         prefs.edit().putFloat("adn_micauto_gain", gain).apply();
         return Unit.INSTANCE;
      });
      state.setPttBeeps(getPttBeeps());
      state.setPttLatch(getPttLatch());
      // The stored 0..100 volumes are sent as curved gains, the same way setRxVolume and
      // setVoiceVolume send them.
      state.setRxVolume(curve(getRxVolume()));
      state.setVoiceVolume(curve(getVoiceVolume()));
      state.setLed(getLed());
   }

   public final void applyTot() {
      AppState state = AppState.INSTANCE;
      // getTotSec is already clamped to 30..180, so at most 180 seconds becomes 180000 ms; the
      // long multiply keeps the result from overflowing.
      state.setTotMs(getTotSec() * 1000L);
      state.setTotWarnSec(getTotWarn());
   }

   public final boolean getAccAsked() {
      return prefs.getBoolean("adn_acc_asked", false);
   }

   public final int getAirCountry() {
      int mcc = prefs.getInt("adn_air_mcc", -1);
      // A negative value (the -1 default) means no country was chosen, and the country is then
      // derived from the DMR id through AirWatch.
      return mcc < 0 ? AirWatch.INSTANCE.mccOfId(getDmrId()) : mcc;
   }

   public final String getAprsComment() {
      String string = prefs.getString("adn_aprs_comment", "Demo Radio DMR");
      // A stored null gives "", not the default comment.
      return string == null ? "" : string;
   }

   public final int getAprsMinutes() {
      return prefs.getInt("adn_aprs_min", 10);
   }

   public final boolean getAprsOn() {
      return prefs.getBoolean("adn_aprs", false);
   }

   public final int getAprsSsid() {
      return prefs.getInt("adn_aprs_ssid", 7);
   }

   public final String getAprsSymbol() {
      String string = prefs.getString("adn_aprs_sym", "/[");
      if (string == null) {
         return "/[";
      }
      return string;
   }

   public final boolean getAutostart() {
      return prefs.getBoolean("adn_autostart", false);
   }

   public final String getCallsign() {
      String string = prefs.getString("call", "");
      if (string == null) {
         return "";
      }
      return string;
   }

   public final boolean getConfigured() {
      return prefs.getBoolean("adn_setup", false);
   }

   public final int getDmrId() {
      return prefs.getInt("radio", 0);
   }

   public final int getEssid() {
      return prefs.getInt("adn_essid", 98);
   }

   public final List<Integer> getFavorites() {
      return csv("adn_favs");
   }

   public final int getFloatAlpha() {
      return clamp(prefs.getInt("adn_float_alpha", 100), 20, 100);
   }

   public final boolean getFloatPtt() {
      return prefs.getBoolean("adn_float_ptt", false);
   }

   public final boolean getHuntPrevScan() {
      return prefs.getBoolean("adn_hunt_prev_scan", false);
   }

   public final int getHuntPrevTg() {
      return prefs.getInt("adn_hunt_prev_tg", 0);
   }

   public final int getHuntTg() {
      return prefs.getInt("adn_hunt_tg", 0);
   }

   public final boolean getLed() {
      return prefs.getBoolean("adn_led", true);
   }

   public final String getMasterId() {
      String string = prefs.getString("adn_master", "");
      if (string == null) {
         return "";
      }
      return string;
   }

   public final String getMasterName() {
      String string = prefs.getString("adn_master_name", "");
      if (string == null) {
         return "";
      }
      return string;
   }

   // Sin valor guardado, el modo automático se activa si la ganancia manual sigue en 100.
   public final boolean getMicAuto() {
      // With no saved choice, a gain left at its default of 100 turns auto on, while a gain set
      // to, say, 80 turns it off.
      return prefs.getBoolean("adn_micauto", prefs.getInt("adn_micgain", 100) == 100);
   }

   public final float getMicAutoGain() {
      return prefs.getFloat("adn_micauto_gain", 1.5F);
   }

   public final int getMicGain() {
      return prefs.getInt("adn_micgain", 100);
   }

   /**
    * Writes made through this object skip the AppState updates that the setters perform.
    */
   public final SharedPreferences getP() {
      return prefs;
   }

   public final String getPassword() {
      String string = prefs.getString("pass", DEFAULT_PASS);
      if (string == null) {
         return DEFAULT_PASS;
      }
      return string;
   }

   public final boolean getPrivAccept() {
      return prefs.getBoolean("adn_priv_accept", true);
   }

   public final String getProto() {
      String string = prefs.getString("proto", "odtp");
      if (string == null) {
         return "odtp";
      }
      return string;
   }

   public final boolean getPttBeeps() {
      return prefs.getBoolean("adn_ptt_beeps", false);
   }

   public final boolean getPttLatch() {
      return prefs.getBoolean("adn_ptt_latch", false);
   }

   public final boolean getPttOnScreen() {
      return prefs.getBoolean("adn_ptt_screen", true);
   }

   public final int getRxVolume() {
      return prefs.getInt("adn_rx_vol", 100);
   }

   /**
    * LinkedHashSet drops repeated ids and keeps the first-seen order.
    */
   public final Set<Integer> getScan() {
      return new LinkedHashSet<>(csv("scan_tgs"));
   }

   public final Set<Integer> getScanList() {
      // contains tells apart a list that was never saved, which falls back to the scan set, from a
      // list saved empty, which parses to an empty set.
      if (prefs.contains("adn_scanlist")) {
         return new LinkedHashSet<>(csv("adn_scanlist"));
      }
      return getScan();
   }

   public final boolean getScannerOn() {
      // With no saved choice, the scanner counts as on when the scan set has at least one
      // talkgroup.
      return prefs.getBoolean("adn_scanner", !getScan().isEmpty());
   }

   public final int getTg() {
      return prefs.getInt("tg", 0);
   }

   public final int getTotSec() {
      // The range is applied on read, because setTotSec stores whatever it is given.
      return clamp(prefs.getInt("adn_tot", 180), 30, 180);
   }

   public final int getTotWarn() {
      return prefs.getInt("adn_tot_warn", 10);
   }

   public final String getUiMode() {
      String string = prefs.getString("adn_ui", "auto");
      if (string == null) {
         return "auto";
      }
      return string;
   }

   public final boolean getVoice() {
      return prefs.getBoolean("adn_voice", true);
   }

   public final int getVoiceVolume() {
      return prefs.getInt("adn_voice_vol", 100);
   }

   public final boolean getVolumeChangesTg() {
      return prefs.getBoolean("adn_voltg", true);
   }

   public final boolean getWantOn() {
      return prefs.getBoolean("adn_on", false);
   }

   public final void logout() {
      // Only clears the setup flag; the account keys remain stored.
      prefs.edit().putBoolean("adn_setup", false).apply();
   }

   // Si el login guardado es un ID de 7 cifras sin ESSID, lo rehace con el ESSID actual.
   public final void migrateLogin() {
      // Runs only for configured accounts.
      if (getConfigured()) {
         int id = prefs.getInt("id", 0);
         // A 7-digit stored id means it was saved without the ESSID, so setEssid rebuilds it from
         // the DMR id under "radio".
         if (1000000 <= id && id < 10000000) {
            setEssid(getEssid());
         }
      }
   }

   public final void saveAccount(Master master, String call, int dmrId, String pass) {
      // All account keys go into one editor and are written together by the apply() at the end.
      SharedPreferences.Editor editor = prefs.edit().putString("adn_master", master.getId())
            .putString("adn_master_name", master.getName()).putString("host", master.getHost())
            .putInt("port", master.getHbpPort());
      // Locale.ROOT keeps the upper-casing of the callsign independent of the device language.
      String upper = call.toUpperCase(Locale.ROOT);
      SharedPreferences.Editor account = editor.putString("call", trimmed(upper)).putInt("radio", dmrId)
            .putString("pass", trimmed(pass).isEmpty() ? DEFAULT_PASS : pass).putInt("slot", 2);
      // The protocol depends on whether the master has an ODTP port; without one it is "hbp" and
      // no ODTP port is written.
      if (master.getOdtpPort() != null) {
         account.putString("proto", "odtp").putInt("odtp_port", master.getOdtpPort());
      } else {
         account.putString("proto", "hbp");
      }
      // Uses the ESSID already stored, 98 if none.
      account.putInt("id", login(dmrId, getEssid()));
      ArrayList<Integer> list = new ArrayList<>();
      for (Talkgroup talkgroup : master.getTalkgroups()) {
         list.add(talkgroup.getTg());
      }
      // getFavorites reads the stored prefs, not this pending editor, so favorites are seeded from
      // the master's talkgroups only when none were saved before.
      if (getFavorites().isEmpty() && !list.isEmpty()) {
         account.putString("adn_favs", TextUtils.join(",", list));
      }
      // A tg of 0 means none is chosen; it becomes the master's first talkgroup, or 9990 when the
      // master has none.
      if (getTg() == 0) {
         Integer first = list.isEmpty() ? null : list.get(0);
         account.putInt("tg", first != null ? first : 9990);
      }
      account.putBoolean("adn_setup", true).apply();
   }

   public final void saveHuntPrev() {
      // Stores the current talkgroup and scanner state under the hunt keys, where getHuntPrevTg
      // and getHuntPrevScan read them.
      prefs.edit().putInt("adn_hunt_prev_tg", getTg()).putBoolean("adn_hunt_prev_scan", getScannerOn()).apply();
   }

   public final void setAccAsked(boolean z) {
      prefs.edit().putBoolean("adn_acc_asked", z).apply();
   }

   public final void setAirCountry(int mcc) {
      prefs.edit().putInt("adn_air_mcc", mcc).apply();
   }

   public final void setAprsComment(String v) {
      // Comments longer than 40 chars are cut to their first 40.
      prefs.edit().putString("adn_aprs_comment", v.length() > 40 ? v.substring(0, 40) : v).apply();
   }

   // 0 desactiva el envío; cualquier otro valor es como mínimo 2 minutos.
   public final void setAprsMinutes(int minutes) {
      SharedPreferences.Editor editor = prefs.edit();
      // For example, -5 becomes 0, 1 becomes 2, and 10 stays 10.
      if (minutes <= 0) {
         minutes = 0;
      } else if (minutes < 2) {
         minutes = 2;
      }
      editor.putInt("adn_aprs_min", minutes).apply();
   }

   public final void setAprsOn(boolean z) {
      prefs.edit().putBoolean("adn_aprs", z).apply();
   }

   public final void setAprsSsid(int ssid) {
      // Values outside 0..15 are clamped, so 20 is stored as 15.
      prefs.edit().putInt("adn_aprs_ssid", clamp(ssid, 0, 15)).apply();
   }

   public final void setAprsSymbol(String v) {
      prefs.edit().putString("adn_aprs_sym", v).apply();
   }

   public final void setAutostart(boolean z) {
      prefs.edit().putBoolean("adn_autostart", z).apply();
   }

   public final void setEssid(int essid) {
      // Rebuilds the login id at the same time, so "id" always matches the new ESSID.
      prefs.edit().putInt("adn_essid", essid).putInt("id", login(getDmrId(), essid)).apply();
   }

   public final void setFavorites(List<Integer> l) {
      // Repeated entries are dropped with the first order kept, so [91, 214, 91] is stored as
      // "91,214".
      prefs.edit().putString("adn_favs", TextUtils.join(",", new LinkedHashSet<>(l))).apply();
   }

   public final void setFloatAlpha(int alpha) {
      // Uses the same 20..100 range that getFloatAlpha applies on read.
      prefs.edit().putInt("adn_float_alpha", clamp(alpha, 20, 100)).apply();
   }

   public final void setFloatPtt(boolean z) {
      prefs.edit().putBoolean("adn_float_ptt", z).apply();
   }

   public final void setHunt(int tg) {
      prefs.edit().putInt("adn_hunt_tg", tg).apply();
   }

   public final void setLed(boolean z) {
      prefs.edit().putBoolean("adn_led", z).apply();
      AppState.INSTANCE.setLed(z);
   }

   public final void setMicAuto(boolean z) {
      prefs.edit().putBoolean("adn_micauto", z).apply();
      AppState.INSTANCE.setMicAuto(z);
   }

   public final void setMicGain(int gain) {
      prefs.edit().putInt("adn_micgain", gain).apply();
      // The raw percent is stored, and AppState gets the factor, so 80 gives 0.8.
      AppState.INSTANCE.setMicGain(gain / 100.0F);
   }

   public final void setPrivAccept(boolean z) {
      prefs.edit().putBoolean("adn_priv_accept", z).apply();
      AppState.INSTANCE.setPrivAutoAccept(z);
   }

   public final void setPttBeeps(boolean z) {
      prefs.edit().putBoolean("adn_ptt_beeps", z).apply();
      AppState.INSTANCE.setPttBeeps(z);
   }

   public final void setPttLatch(boolean z) {
      prefs.edit().putBoolean("adn_ptt_latch", z).apply();
      AppState.INSTANCE.setPttLatch(z);
   }

   public final void setPttOnScreen(boolean z) {
      prefs.edit().putBoolean("adn_ptt_screen", z).apply();
   }

   public final void setRxVolume(int volume) {
      prefs.edit().putInt("adn_rx_vol", volume).apply();
      // The raw 0..100 value is stored, and AppState gets the curved gain, so 50 gives 0.25.
      AppState.INSTANCE.setRxVolume(curve(volume));
   }

   public final void setScan(Set<Integer> set) {
      List<Integer> sorted = new ArrayList<>(set);
      // Sorting stores the ids in ascending order, so getScan returns them ascending.
      Collections.sort(sorted);
      prefs.edit().putString("scan_tgs", TextUtils.join(",", sorted)).apply();
   }

   public final void setScanList(Set<Integer> set) {
      List<Integer> sorted = new ArrayList<>(set);
      Collections.sort(sorted);
      prefs.edit().putString("adn_scanlist", TextUtils.join(",", sorted)).apply();
   }

   public final void setScannerOn(boolean z) {
      prefs.edit().putBoolean("adn_scanner", z).apply();
   }

   public final void setTg(int tg) {
      prefs.edit().putInt("tg", tg).apply();
   }

   public final void setTotSec(int seconds) {
      prefs.edit().putInt("adn_tot", seconds).apply();
      // The given value is stored and pushed as it is; the 30..180 range is applied only by
      // getTotSec, which applyTot uses.
      AppState.INSTANCE.setTotMs(seconds * 1000L);
   }

   public final void setTotWarn(int seconds) {
      prefs.edit().putInt("adn_tot_warn", seconds).apply();
      AppState.INSTANCE.setTotWarnSec(seconds);
   }

   public final void setUiMode(String v) {
      prefs.edit().putString("adn_ui", v).apply();
   }

   public final void setVoice(boolean z) {
      prefs.edit().putBoolean("adn_voice", z).apply();
   }

   public final void setVoiceVolume(int volume) {
      prefs.edit().putInt("adn_voice_vol", volume).apply();
      // Same as setRxVolume: the raw value is stored and the curved gain is pushed.
      AppState.INSTANCE.setVoiceVolume(curve(volume));
   }

   public final void setVolumeChangesTg(boolean z) {
      prefs.edit().putBoolean("adn_voltg", z).apply();
   }

   public final void setWantOn(boolean z) {
      prefs.edit().putBoolean("adn_on", z).apply();
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
