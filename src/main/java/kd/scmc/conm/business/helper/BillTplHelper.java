/*
 * Fills shared currency and exchange-rate defaults onto contract bills and renders amounts as
 * uppercase Chinese money text. completeBillInfo copies each key/value pair from
 * CurrencyHelper.get4P onto its bill and skips null bills. amountConvertUppercase rounds to cents,
 * writes the integer part digit by digit with the unit and section tables, and then appends jiao
 * and fen.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购合同、销售合同帮助类的公共部分
 */
public class BillTplHelper {

    private static final char[] DIGITS = "零壹贰叁肆伍陆柒捌玖".toCharArray();
    private static final String[] UNITS = { "", "拾", "佰", "仟" };
    private static final String[] SECTIONS = { "", "万", "亿", "万" };

    /**
     * 补充两类合同共有的默认值：币别、结算币别、汇率日期、汇率、汇率表、换算方式
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
        // A null list is returned unchanged; otherwise the same list comes back with its bills
        // changed in place.
        if (bills == null) {
            return bills;
        }
        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            Map<String, Object> res4P = CurrencyHelper.get4P(bill);
            for (Map.Entry<String, Object> entry : res4P.entrySet()) {
                bill.set(entry.getKey(), entry.getValue());
            }
        }
        return bills;
    }

    /**
     * 金额转中文大写，如 1234.56 为 壹仟贰佰叁拾肆元伍角陆分，负数以“负”开头
     */
    public static String amountConvertUppercase(BigDecimal amount, String currencyNumber) {
        if (amount == null) {
            return "";
        }
        // Rounding first turns the fraction into a two-digit cent count. For example, 1234.567
        // becomes 1234.57, giving integer 1234 and fraction 57.
        BigDecimal value = amount.setScale(2, RoundingMode.HALF_UP);
        StringBuilder sb = new StringBuilder(value.signum() < 0 ? "负" : "");
        value = value.abs();
        long integer = value.longValue();
        int fraction = value.subtract(BigDecimal.valueOf(integer)).movePointRight(2).intValue();
        if (integer > 0) {
            String digits = String.valueOf(integer);
            int len = digits.length();
            boolean zero = false;
            for (int i = 0; i < len; i++) {
                int digit = digits.charAt(i) - '0';
                int pos = len - 1 - i;
                // A zero digit is not written at once; a single 零 goes before the next nonzero
                // digit, so 1005 reads 壹仟零伍.
                if (digit == 0) {
                    zero = true;
                } else {
                    if (zero) {
                        sb.append(DIGITS[0]);
                    }
                    zero = false;
                    sb.append(DIGITS[digit]).append(UNITS[pos % 4]);
                }
                // The section name at a four-digit boundary is added only if that group of up to
                // four digits is not all zero. For example, 100000000 gets 亿 but no 万, giving 壹亿元.
                if (pos % 4 == 0 && pos > 0
                        && Long.parseLong(digits.substring(Math.max(0, i - 3), i + 1)) != 0) {
                    sb.append(SECTIONS[pos / 4]);
                }
            }
            sb.append("元");
        }
        int jiao = fraction / 10;
        int fen = fraction % 10;
        // A zero fraction closes with 整, or with 零元整 when the whole amount rounds to zero.
        if (fraction == 0) {
            sb.append(integer > 0 ? "整" : "零元整");
        } else {
            if (jiao > 0) {
                sb.append(DIGITS[jiao]).append("角");
            } else if (integer > 0) {
                sb.append(DIGITS[0]);
            }
            // A nonzero jiao with zero fen ends in 整, so 0.50 gives 伍角整.
            sb.append(fen > 0 ? DIGITS[fen] + "分" : "整");
        }
        return sb.toString();
    }
}
