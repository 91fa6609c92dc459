/*
 * Works out a contract's tax, discount, tax-inclusive and local-currency amounts and packs them
 * into a TaxcRecordFillBack. processTaxAmounts folds grouped tax records into each entry row's
 * taxamount, taxrate and taxrateid. calculateAmounts then reads those row fields to derive per-row
 * amounts and header totals. buildFillBack copies the results into index-keyed maps. Calling the
 * three in that order makes the fill-back reflect the tax records. processTaxAmounts works on any
 * entry key given to it, while the other two read the fixed "billentry" collection.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.scmc.taxc.TaxcRecordFillBack;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class ConmAmountReCalculator {

    /**
     * Keys of the currency fields read by getPrecision.
     */
    private static final String AMTPRECISION = "amtprecision";
    private static final String PRICEPRECISION = "priceprecision";

    /**
     * @param bill 合同单据
     * @param entryKey 分录标识
     * @param taxRecordsGroupedByEntryId 税行汇总记录
     * @return 是否多税率
     */
    public synchronized static boolean processTaxAmounts(DynamicObject bill, String entryKey, Map<Long, List<DynamicObject>> taxRecordsGroupedByEntryId) {
        // Set when any row ends up with more than one matching tax line. The caller can use it to
        // know that some taxrateid was cleared.
        boolean isMultiTax = false;
        // The map must not be null, since isEmpty is called on it whenever bill and entryKey are
        // set. An empty map leaves every row unchanged and returns false.
        if (bill != null && entryKey != null && !taxRecordsGroupedByEntryId.isEmpty()) {
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryRow : billEntry) {
                Long entryId = entryRow.getLong("id");

                // These stay null for a row with no tax records, so the checks below leave that
                // row's fields untouched.
                BigDecimal totalTaxAmount = null;
                BigDecimal totalTaxRate = null;
                DynamicObject taxRateId = null;
                // Counts the matching tax lines across all records of the row, not the records
                // themselves.
                int i = 0;
                List<DynamicObject> entryTaxRecords = taxRecordsGroupedByEntryId.get(entryId);
                // Rows are matched to records through the row's "id" value.
                if (null != entryTaxRecords && !entryTaxRecords.isEmpty()) {
                    //初始化
                    totalTaxAmount = BigDecimal.ZERO;
                    totalTaxRate = BigDecimal.ZERO;
                    for (DynamicObject taxRecord : entryTaxRecords) {
                        DynamicObjectCollection taxEntryCollection = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
                        if (taxEntryCollection.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject taxEntry : taxEntryCollection) {
                            DynamicObject taxCode = taxEntry.getDynamicObject("taxcode");
                            // Only tax codes whose taxcodeproperty is "jx" or "xx" count. Lines
                            // without a tax code, or with any other property, are ignored.
                            if (taxCode != null && ("jx".equals(taxCode.getString("taxcodeproperty")) ||
                                    "xx".equals(taxCode.getString("taxcodeproperty")))) {
                                // A missing tax or rate counts as zero, so one blank field does
                                // not stop the sum.
                                BigDecimal tax = taxEntry.getBigDecimal("tax") == null ? BigDecimal.ZERO : taxEntry.getBigDecimal("tax");
                                totalTaxAmount = totalTaxAmount.add(tax);

                                BigDecimal taxRate = taxEntry.getBigDecimal("taxrate") == null ? BigDecimal.ZERO : taxEntry.getBigDecimal("taxrate");
                                totalTaxRate = totalTaxRate.add(taxRate);

                                // The last matching line wins, but it is kept only when there is
                                // exactly one match.
                                taxRateId = taxEntry.getDynamicObject("taxrateid");

                                i++;
                            }
                        }
                    }
                }
                if (totalTaxAmount != null) {
                    entryRow.set("taxamount", totalTaxAmount);
                }
                if (totalTaxRate != null) {
                    entryRow.set("taxrate", totalTaxRate);
                }
                // Example: lines with tax 3 and 5 and rates 6 and 9 give taxamount 8 and taxrate
                // 15. They also clear taxrateid and make the method return true.
                if (i > 1) {//多于一个税率
                    entryRow.set("taxrateid", null);
                    isMultiTax = true;
                }

                // When nothing matches (i == 0), any existing taxrateid is left as it was.
                if (i == 1 && taxRateId != null) {
                    entryRow.set("taxrateid", taxRateId);
                }
            }
        }
        return isMultiTax;
    }

    /**
     * （本位币和原币）合同各金额计算
     *
     * @param bill                   bill
     */
    public static void calculateAmounts(DynamicObject bill) {
        if (bill == null) {
            return;
        }

        //合计价税合计 = sum(分录价税合计)，然后传到父实体
        BigDecimal totalAllAmount = BigDecimal.ZERO;
        //合计税额 = sum(分录税额)，然后传到父实体
        BigDecimal totalTaxAmount = BigDecimal.ZERO;

        BigDecimal curTotalAllAmount = BigDecimal.ZERO;

        // With no entry rows, nothing is written, including the header totals.
        DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
        if (null != colls && !colls.isEmpty()) {
            //结算币别
            DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
            // Settlement-currency precisions scale the discount amount and the tax-inclusive unit
            // price. A null currency falls back to 10 through getPrecision.
            int settleCurrencyAmtPrecision = getPrecision(settleCurrency, AMTPRECISION);
            int settleCurrencyPrecision = getPrecision(settleCurrency, PRICEPRECISION);
            //本位币
            DynamicObject currency = bill.getDynamicObject("currency");
            // Only this precision is used for local-currency values, here the converted tax.
            int currencyPrecision = getPrecision(currency, AMTPRECISION);
            //汇率为空时按 1 计算
            BigDecimal exChangeRate = bill.getBigDecimal("exchangerate") == null ? BigDecimal.ONE : bill.getBigDecimal("exchangerate");
            // Picks how the rate is applied. Indirect means local = foreign / rate; otherwise
            // local = foreign × rate.
            boolean isIndirectRate = ExchangeTypeEnum.isIndirectRate(bill.getString("exchangetype"));

            for (DynamicObject entryRow : colls) {
                //本位币各金额的精度与本位币一致，取值为“币别基础资料”的amtprecision
                //本位币税额 curtaxamount = 税额按汇率折算（间接汇率相除，直接汇率相乘）
                BigDecimal entryTaxAmount = entryRow.getBigDecimal("taxamount") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("taxamount");
                //合计税额=sum（分录税额)，然后传到父实体
                totalTaxAmount = totalTaxAmount.add(entryTaxAmount);

                BigDecimal curTaxAmount;
                if (isIndirectRate) {
                    // Example with precision 2: a tax of 100 at rate 7 gives 14.29 when the rate
                    // is indirect, and 700.00 when it is direct.
                    curTaxAmount = entryTaxAmount.divide(exChangeRate, currencyPrecision, RoundingMode.HALF_UP);
                } else {
                    curTaxAmount = entryTaxAmount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
                }
                entryRow.set("curtaxamount", curTaxAmount);

                //折扣金额 discountamount = (price*(1+taxrate)*qty*discount)
                //价税合计   amountandtax = amount + taxamount
                BigDecimal price = entryRow.getBigDecimal("price") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("price");
                BigDecimal qty = entryRow.getBigDecimal("qty") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("qty");
                BigDecimal taxRate = entryRow.getBigDecimal("taxrate") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("taxrate");
                // Percent becomes a fraction at scale 10, so a taxrate of 13 becomes 0.1300000000.
                taxRate = BigDecimalUtil.div100(taxRate, 10, RoundingMode.HALF_UP);

                String discountType = entryRow.getString("discounttype");
                BigDecimal discountRate = entryRow.getBigDecimal("discountrate") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("discountrate");

                BigDecimal discountAmount;
                //折扣类型是折扣率
                if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
                    discountRate = BigDecimalUtil.div100(discountRate, 10, RoundingMode.HALF_UP);
                    // Example: price 10, tax rate 13, qty 5 and discountrate 10 give 10 × 1.13 × 5
                    // × 0.1 = 5.65.
                    discountAmount = price.multiply(BigDecimal.ONE.add(taxRate)).multiply(qty).multiply(discountRate).setScale(settleCurrencyAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
                    //折扣类型是单位数量折扣
                    discountAmount = discountRate.multiply(qty).multiply(BigDecimal.ONE.add(taxRate)).setScale(settleCurrencyAmtPrecision, RoundingMode.HALF_UP);
                } else if (DiscountTypeEnum.FIXEDDIS.getValue().equals(discountType)) {
                    //折扣类型是折扣额,折扣金额=折扣额
                    discountAmount = entryRow.getBigDecimal("discountamount");
                } else {
                    // With an unknown or empty discount type, any stored discount amount is
                    // overwritten with zero.
                    discountAmount = BigDecimal.ZERO;
                }
                entryRow.set("discountamount", discountAmount);

                // amount is read as stored, not recomputed from price and qty. amountandtax is
                // that amount plus the row's taxamount.
                BigDecimal amount = entryRow.getBigDecimal("amount") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("amount");
                BigDecimal amountAndTax = amount.add(entryTaxAmount);
                entryRow.set("amountandtax", amountAndTax);
                //结算价税合计=sum( 结算价税合计 )，然后传到父实体
                totalAllAmount = totalAllAmount.add(amountAndTax);

                //计算公式： curamountandtax = curamount + curtaxamount
                BigDecimal curAmount = entryRow.getBigDecimal("curamount") == null ? BigDecimal.ZERO : entryRow.getBigDecimal("curamount");
                BigDecimal curAmountAndTax = curAmount.add(curTaxAmount);
                entryRow.set("curamountandtax", curAmountAndTax);
                //本位币合计价税合计=sum（本位币各分录的价税合计）
                curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);

                //含税单价 = 数量为0时取0，否则 (价税合计 + 折扣金额) / 数量
                BigDecimal priceAndTax = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO :
                        amountAndTax.add(discountAmount).divide(qty, settleCurrencyPrecision, RoundingMode.HALF_UP);
                // Example: amountandtax 56.50 plus discount 5.65 over qty 5 gives 12.43. A zero
                // qty gives 0 and so avoids division by zero.
                entryRow.set("priceandtax", priceAndTax);

            }
            // The header totals are the plain sums of the row values before any rounding.
            bill.set("totaltaxamount", totalTaxAmount);
            bill.set("totalallamount", totalAllAmount);
        }
    }

    /**
     * 构建反写信息
     * @param bill bill
     * @return 反写信息
     */
    public static TaxcRecordFillBack buildFillBack(DynamicObject bill){
        // An empty fill-back is returned when there are no rows, so no setters are called and the
        // header totals are not copied either.
        TaxcRecordFillBack fillBack = new TaxcRecordFillBack();
        //反写
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
        if(null == billEntry || billEntry.isEmpty()){
            return fillBack;
        }

        int rowCount = billEntry.size();
        // Each map is keyed by row index, and TreeMap keeps the keys in row order. A null row
        // leaves a gap at its index in every map.
        TreeMap<Integer, BigDecimal> taxAmountMap = new TreeMap<>();
        TreeMap<Integer, DynamicObject> taxRateIdMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> taxRateMap = new TreeMap<>();
        TreeMap<Integer, BigDecimal> curTaxAmountMap= new TreeMap<>();
        TreeMap<Integer, BigDecimal> discountAmountMap= new TreeMap<>();
        TreeMap<Integer, BigDecimal> amountAndTaxMap= new TreeMap<>();
        TreeMap<Integer, BigDecimal> curAmountAndTaxMap= new TreeMap<>();
        TreeMap<Integer, BigDecimal> priceAndTaxMap= new TreeMap<>();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = billEntry.get(i);
            if(null != row){
                // Values are copied as stored, nulls included. Run calculateAmounts first if the
                // derived fields must be current.
                BigDecimal taxAmount = row.getBigDecimal("taxamount");
                taxAmountMap.put(i,taxAmount);

                DynamicObject taxRateId = row.getDynamicObject("taxrateid");
                taxRateIdMap.put(i,taxRateId);

                BigDecimal taxRate = row.getBigDecimal("taxrate");
                taxRateMap.put(i,taxRate);

                BigDecimal curTaxAmount = row.getBigDecimal("curtaxamount");
                curTaxAmountMap.put(i,curTaxAmount);

                BigDecimal discountAmount = row.getBigDecimal("discountamount");
                discountAmountMap.put(i,discountAmount);

                BigDecimal amountAndTax = row.getBigDecimal("amountandtax");
                amountAndTaxMap.put(i,amountAndTax);

                BigDecimal curAmountAndTax = row.getBigDecimal("curamountandtax");
                curAmountAndTaxMap.put(i,curAmountAndTax);

                BigDecimal priceAndTax = row.getBigDecimal("priceandtax");
                priceAndTaxMap.put(i, priceAndTax);
            }
        }
        fillBack.setTaxAmount(taxAmountMap);
        fillBack.setTaxRateId(taxRateIdMap);
        fillBack.setTaxRate(taxRateMap);
        fillBack.setCurTaxAmount(curTaxAmountMap);
        fillBack.setDiscountAmount(discountAmountMap);
        fillBack.setPriceAndTax(priceAndTaxMap);
        fillBack.setCurAmountAndTax(curAmountAndTaxMap);
        fillBack.setAmountAndTax(amountAndTaxMap);

        //反写 表头 合计税额，合计价税合计
        fillBack.setTotalTaxAmount(bill.getBigDecimal("totaltaxamount"));
        fillBack.setTotalAllAmount(bill.getBigDecimal("totalallamount"));
        return  fillBack;
    }

    private static int getPrecision(DynamicObject currency, String precisionType) {
        // 10 is used when no currency is set. Otherwise the currency's own field is used as it is.
        int precision = 10;
        if (currency != null) {
            precision = currency.getInt(precisionType);
        }
        return precision;
    }
}
