/*
 * Shortens a numeric amount string into a scaled unit label. INR amounts use crore, lakh and
 * thousand steps, and every other currency name uses trillion, billion and million. The amount is
 * divided by the largest threshold it reaches, rounded half-up to two decimals, and a trailing
 * ".00" is dropped. Amounts below the smallest threshold come back unchanged, and so does the
 * input when the amount or the currency is empty.
 */
package app.tender247.util;

import android.text.TextUtils;

import java.math.BigDecimal;

public class CurrencyFormatter {

    /**
     * Created lazily on the first getInstance call; the formatter holds no other state.
     */
    private static CurrencyFormatter instance;

    private CurrencyFormatter() {
    }

    public static CurrencyFormatter getInstance() {

        if (instance == null)
            instance = new CurrencyFormatter();

        return instance;
    }

    private boolean isAtLeast(BigDecimal value, BigDecimal threshold) {
        return value.compareTo(threshold) >= 0;
    }

    private String stripDecimalZeros(String value) {
        // At two-decimal scale ".00" can only be the fractional part, so "3.00" becomes "3" while
        // "2.50" keeps its zero.
        return !TextUtils.isEmpty(value) && value.contains(".00") ? value.replace(".00", "") : value;
    }

    public String formatCurrency(String amount, String currencyName) {

        if (!TextUtils.isEmpty(amount) && !TextUtils.isEmpty(currencyName)) {
            // Throws NumberFormatException for non-numeric text; ShareHelper catches this around
            // its call.
            BigDecimal value = new BigDecimal(amount);

            // The comparison is case-sensitive, so "inr" takes the international branch.
            if (currencyName.equals("INR")) {

                BigDecimal tenMillion = new BigDecimal("10000000");
                BigDecimal oneLakh = new BigDecimal("100000");
                BigDecimal oneThousand = new BigDecimal("1000");

                if (isAtLeast(value, tenMillion)) {
                    // Dividing by a power of ten always terminates, so the unscaled divide cannot
                    // throw. Example: "25000000" gives 2.5, scaled to 2.50, so the result is "2.50
                    // CR.".
                    BigDecimal scaled = value.divide(tenMillion).setScale(2, BigDecimal.ROUND_HALF_UP);
                    return stripDecimalZeros(String.valueOf(scaled)) + " CR.";
                } else if (isAtLeast(value, oneLakh)) {
                    BigDecimal scaled = value.divide(oneLakh).setScale(2, BigDecimal.ROUND_HALF_UP);
                    return stripDecimalZeros(String.valueOf(scaled)) + " Lacs";
                } else if (isAtLeast(value, oneThousand)) {
                    BigDecimal scaled = value.divide(oneThousand).setScale(2, BigDecimal.ROUND_HALF_UP);
                    return stripDecimalZeros(String.valueOf(scaled)) + " Thousand";
                }
            } else {

                BigDecimal trillion = new BigDecimal("1000000000000");
                BigDecimal billion = new BigDecimal("1000000000");
                BigDecimal million = new BigDecimal("1000000");

                if (isAtLeast(value, trillion)) {
                    BigDecimal scaled = value.divide(trillion).setScale(2, BigDecimal.ROUND_HALF_UP);
                    return stripDecimalZeros(String.valueOf(scaled)) + " Trillion";
                } else if (isAtLeast(value, billion)) {
                    BigDecimal scaled = value.divide(billion).setScale(2, BigDecimal.ROUND_HALF_UP);
                    return stripDecimalZeros(String.valueOf(scaled)) + " Billion";
                } else if (isAtLeast(value, million)) {
                    // Example: "3000000" in USD gives 3.00, which is stripped to "3 Million".
                    BigDecimal scaled = value.divide(million).setScale(2, BigDecimal.ROUND_HALF_UP);
                    return stripDecimalZeros(String.valueOf(scaled)) + " Million";
                }
            }
        }

        // Negative amounts also end here, since they fall below every threshold.
        return amount;
    }
}
