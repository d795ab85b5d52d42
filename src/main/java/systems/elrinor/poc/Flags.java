package systems.elrinor.poc;

import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

import ovh.adan.dmr.ServiceCallDispatcher;

public final class Flags {
    public static final Flags INSTANCE = new Flags();

    private Flags() {}

    /** Tabla MCC (3 dígitos) → ISO alfa-2, pegados en bloques de 5 caracteres. */
    private static final String TABLE =
        "102CA110US111US112US113US114US115US202GR204NL206BE208FR212MC213AD214ES215ES216HU" +
        "218BA219HR220RS221XK222IT223IT226RO228CH230CZ231SK232AT234GB235GB236GB237GB238DK240SE" +
        "242NO244FI246LT247LV248EE250RU255UA257BY259MD260PL262DE263DE264DE265DE266GI268PT270LU" +
        "272IE274IS276AL278MT280CY282GE283AM284BG286TR288FO290GL292SM293SI294MK295LI297ME302CA" +
        "308PM310US311US312US313US314US315US316US317US318US319US320US321US322US323US324US325US" +
        "326US328US329US330PR334MX338JM340MQ342BB344AG346KY348VG350BM352GD354MS356KN358LC360VC" +
        "362CW363AW364BS365AI366DM368CU370DO372HT374TT376VI400AZ401KZ402BT404IN405IN410PK412AF" +
        "413LK414MM415LB416JO417SY418IQ419KW420SA421YE422OM424AE425IL426BH427QA428MN429NP430AE" +
        "431AE432IR434UZ436TJ437KG438TM440JP441JP450KR452VN454HK455CN456KH457LA460CN461CN466TW" +
        "467KP470BD472MV502MY505AU510ID514TL515PH520TH525SG528BN530NZ535GU536NR537PG539TO540SB" +
        "541VU542FJ543WF544AS545KI546NC547PF548CK549WS550FM551MH552PW553TV554TK555NU602EG603DZ" +
        "604MA605TN606LY607GM608SN609MR610ML611GN612CI613BF614NE615TG616BJ617MU618LR619SL620GH" +
        "621NG622TD623CF624CM625CV626ST627GQ628GA629CG630CD631AO632GW633SC634SD635RW636ET637SO" +
        "638DJ639KE640TZ641UG642BI643MZ645ZM646MG647RE648ZW649NA650MW651LS652BW653SZ654KM655ZA" +
        "657ER658SH659SS702BZ704GT706SV708HN710NI712CR714PA716PE722AR724BR730CL732CO734VE736BO" +
        "738GY740EC742GF744PY746SR748UY750FK";

    /**
     * Built on first lookup. Kotlin's default lazy is synchronized, so concurrent first calls
     * build the map once.
     */
    private static final Lazy<Map<Integer, String>> map = LazyKt.lazy(new ServiceCallDispatcher(8));

    public static Map<Integer, String> mccTable() {
        Map<Integer, String> m = new LinkedHashMap<>();
        // Reads 261 five-character blocks. The bound must match the table length divided by 5: a
        // larger one makes substring throw, a smaller one drops the last entries.
        for (int i = 0; i < 261; i++) {
            int start = i * 5;
            String mcc = TABLE.substring(start, start + 3);
            // Keys are ints. A repeated MCC would keep the last code read.
            m.put(Integer.parseInt(mcc), TABLE.substring(start + 3, start + 5));
        }
        return m;
    }

    private Map<Integer, String> getMap() {
        return map.getValue();
    }

    /** ISO alfa-2 a partir del MCC (3 primeros dígitos) de un ID de 7 o 9 dígitos. "" si no se conoce. */
    public final String iso(int id) {
        String s = String.valueOf(id);
        // A negative ID of 7 characters passes this check, but its prefix such as "-21" matches no
        // key and gives "".
        if (s.length() != 7 && s.length() != 9) {
            return "";
        }
        // For example 2141234 or 214123456 gives prefix 214, found as "ES".
        String r = getMap().get(Integer.parseInt(s.substring(0, 3)));
        return r == null ? "" : r;
    }

    /** ISO alfa-2 de un MCC. "" si no se conoce. */
    public final String isoOfMcc(int mcc) {
        String r = getMap().get(mcc);
        return r == null ? "" : r;
    }

    /** Texto precedido de la bandera del ID, o el texto solo si no hay país. */
    public final String label(int id, String text) {
        String flag = of(id);
        if (flag.length() == 0) {
            return text;
        }
        return flag + " " + text;
    }

    /** Emoji de bandera del ID: par de indicadores regionales Unicode. En API &lt; 23 devuelve
     *  el código ISO. */
    public final String of(int id) {
        String s = iso(id);
        if (s.length() == 0) {
            return "";
        }
        // Below API 23 the plain two-letter code is returned in place of the emoji.
        if (Build.VERSION.SDK_INT < 23) {
            return s;
        }
        // 'A' + 127397 = U+1F1E6 (indicador regional A)
        String first = new String(Character.toChars(s.charAt(0) + 127397));
        return first.concat(new String(Character.toChars(s.charAt(1) + 127397)));
    }

}
