/*
 * Recalculates the amount fields of a bill's "billentry" rows after one value changes: price,
 * tax-inclusive price, discount, tax, totals, and the same amounts in the "currency" field's
 * currency. Public methods take the bill and row indices or the whole entry list. They call
 * calculationAmount or calPriceAndDiscountamount, which read the row's stored fields, compute new
 * values and then write them back. Head totals move by the difference between each new value and
 * the row's stored one, so those differences are taken before the row is overwritten. The bill's
 * istax, isentrysumamt, exchangerate, exchangetype and the precisions of its two currencies steer
 * every calculation.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.scmc.conm.enums.DiscountTypeEnum;

public class BackCalculationHelper {

    /**
     * 根据辅数量的值改变，回归其他被影响值
     */
    private static final String[] CHANGEAUXQTYUPDATEPROP = new String[] { "price", "priceandtax", "discountrate",
            "discountamount", "qty", "amount", "amountandtax", "taxamount", "baseqty", "curamount", "curamountandtax",
            "curtaxamount" };

    /**
     * 根据计价单位的值改变，回归其他被影响值
     */
    private static final String[] CHANGEUNITUPDATEPROP = new String[] { "price", "priceandtax", "discountrate",
            "discountamount", "qty", "amount", "amountandtax", "taxamount", "baseqty", "baseunit", "curamount",
            "curamountandtax", "curtaxamount", "auxqty" };

    /**
     * 根据数量的值改变，回归其他被影响值
     */
    private static final String[] CHANGEQTYUPDATEPROP = new String[] { "price", "priceandtax", "amount", "amountandtax",
            "taxamount", "baseqty", "discountrate", "discountamount", "curamount", "curamountandtax", "curtaxamount",
            "auxqty" };

    /**
     * 根据金额联动关系，回归其他被影响值
     */
    private static final String[] CHANGEUPDATEPROP = new String[] { "price", "priceandtax", "amount", "amountandtax",
            "taxamount", "discountrate", "discountamount", "curamount", "curamountandtax", "curtaxamount" };

    /**
     * 根据金额联动关系，回归其他被影响值
     */
    private static final String[] CHANGEAMOUNTUPDATEPROP = new String[] { "curamount", "taxamount", "curtaxamount",
            "amountandtax", "curamountandtax", "price", "priceandtax", "discountrate", "discountamount" };

    /**
     * 根据金额联动关系，回归其他被影响值
     */
    private static final String[] CHANGEAMOUNTANDTAXUPDATEPROP = new String[] { "amount", "curamount", "taxamount",
            "curtaxamount", "curamountandtax", "price", "priceandtax", "discountrate", "discountamount" };

    /**
     * 判断折扣率大于100或者等于100
     */
    public static Boolean checkDiscountRateToOther(int[] rowIndexs, IDataModel model) {
        // Starts as true and flips to false for any row whose discount type is DISRATE and whose
        // rate is 100 or more. There is no early exit, so every index is checked; an empty index
        // array or rows with a null rate leave the result true.
        Boolean result = true;
        for (int i = 0; i < rowIndexs.length; i++) {
            int rowIndex = rowIndexs[i];
            BigDecimal discountRate = (BigDecimal) model.getValue("discountrate", rowIndex);
            String discountType = (String) model.getValue("discounttype", rowIndex);
            if (discountRate != null && ((discountRate.compareTo(new BigDecimal(100)) > 0)
                    || (discountRate.compareTo(new BigDecimal(100)) == 0))
                    && DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 获取不同字段改变时的刷新数据
     */
    public static String[] getEntryRefreshFields(String propName) {
        // Maps the name of the changed field to a fixed list of entry fields the change affects.
        // The static arrays themselves are returned, so changing an element changes it for every
        // later caller; any other name gives null.
        if ("auxqty".equals(propName)) {

            return CHANGEAUXQTYUPDATEPROP;

        } else if ("unit".equals(propName)) {

            return CHANGEUNITUPDATEPROP;

        } else if ("qty".equals(propName)) {

            return CHANGEQTYUPDATEPROP;

        } else if ("discountrate".equals(propName) || "discounttype".equals(propName)
                || "taxrateid".equals(propName) || "istax".equals(propName)
                || "exchangerate".equals(propName)
                || "discountamount".equals(propName)) {

            return CHANGEUPDATEPROP;

        } else if ("amount".equals(propName)) {
            return CHANGEAMOUNTUPDATEPROP;
        } else if ("amountandtax".equals(propName)) {
            return CHANGEAMOUNTANDTAXUPDATEPROP;
        }
        return null;
    }

    /**
     * 根据金额回归计算单价和折扣
     */
    public static void backCalculationPrice(DynamicObject bill, int[] rowIndexs, Boolean isCalDiscountRate) {
        // A null bill is ignored, but each index must be a valid position in "billentry" or get
        // throws.
        if (bill == null) {
            return;
        }
        for (int rowindex : rowIndexs) {
            DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
            DynamicObject coll = dynamicObject.get(rowindex);

            // 简单计算价税合计，价格，折扣额
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, coll, isCalDiscountRate);
            // The map is null only when the fetched row is null; otherwise its four values replace
            // the row's prices and discount.
            if (result != null) {
                BigDecimal priceAndTax = result.get("priceandtax");
                BigDecimal price = result.get("price");
                BigDecimal discountamount = result.get("discountamount");
                BigDecimal discountrate = result.get("discountrate");

                coll.set("priceandtax", priceAndTax);
                coll.set("price", price);
                coll.set("discountamount", discountamount);
                coll.set("discountrate", discountrate);
            }
        }
    }

    /**
     * 
     * <p>
     * 计算单价和折扣额
     * </p>
     * 
     * @param bill
     */
    private static Map<String, BigDecimal> calPriceAndDiscountamount(DynamicObject bill, DynamicObject coll,
            Boolean isCalDiscountRate) {
        // With either object null there is nothing to read, so callers must treat null as "leave
        // the row as it is".
        if (bill == null || coll == null) {
            return null;
        }
        // These zeros are what gets returned when qty is not positive, which also keeps every
        // division by qty below from seeing zero.
        BigDecimal priceAndTax = BigDecimal.ZERO;
        BigDecimal discountamount = BigDecimal.ZERO;
        BigDecimal price = BigDecimal.ZERO;
        Boolean istax = (Boolean) bill.get("istax");
        String discountType = coll.getString("discounttype");
        BigDecimal discountrate = coll.getBigDecimal("discountrate");
        // 如果是固定额的话，要把指定行的折扣率改为0
        if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
            discountrate = BigDecimal.ZERO;
            discountamount = coll.getBigDecimal("discountamount");
        }
        BigDecimal qty = coll.getBigDecimal("qty");
        // qty must be non-null. A zero or negative quantity skips all pricing, so price and
        // priceandtax come back as 0.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal taxRate = coll.getBigDecimal("taxrate");
            // The row stores tax as a percentage, e.g. 13 becomes 0.13, kept to 10 decimals.
            taxRate = taxRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
            int precision = getPrecision(bill);
            // The bill's istax is unboxed, so it must be set. A tax-inclusive bill derives prices
            // from amountandtax, otherwise from amount.
            if (istax) {
                BigDecimal amountAndTax = coll.getBigDecimal("amountandtax");
                // The total is first rounded to the settlement currency's precision so the unit
                // price is derived from the same figure that is stored.
                amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);

                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    BigDecimal dividedDiscountRate = discountrate.divide(new BigDecimal(100),
                            10, RoundingMode.HALF_UP);
                    // Gross tax-inclusive unit price before the percentage discount, e.g.
                    // amountandtax 90, qty 2, rate 10: 45 / 0.9 = 50, and discountamount = 50 * 2
                    // * 0.1 = 10. A rate of exactly 100 makes the divisor zero and
                    // BigDecimal.divide throws ArithmeticException.
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP)
                            .divide(BigDecimal.ONE.subtract(dividedDiscountRate),
                                    10, RoundingMode.HALF_UP);
                    discountamount = priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);

                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {

                    // For UNITDIS, and for FIXEDDIS when the rate is not rebuilt, discountrate
                    // holds a discount per unit. The per-unit discount is added back, e.g. 90 / 2
                    // + 5 = 50, and discountamount = 5 * 2 = 10.
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP)
                            .add(discountrate);
                    discountamount = discountrate.multiply(qty);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {
                    // 如果为固定额并且是要更新折扣率，由折扣额反算折扣率
                    discountrate = discountamount.divide(qty, 10, RoundingMode.HALF_UP);
                    priceAndTax = amountAndTax.add(discountamount).divide(qty, 10,
                            RoundingMode.HALF_UP);
                } else {
                    // Any other discount type means no discount: the price is just the total per
                    // unit, and discountamount stays at its starting value.
                    priceAndTax = amountAndTax.divide(qty, 10, RoundingMode.HALF_UP);
                }
                // The net price is the tax-inclusive price divided by (1 + rate), e.g. 56.5 / 1.13
                // = 50, kept to 10 decimals.
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10,
                        RoundingMode.HALF_UP);

            } else {
                BigDecimal amount = coll.getBigDecimal("amount");
                amount = amount.setScale(precision, RoundingMode.HALF_UP);

                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

                    BigDecimal dividedDiscountRate = discountrate.divide(new BigDecimal(100),
                            10, RoundingMode.HALF_UP);

                    // Net unit price before the percentage discount, e.g. amount 80, qty 2, rate
                    // 20: 40 / 0.8 = 50, so priceandtax = 50 * 1.13 = 56.5. The discount amount is
                    // taken on the tax-inclusive figure: 56.5 * 2 * 0.2 = 22.6.
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP)
                            .divide(BigDecimal.ONE.subtract(dividedDiscountRate), 10,
                                    RoundingMode.HALF_UP);
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10,
                            RoundingMode.HALF_UP);
                    discountamount = priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);

                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && !isCalDiscountRate)) {

                    // Per-unit discount added to the net unit price, e.g. 80 / 2 + 5 = 45, giving
                    // priceandtax 50.85. Here discountamount includes tax: 5 * 2 * 1.13 = 11.3.
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                    priceAndTax = priceAndTax.setScale(10, RoundingMode.HALF_UP);
                    discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);

                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType) && isCalDiscountRate) {

                    // 如果为固定额并且是要更新折扣率，由折扣额反算折扣率
                    discountrate = discountamount.divide(qty, 10, RoundingMode.HALF_UP)
                            .divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                    // The stored discount amount is tax-inclusive, so the per-unit rate above
                    // strips tax, e.g. 11.3 / 2 / 1.13 = 5. The net price is then 80 / 2 + 5 = 45.
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP).add(discountrate);
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10,
                            RoundingMode.HALF_UP);
                } else {

                    // Any other discount type: the net unit price is amount per unit, and tax is
                    // added for priceandtax.
                    price = amount.divide(qty, 10, RoundingMode.HALF_UP);
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                    priceAndTax = priceAndTax.setScale(10, RoundingMode.HALF_UP);
                }
            }
        }
        // The keys match the entry field names the callers write back.
        Map<String, BigDecimal> result = new HashMap<String, BigDecimal>();
        result.put("priceandtax", priceAndTax);
        result.put("price", price);
        result.put("discountamount", discountamount);
        result.put("discountrate", discountrate);
        return result;
    }

    /**
     * 改变税率进行的回归计算
     */
    public static void backCalculationTaxRate(DynamicObject bill, int[] rowIndexs, IDataModel model) {
        // A null bill is ignored; a non-null bill needs istax set, since it is unboxed below.
        if (bill == null) {
            return;
        }
        Boolean istax = (Boolean) bill.get("istax");
        // The currency number is only used to turn head totals into their upper-case text.
        String currencyNumber = CurrencyHelper
                .getCurrencyNumber(bill.getDynamicObject("settlecurrency"));

        // Rows are handled one at a time, and each row's delta is added to head totals that
        // already hold the earlier rows' changes.
        for (int rowindex : rowIndexs) {
            DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
            DynamicObject coll = dynamicObject.get(rowindex);

            BigDecimal taxRate = coll.getBigDecimal("taxrate");
            // The percentage rate becomes a fraction, e.g. 13 becomes 0.13.
            taxRate = taxRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
            int precision = getPrecision(bill);
            int currencyPrecision = getCurrencyPrecision(bill);
            String exchangeType = bill.getString("exchangetype");
            BigDecimal curTaxAmount = BigDecimal.ZERO;

            // A tax-inclusive bill keeps amountandtax and priceandtax fixed and splits them again
            // with the new rate; otherwise amount and price stay fixed and the tax is added on
            // top.
            if (istax) {
                // 币别金额，汇率
                BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
                BigDecimal curAmountAndTax = coll.getBigDecimal("curamountandtax");
                BigDecimal amountAndTax = coll.getBigDecimal("amountandtax");
                BigDecimal priceAndTax = coll.getBigDecimal("priceandtax");

                // Tax is taken out of the gross total, e.g. 113 / 1.13 * 0.13 = 13.
                BigDecimal taxAmout = amountAndTax
                        .divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP)
                        .multiply(taxRate);

                taxAmout = taxAmout.setScale(precision, RoundingMode.HALF_UP);
                curTaxAmount = AmountHelper.getCurAmountByRate(taxAmout, exChangeRate, currencyPrecision, exchangeType);

                // Net amount comes from subtraction, not division, so amount plus tax equals the
                // stored gross total to the cent: 113 - 13 = 100.
                BigDecimal amount = amountAndTax.subtract(taxAmout);
                amount = amount.setScale(precision, RoundingMode.HALF_UP);

                // Only the tax is converted again. The local net amount is the stored local gross
                // total minus it, so the two local figures still add up.
                BigDecimal curamount = curAmountAndTax.subtract(curTaxAmount);
                curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);

                BigDecimal price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10,
                        RoundingMode.HALF_UP);
                // Both head deltas are taken while the row still holds its old tax and amount,
                // which is why the row is written only after these calls.
                changeTotalAmount(bill, coll, taxAmout, "taxamount",
                        "totaltaxamount");
                changeTotalAmount(bill, coll, amount, "amount", "totalamount");

                bill.set("uppertotaltaxamount", BillTplHelper
                        .amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));
                bill.set("uppertotalamount", BillTplHelper
                        .amountConvertUppercase(bill.getBigDecimal("totalamount"), currencyNumber));
                coll.set("taxamount", taxAmout);
                coll.set("curtaxamount", curTaxAmount);
                coll.set("amount", amount);
                coll.set("curamount", curamount);
                coll.set("price", price);

            } else {
                // The net price and local net amount are kept as they are; tax and gross values
                // are rebuilt from them.
                BigDecimal amount = coll.getBigDecimal("amount");
                BigDecimal price = coll.getBigDecimal("price");
                BigDecimal curamount = coll.getBigDecimal("curamount");
                BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
                String discountType = coll.getString("discounttype");
                BigDecimal discountrate = coll.getBigDecimal("discountrate");

                // Tax on top of the net amount, e.g. 100 * 0.13 = 13, so amountandtax = 113.
                BigDecimal taxAmout = amount.multiply(taxRate);
                taxAmout = taxAmout.setScale(precision, RoundingMode.HALF_UP);
                curTaxAmount = AmountHelper.getCurAmountByRate(taxAmout, exChangeRate, currencyPrecision, exchangeType);

                BigDecimal amountAndTax = amount.add(taxAmout);
                amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);

                BigDecimal curAmountAndTax = curamount.add(curTaxAmount);
                curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);

                // Unlike calPriceAndDiscountamount, this tax-inclusive price is not rescaled, so
                // its scale follows the multiplication.
                BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));

                // Discount amounts depend on the tax-inclusive price, so they are recomputed with
                // the new rate; rows of any other discount type get zero.
                BigDecimal discountamount = BigDecimal.ZERO;
                BigDecimal qty = coll.getBigDecimal("qty");
                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {

                    BigDecimal dividedDiscountRate = discountrate.divide(new BigDecimal(100),
                            10, RoundingMode.HALF_UP);
                    discountamount = priceAndTax.multiply(qty).multiply(dividedDiscountRate);
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)
                        || DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    discountamount = discountrate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate));
                    discountamount = discountamount.setScale(precision, RoundingMode.HALF_UP);
                }

                changeTotalAmount(bill, coll, taxAmout, "taxamount",
                        "totaltaxamount");
                bill.set("uppertotaltaxamount", BillTplHelper
                        .amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));

                // Gross difference against the stored row value; it is only correct before
                // amountandtax is written below.
                BigDecimal balance = calcTotalBalance(coll, amountAndTax, "amountandtax");
                Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
                // The head total moves by this row's difference only; it already holds the changes
                // of the rows handled before in this call.
                if (isEntrySumAmt) {
                    // The head total is set through the model, so model must be non-null whenever
                    // the bill sums its entries.
                    model.setValue("totalallamount",
                            bill.getBigDecimal("totalallamount").add(balance));
                }
                // discountrate is written back unchanged; only the tax-dependent values move.
                coll.set("taxamount", taxAmout);
                coll.set("curtaxamount", curTaxAmount);
                coll.set("amountandtax", amountAndTax);
                coll.set("curamountandtax", curAmountAndTax);
                coll.set("priceandtax", priceAndTax);
                coll.set("discountamount", discountamount);
                coll.set("discountrate", discountrate);

            }
        }
    }

    /**
     * 改变汇率后进行计算
     */
    public static void backCalculationWholeBillExchangeRate(DynamicObject bill) {
        // Only the local-currency fields change here; the settlement-currency values are the
        // input.
        if (bill == null) {
            return;
        }
        // A null istax takes the net-amount branch below.
        Boolean istax = (Boolean) bill.get("istax");
        int currencyPrecision = getCurrencyPrecision(bill);
        DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
        String exchangeType = bill.getString("exchangetype");
        if (istax != null && istax) {

            BigDecimal exchangerate = bill.getBigDecimal("exchangerate");

            for (int i = 0; i < dynamicObject.size(); i++) {
                DynamicObject entry = dynamicObject.get(i);
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                BigDecimal taxamount = entry.getBigDecimal("taxamount");
                BigDecimal curAmountAndTax = BigDecimal.ZERO;
                BigDecimal curtaxamount = BigDecimal.ZERO;
                // The gross total and the tax are converted separately. The local net amount is
                // their difference, so the three local figures add up exactly after rounding.
                curAmountAndTax = AmountHelper.getCurAmountByRate(amountAndTax, exchangerate, currencyPrecision,
                        exchangeType);
                curtaxamount = AmountHelper.getCurAmountByRate(taxamount, exchangerate, currencyPrecision, exchangeType);
                BigDecimal curamount = curAmountAndTax.subtract(curtaxamount);
                curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);
                entry.set("curamount", curamount);
                entry.set("curtaxamount", curtaxamount);
                entry.set("curamountandtax", curAmountAndTax);
            }
        } else {
            BigDecimal exchangerate = bill.getBigDecimal("exchangerate");
            for (int i = 0; i < dynamicObject.size(); i++) {
                DynamicObject entry = dynamicObject.get(i);
                BigDecimal entryAmount = entry.getBigDecimal("amount");
                BigDecimal entryTaxAmount = entry.getBigDecimal("taxamount");

                BigDecimal curamount = BigDecimal.ZERO;
                BigDecimal curtaxamount = BigDecimal.ZERO;
                // Net amount and tax are converted separately. The local gross total is their sum,
                // rounded to the local currency's precision.
                curamount = AmountHelper.getCurAmountByRate(entryAmount, exchangerate, currencyPrecision, exchangeType);
                curtaxamount = AmountHelper.getCurAmountByRate(entryTaxAmount, exchangerate, currencyPrecision,
                        exchangeType);
                BigDecimal curAmountAndTax = curamount.add(curtaxamount);
                curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);
                entry.set("curamount", curamount);
                entry.set("curtaxamount", curtaxamount);
                entry.set("curamountandtax", curAmountAndTax);
            }
        }
    }

    /**
     * 根据整单含税不含税进行计算
     */
    public static void backCalculationWholeBillIsTax(DynamicObject bill, Boolean istax, IDataModel model) {
        // Unlike the other entry points, bill is not null-checked here, and the istax argument is
        // unboxed, so neither may be null.
        DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
        String propName = "";
        // The argument only picks the driving field. calculationAmount still checks the bill's own
        // istax, so both must agree or the row falls through to the all-zero writes.
        if (istax) {
            propName = "amountandtax";
        } else {
            propName = "amount";
        }
        for (int i = 0; i < dynamicObject.size(); i++) {
            DynamicObject entry = dynamicObject.get(i);
            // Each row is recalculated independently, and the amount path adds each row's gross
            // change to the head total as it goes.
            calculationAmount(bill, entry, propName, model);
        }
    }

    /**
     * 具体计算方法
     */
    private static void calculationAmount(DynamicObject bill, DynamicObject coll, String propName, IDataModel model) {
        // Null inputs leave the row untouched.
        if (bill == null || coll == null) {
            return;
        }
        Boolean istax = (Boolean) bill.get("istax");
        BigDecimal taxRate = coll.getBigDecimal("taxrate");
        taxRate = taxRate.divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
        int precision = getPrecision(bill);
        int currencyPrecision = getCurrencyPrecision(bill);
        // Every result starts at zero, and the writes at the end run even when no branch below
        // matches.
        BigDecimal totalBalance = BigDecimal.ZERO;
        BigDecimal amountAndTax = BigDecimal.ZERO;
        BigDecimal curAmountAndTax = BigDecimal.ZERO;
        BigDecimal taxAmout = BigDecimal.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal curamount = BigDecimal.ZERO;
        BigDecimal priceAndTax = BigDecimal.ZERO;
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal discountamount = BigDecimal.ZERO;
        // discountrate keeps the row value unless calPriceAndDiscountamount returns a new one.
        BigDecimal discountrate = coll.getBigDecimal("discountrate");
        // 币别金额，汇率
        BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
        String exchangeType = bill.getString("exchangetype");
        String currencyNumber = CurrencyHelper
                .getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
        // The gross path runs only on a tax-inclusive bill with propName "amountandtax". Any other
        // combination except "amount" matches no branch, and the row's amounts, prices and
        // discount amount are then all written as zero.
        if (istax != null && istax && "amountandtax".equals(propName)) {
            amountAndTax = coll.getBigDecimal("amountandtax");
            amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
            // The gross total is converted into the local currency on its own, and the local net
            // amount is derived from it below.
            curAmountAndTax = AmountHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision,
                    exchangeType);

            // Tax is split out of the gross total, e.g. 113 at 13% gives 13 tax and 100 net.
            taxAmout = amountAndTax
                    .divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP)
                    .multiply(taxRate);
            taxAmout = taxAmout.setScale(precision, RoundingMode.HALF_UP);
            curTaxAmount = AmountHelper.getCurAmountByRate(taxAmout, exChangeRate, currencyPrecision, exchangeType);
            amount = amountAndTax.subtract(taxAmout);
            amount = amount.setScale(precision, RoundingMode.HALF_UP);

            curamount = curAmountAndTax.subtract(curTaxAmount);
            curamount = curamount.setScale(currencyPrecision, RoundingMode.HALF_UP);

            // The flag is false, so FIXEDDIS rows keep their per-unit discount rate. The stored
            // row fields are still unchanged at this point, and that is what this call reads.
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, coll, false);
            if (result != null) {
                priceAndTax = result.get("priceandtax");
                price = result.get("price");
                discountamount = result.get("discountamount");
                discountrate = result.get("discountrate");
            }
            // Head deltas are taken against the stored row values before they are overwritten at
            // the end.
            changeTotalAmount(bill, coll, taxAmout, "taxamount",
                    "totaltaxamount");
            changeTotalAmount(bill, coll, amount, "amount", "totalamount");
            bill.set("uppertotaltaxamount", BillTplHelper
                    .amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));
            bill.set("uppertotalamount",
                    BillTplHelper.amountConvertUppercase(bill.getBigDecimal("totalamount"), currencyNumber));

        } else if ("amount".equals(propName)) {

            // The net amount drives everything in this branch, whatever the bill's istax says.
            amount = coll.getBigDecimal("amount");
            amount = amount.setScale(precision, RoundingMode.HALF_UP);
            curamount = AmountHelper.getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);

            // Tax on top of net, e.g. 100 * 0.13 = 13, giving a gross total of 113.
            taxAmout = amount.multiply(taxRate);
            taxAmout = taxAmout.setScale(precision, RoundingMode.HALF_UP);
            curTaxAmount = AmountHelper.getCurAmountByRate(taxAmout, exChangeRate, currencyPrecision, exchangeType);

            amountAndTax = amount.add(taxAmout);
            amountAndTax = amountAndTax.setScale(precision, RoundingMode.HALF_UP);
            curAmountAndTax = curamount.add(curTaxAmount);
            curAmountAndTax = curAmountAndTax.setScale(currencyPrecision, RoundingMode.HALF_UP);

            // calPriceAndDiscountamount reads the row's stored fields, which are written only at
            // the end of this method.
            Map<String, BigDecimal> result = calPriceAndDiscountamount(bill, coll, false);
            if (result != null) {
                priceAndTax = result.get("priceandtax");
                price = result.get("price");
                discountamount = result.get("discountamount");
                discountrate = result.get("discountrate");
            }
            // Only tax is pushed to the head here; totalamount is not changed because amount is
            // the input.
            changeTotalAmount(bill, coll, taxAmout, "taxamount",
                    "totaltaxamount");
            
            bill.set("uppertotaltaxamount", BillTplHelper
                    .amountConvertUppercase(bill.getBigDecimal("totaltaxamount"), currencyNumber));
            // 价税合计的变化值累加到单据总价税合计
            BigDecimal balance = calcTotalBalance(coll, amountAndTax, "amountandtax");
            // totalBalance starts at zero on every call, so it always equals this row's gross
            // change, e.g. 113 - 100 = 13 added to totalallamount.
            totalBalance = totalBalance.add(balance);
            Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
            // Entry changes reach the head only when the bill sums its entries.
            if (isEntrySumAmt) {
                // Through the model the head value is set via setValue; without one, the bill is
                // edited directly and its upper-case text is refreshed here as well.
                if (model != null) {
                    model.setValue("totalallamount",
                            bill.getBigDecimal("totalallamount").add(totalBalance));
                } else {
                    bill.set("totalallamount",
                            bill.getBigDecimal("totalallamount").add(totalBalance));
                    bill.set("uppertotalallamount", BillTplHelper.amountConvertUppercase(
                            bill.getBigDecimal("totalallamount"), currencyNumber));
                }
            }
        }

        // Final write of all ten fields. This must come after the delta calls above, which compare
        // against these stored values.
        coll.set("amount", amount);
        coll.set("curamount", curamount);
        coll.set("taxamount", taxAmout);
        coll.set("curtaxamount", curTaxAmount);
        coll.set("amountandtax", amountAndTax);
        coll.set("curamountandtax", curAmountAndTax);
        coll.set("price", price);
        coll.set("priceandtax", priceAndTax);
        coll.set("discountamount", discountamount);
        coll.set("discountrate", discountrate);
    }

    /**
     * 改变结算币别后，重算所有分录并汇总价税合计
     * 
     * @param bill
     * @param propName
     */
    public static void backCalculsettlecurrencyIstax(DynamicObject bill, String propName, IDataModel model) {
        // A null bill is ignored.
        if (bill == null) {
            return;
        }
        DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
        // The gross total is summed from scratch rather than by deltas, so it does not depend on
        // the head value before the call.
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        String currencyNumber = CurrencyHelper
                .getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
        for (int i = 0; i < dynamicObject.size(); i++) {
            DynamicObject coll = dynamicObject.get(i);
            // calculationAmount may already have moved totalallamount by deltas; the full sum
            // written after the loop replaces that.
            calculationAmount(bill, coll, propName, model);
            // 改变单据总金额
            BigDecimal amountAndTax = coll.getBigDecimal("amountandtax");
            // Read after calculationAmount wrote it, so this is the row's new gross total.
            totalAllAmount = totalAllAmount.add(amountAndTax);
        }
        // Without isentrysumamt, the head gross total is left as it was.
        Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
        if (isEntrySumAmt) {
            if (model != null) {
                // With a model the value is set through it; without one, the bill and its
                // upper-case text are set directly.
                model.setValue("totalallamount", totalAllAmount);
            } else {
                bill.set("totalallamount", totalAllAmount);
                bill.set("uppertotalallamount",
                        BillTplHelper.amountConvertUppercase(totalAllAmount, currencyNumber));
            }
        }
    }

    /**
     * 改变结算币别后，重算所有分录并汇总不含税金额
     * 
     * @param bill
     * @param propName
     */
    public static void backCalculsettlecurrency(DynamicObject bill, String propName, IDataModel model) {
        // A null bill is ignored.
        if (bill == null) {
            return;
        }
        DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
        BigDecimal totalAmount = BigDecimal.ZERO;
        String currencyNumber = CurrencyHelper
                .getCurrencyNumber(bill.getDynamicObject("settlecurrency"));
        for (int i = 0; i < dynamicObject.size(); i++) {
            DynamicObject coll = dynamicObject.get(i);
            // After the row is recalculated, its stored amount, now the new value, is added to the
            // sum.
            calculationAmount(bill, coll, propName, model);
            BigDecimal amount = coll.getBigDecimal("amount");
            totalAmount = totalAmount.add(amount);
        }
        Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
        if (isEntrySumAmt) {
            if (model != null) {
                // The net total is replaced by the fresh sum, through the model when one is given,
                // or on the bill with its upper-case text otherwise.
                model.setValue("totalamount", totalAmount);
            } else {
                bill.set("totalamount", totalAmount);
                bill.set("uppertotalamount",
                        BillTplHelper.amountConvertUppercase(totalAmount, currencyNumber));
            }
        }
    }

    /**
     * 进行回归计算
     */
    public static void backCalculation(DynamicObject bill, int[] rowIndexs, String propName, IDataModel model) {

        // A null bill is ignored; every index must exist in "billentry".
        if (bill == null) {
            return;
        }
        DynamicObjectCollection dynamicObject = bill.getDynamicObjectCollection("billentry");
        for (int rowindex : rowIndexs) {

            // Rows are processed in the order given, and any head-total deltas build up in that
            // order.
            DynamicObject coll = dynamicObject.get(rowindex);
            calculationAmount(bill, coll, propName, model);
        }
    }

    /**
     * 获取币别精度
     */
    private static int getPrecision(DynamicObject bill) {
        // A null bill gives 0 decimals. A bill without a settlement currency gives 10, the same
        // scale the divisions use.
        if (bill == null) {
            return 0;
        }
        int precision = 10;
        DynamicObject currency = bill.getDynamicObject("settlecurrency");
        if (currency != null) {
            // The precision comes from the settlement currency's "amtprecision".
            precision = currency.getInt("amtprecision");
        }
        return precision;
    }

    /**
     * 获取本位币精度
     */
    private static int getCurrencyPrecision(DynamicObject bill) {

        // Same fallbacks as getPrecision, but read from the bill's "currency" field, which holds
        // the local amounts.
        if (bill == null) {
            return 0;
        }

        DynamicObject currencyObj = bill.getDynamicObject("currency");
        int currencyPrecision = 10;
        if (currencyObj != null) {
            // The local-currency precision comes from that currency's "amtprecision".
            currencyPrecision = currencyObj.getInt("amtprecision");
        }

        return currencyPrecision;

    }

    /**
     * <p>
     * 更改单据上总金额、总价税合计、总折扣金额
     * </p>
     * 
     * @param bill 单据
     * @param entryInfo 分录信息
     * @param amount 变化的值后总额
     * @param entryAmountField 分录关联字段
     * @param headAmountField 单据头关联字段
     */
    private static void changeTotalAmount(DynamicObject bill, DynamicObject entryInfo, BigDecimal amount,
            String entryAmountField, String headAmountField) {

        // Any null input leaves the head untouched.
        if (bill == null || entryInfo == null || amount == null) {
            return;
        }
        Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
        // Head totals follow entries only when the bill sums its entries.
        if (isEntrySumAmt) {
            // The head moves by new minus stored row value, e.g. row tax 10 becoming 13 adds 3. It
            // must run before the row field is overwritten, or the difference is zero.
            BigDecimal balance = amount.subtract(entryInfo.getBigDecimal(entryAmountField));
            bill.set(headAmountField, bill.getBigDecimal(headAmountField).add(balance));
        }
    }

    /**
     * <p>
     * 计算指定字段变更造成的总额改变值
     * </p>
     */
    private static BigDecimal calcTotalBalance(DynamicObject entryInfo, BigDecimal amount, String entryAmountField) {
        // Null inputs count as no change.
        if (entryInfo == null || amount == null) {
            return BigDecimal.ZERO;
        }

        // Same difference as changeTotalAmount, returned so the caller can decide how to apply it.
        return amount.subtract(entryInfo.getBigDecimal(entryAmountField));
    }

    /**
     * 判断折扣率大于或者等于100
     * 
     * @param bill 单据
     */
    public static Boolean cheackDiscountRateToEntry(DynamicObject bill) {
        // A null bill gives null, not true or false, so callers unboxing the result must check for
        // it.
        if (bill == null) {
            return null;
        }
        BigDecimal discountrate = BigDecimal.ZERO;
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        Boolean result = true;
        // Scans rows in order and stops at the first DISRATE row with a rate of 100 or more. Rows
        // with no rate or another discount type pass.
        for (int j = 0; j < entrys.size(); j++) {
            DynamicObject entry = entrys.get(j);
            discountrate = (BigDecimal) entry.get("discountrate");
            String discounttype = (String) entry.get("discounttype");
            // The two comparisons together mean "rate >= 100". An empty entry list returns true.
            if (discountrate != null && ((discountrate.compareTo(new BigDecimal(100)) > 0)
                    || (discountrate.compareTo(new BigDecimal(100)) == 0))
                    && DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
                result = false;
                break;// 有一条满足条件就退出
            }

        }
        return result;
    }
}
