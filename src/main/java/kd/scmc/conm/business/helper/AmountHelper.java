/*
 * Converts an amount into local currency by an exchange rate, and writes the uppercase Chinese
 * text of a bill's three totals using the settlement currency number.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.enums.ExChangeTypeEnum;

/**
 * 合同金额帮助类
 */
public class AmountHelper {

    /**
     * 按汇率折算本位币金额：间接汇率除以汇率，直接汇率乘以汇率，按本位币精度四舍五入
     */
    public static BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal rate, int precision,
            String exchangeType) {
        if (ExChangeTypeEnum.INDIRECTRATE.getValue().equals(exchangeType)) {
            // An indirect rate divides at the target scale. For example, 700 / 7 with precision 2
            // gives 100.00. A zero rate makes BigDecimal.divide throw ArithmeticException.
            return amount.divide(rate, precision, RoundingMode.HALF_UP);
        }
        // Every other exchange type, null included, multiplies. For example, 100 × 7.1234 at
        // precision 2 gives 712.34.
        return amount.multiply(rate).setScale(precision, RoundingMode.HALF_UP);
    }

    /**
     * 按结算币别设置价税合计、金额、税额的大写
     */
    public static void setConUpperTotalAmount(DynamicObject bill) {
        // All three uppercase fields are overwritten on every call; a null total is written as an
        // empty string.
        String currencyNumber = CurrencyHelper.getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
        bill.set("uppertotalallamount",
                BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalallamount"), currencyNumber));
        bill.set("uppertotalamount",
                BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalamount"), currencyNumber));
        bill.set("uppertotaltaxamount",
                BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));
    }
}
