/*
 * Parses a decimal string into an Integer and returns null, not an exception, for an empty string,
 * a lone sign, any non-digit or a value outside the int range. Digits are built up as a negative
 * number so that Integer.MIN_VALUE still fits, since it has no positive counterpart, and the sign
 * is applied at the end.
 */
package strings;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

public abstract class StringNumbers {
    public static Integer toIntOrNull(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        CharsKt.checkRadix(10);
        int length = text.length();
        if (length == 0) {
            return null;
        }
        char firstChar = text.charAt(0);
        int i = 1;
        int limitBeforeMul = -59652323;
        int limit = -2147483647;
        boolean isNegative = false;
        if (firstChar < '0') {
            if (length == 1) {
                return null;
            }
            if (firstChar == '+') {
                i = 1;
            } else {
                if (firstChar != '-') {
                    return null;
                }
                i = 1;
                isNegative = true;
                limit = Integer.MIN_VALUE;
            }
        } else {
            i = 0;
        }
        int result = 0;
        int index = i;
        while (index < length) {
            int digit = Character.digit((int) text.charAt(index), 10);
            if (digit < 0) {
                return null;
            }
            // Worked case "2147483648": after nine digits, result is -214748364, which is past the
            // starting guard. The guard becomes limit/10 = -214748364, then -2147483640 < limit+8
            // rejects the last digit.
            if (result < limitBeforeMul) {
                if (limitBeforeMul != -59652323) {
                    return null;
                }
                limitBeforeMul = limit / 10;
                if (result < limitBeforeMul) {
                    return null;
                }
            }
            result *= 10;
            if (result < limit + digit) {
                return null;
            }
            result -= digit;
            index++;
        }
        return isNegative ? Integer.valueOf(result) : Integer.valueOf(-result);
    }
}
