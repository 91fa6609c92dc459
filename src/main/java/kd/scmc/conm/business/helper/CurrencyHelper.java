/*
 * Works out the currency, settlement currency, exchange-rate table, rate date, rate and quote type
 * for a contract bill, filling each blank field with a default. get4P reads the bill's fields and
 * fills gaps in order: currency and rate table come from the organisation, and the settlement
 * currency copies the currency. The rate date falls back to the current time, and the rate and
 * quote type are then read from the rate table. The later steps need the earlier defaults, so they
 * must not be reordered. The other methods wrap base-data rate lookups, and small helpers return a
 * default settlement type and a currency number.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.scmc.conm.enums.ExChangeTypeEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 合同取币别/汇率
 */
public class CurrencyHelper {

    private static final Log LOGGER = LogFactory.getLog(CurrencyHelper.class);

    /**
     * 获取币别和汇率
     * 4P - 结算币别,币别,汇率,汇率日期
     * @param bill 单据
     * @return 币别和汇率等信息的Map
     */
    public static Map<String, Object> get4P(DynamicObject bill) {

        // Every lookup below is keyed on this organisation id.
        Long orgID = (Long) bill.get("org.id");

        BigDecimal exrateRate = bill.getBigDecimal("exchangerate");
        Date exrateDate = bill.getDate("exratedate");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exratetable = bill.getDynamicObject("exratetable");
        String exchangeType = bill.getString("exchangetype");

        // The organisation's currencies are fetched again for the rate table below, so an empty
        // currency and an empty table cost two lookups.
        if (currency == null) {// 原币币别 默认为业务单元本位币
            Map<String, Long> cur = getCurrencyAndExRateTable(orgID);
            if (cur != null) {
                currency = BusinessDataServiceHelper.loadSingleFromCache(cur.get("baseCurrencyID"),
                        "bd_currency");
            }
        }

        if (exratetable == null) { // 汇率表 默认为业务单元本位币对应的汇率表
            Map<String, Long> cur = getCurrencyAndExRateTable(orgID);
            if (cur != null) {
                exratetable = BusinessDataServiceHelper.loadSingleFromCache(
                        cur.get("exchangeRateTableID"), "bd_exratetable");
            }
        }

        // This runs after the currency default so that an empty settlement currency picks up the
        // organisation's base currency rather than staying null.
        if (settleCurrency == null) { // 结算币别 默认为原币币别
            settleCurrency = currency;
        }

        if (exrateDate == null) { // 汇率日期 默认为当前日期
            exrateDate = TimeServiceHelper.now();
        }

        // A rate the bill already holds is kept; only a null rate or a zero rate such as 0.00
        // triggers a lookup.
        if ((exrateRate == null || exrateRate.compareTo(BigDecimal.ZERO) == 0) && settleCurrency != null
                && currency != null && exratetable != null && exrateDate != null) {
            // With a type given, the rate is taken in that quote direction. Without one (null or
            // empty), the table's own quote direction decides both the rate and the type.
            if (exchangeType != null && !exchangeType.equals("")) {// 根据汇率类型换算汇率
                exrateRate = CurrencyHelper.getExRate((Long) settleCurrency.getPkValue(),
                        (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate, exchangeType);
            } else { // 根据当前条件读取汇率，并同时赋值汇率类型
                Map<String, Object> exchangeRateMap = getExchangeRateMap((Long) settleCurrency.getPkValue(),
                        (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate);

                if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                    exrateRate = (BigDecimal) exchangeRateMap.get("exchangeRate");

                    Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
                    // A quote flag of false gives a direct rate type; true or a missing flag gives
                    // an indirect type.
                    if (quoteType != null && !quoteType) {
                        exchangeType = ExChangeTypeEnum.DIRECTRATE.getValue();
                    } else {
                        exchangeType = ExChangeTypeEnum.INDIRECTRATE.getValue();
                    }
                }
            }
        }

        // Fills the type when the bill already carried a non-zero rate but no type, or when the
        // lookup above returned an empty map. The rate itself is left as it was.
        if ((exchangeType == null || exchangeType.equals("")) && settleCurrency != null
                && currency != null && exratetable != null && exrateDate != null) {//根据汇率表以及当前条件读取间接标价
            Map<String, Object> exchangeRateMap = getExchangeRateMap((Long) settleCurrency.getPkValue(),
                    (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate);
            if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
                if (quoteType != null && !quoteType) {
                    exchangeType = ExChangeTypeEnum.DIRECTRATE.getValue();
                } else {
                    exchangeType = ExChangeTypeEnum.INDIRECTRATE.getValue();
                }
            }
        }

        // The keys match the bill's own field names, so callers can write each entry back to the
        // field of the same name.
        Map<String, Object> res4P = new HashMap<>();
        res4P.put("currency", currency);
        res4P.put("settlecurrency", settleCurrency);
        res4P.put("exratedate", exrateDate);
        res4P.put("exchangerate", exrateRate);
        res4P.put("exratetable", exratetable);
        res4P.put("exchangetype", exchangeType);
        return res4P;
    }

    /**
     * 获取汇率表和币别
     *
     * @param orgId 组织id
     * @return 结果
     */
    @SdkDeprecated
    public static Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        return kd.mpscmm.msbd.business.helper.CurrencyHelper.getCurrencyAndExRateTable(orgId);
    }

    /**
     * 根据汇率表以及当前条件读取汇率，并同时获取汇率类型
     *
     * @param settleCurrency 结算币种id
     * @param currency       目标币种id
     * @param exRateTable    汇率表id
     * @param bizTime        业务日期
     * @return 参数map
     */
    public static Map<String, Object> getExchangeRateMap(Long settleCurrency, Long currency, Long exRateTable,
                                                        Date bizTime) {

        // An empty id of any kind gives null without a service call; a null date is passed on
        // unchecked.
        if ((settleCurrency == null) || (currency == null) || (exRateTable == null)) {
            return null;
        }

        return BaseDataServiceHelper.getExchangeRateMap(settleCurrency, currency, exRateTable, bizTime);
    }

    /**
     * 获取汇率
     *
     * @param srcCurId    原始币别 id
     * @param targCurId   目标币别 id
     * @param exRateTableId 汇率表 id
     * @param date        汇率日期
     * @return 汇率
     */
    public static BigDecimal getExChangeRate(Long srcCurId, Long targCurId, Long exRateTableId, Date date) {
        BigDecimal exChangeRate = BigDecimal.ZERO;

        if (srcCurId.equals(targCurId)) {
            exChangeRate = BigDecimal.ONE;
        } else {
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurId, targCurId,
                    exRateTableId, date);
            if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                exChangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
            }
        }
        return exChangeRate;

    }

    /**
     * 按照汇率类型获取汇率（根据汇率表以及当前条件获取汇率，并按指定的汇率类型获取正确或者倒数的汇率）
     *
     * @param srcCurId       原币币别id
     * @param tarCurId       目标币别id
     * @param exRateTableId  汇率表id
     * @param date           业务日期
     * @param exchangeType   汇率类型 - 0:直接汇率 1:间接汇率
     * @return 汇率
     */
    public static BigDecimal getExRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date,
            String exchangeType) {

        BigDecimal exchangeRate = BigDecimal.ZERO;

        if (srcCurId != null && tarCurId != null && exRateTableId != null && date != null
                && exchangeType != null) {

            if (srcCurId.equals(tarCurId)) {
                // 原币币别=目标币别，返回1
                exchangeRate = BigDecimal.ONE;
            } else {

                boolean isIndirect = false;
                // 汇率类型为1时按间接标价法
                if (ExChangeTypeEnum.INDIRECTRATE.getValue().equals(exchangeType)) {
                    isIndirect = true;
                }

                exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(srcCurId, tarCurId, exRateTableId,
                        date, isIndirect);
            }
            return exchangeRate;
        }
        return exchangeRate;

    }

    /**
     * 根据客户带出对应结算方式
     *
     * @param role 客户
     * @return 结算方式
     */
    public static DynamicObject getSettletype(DynamicObject role) {
        if (role != null && role.getDynamicObject("settlementtypeid") != null) {
            return role.getDynamicObject("settlementtypeid");
        }
        // 获取默认的的结算方式
        QFilter isdefault = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter isenable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());

        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", new QFilter[]{isdefault, isenable});
    }

    /**
     * 根据指定币别获取币别编号
     *
     * @param currency 币别
     * @return 币别编号
     */
    public static String getCurrencyNumber(DynamicObject currency) {
        // A null currency gives an empty string instead of null, so callers can concatenate or
        // compare without a check.
        if (currency == null) {
            return "";
        }
        return currency.getString("number");
    }
}
