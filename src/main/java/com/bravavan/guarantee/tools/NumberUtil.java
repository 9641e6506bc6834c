/*
 * Takes the first number in amount text and scales it by the unit word that follows it.
 */
package com.bravavan.guarantee.tools;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 金额文字处理
 */
public class NumberUtil {

    /**
     * 识别出的金额文字（如 "500万元"、"1,000.5万"、"2亿元人民币"、"300000元"）换成以元计的数字文字；
     * 没有数字时为 "0"。
     */
    public static String formatAmount(String text) {
        if (Utils.isEmpty(text)) {
            return "0";
        }
        // Both ASCII and full-width commas are removed before matching.
        String plain = text.replace(",", "").replace("，", "");
        Matcher matcher = Pattern.compile("\\d+(\\.\\d+)?").matcher(plain);
        if (!matcher.find()) {
            return "0";
        }
        BigDecimal amount = new BigDecimal(matcher.group());
        // Only text after the first number decides the unit, and 亿 is checked before 万. "1,000.5万"
        // gives 1000.5 × 10000 = 10005000, and "300000元" stays 300000.
        String unit = plain.substring(matcher.end());
        if (unit.contains("亿")) {
            amount = amount.multiply(new BigDecimal(100000000));
        } else if (unit.contains("万")) {
            amount = amount.multiply(new BigDecimal(10000));
        }
        return amount.stripTrailingZeros().toPlainString();
    }
}
