/*
 * Fills in defaults on sales contract bills and sets up the field mapping used by the shared
 * settlement-plan logic. completeBillInfo runs each bill through a fixed sequence: operator and
 * group, department, customer-derived parties, settlement type, per-row organizations, the
 * amount-condition plan, then payment rows. Steps depend on earlier ones, since the department
 * comes from the operator and payment rows copy the settlement org of the first detail row. One
 * organization lookup cache is shared across all rows of all bills in a call. getPayPlanCommonText
 * changes the context returned by CommonContext.get by adding this class's mapping to it.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.OperatorGrpTypeEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * @description 销售合同辅助类
 */
public class SalContractBillHelper extends BillTplHelper {


    /**
     * 获取结算计划字段映射
     */
    public static Map<String, String> getPlanCommonFieldMapping() {
        // Keys are the generic plan property names and values are what they map to on this bill.
        // Most values are field names, such as amount to payamount and entrynum to payentry.
        // appid, viewtype and plantype carry constant values instead of field names.
        Map<String, String> properytMapping = new HashMap<>(24);
        properytMapping.put("appid", "04FF=O0EMI=4");
        properytMapping.put("viewtype", "15");
        properytMapping.put("plantype", "salconm");
        properytMapping.put("totalallamount", "totalallamount");
        properytMapping.put("amountcondition", "reccondition");
        properytMapping.put("settlecurrency", "settlecurrency");
        properytMapping.put("ispayrate", "ispayrate");
        properytMapping.put("biztime", "biztime");
        properytMapping.put("entrynum", "payentry");
        properytMapping.put("amount", "payamount");
        properytMapping.put("changetype", "payentrychangetype");
        properytMapping.put("rate", "payrate");
        properytMapping.put("itemname", "payname");
        properytMapping.put("isprepay", "isprepay");
        properytMapping.put("amountdate", "paydate");
        properytMapping.put("controlsend", "controlsend");
        properytMapping.put("prepayctrlstrategy", "prepayctrlstrategy");
        properytMapping.put("recpaydimension", "recdimension");
        properytMapping.put("detailentryid", "billentry");
        properytMapping.put("detailamount", "amountandtax");
        return properytMapping;
    }

    /**
     * Returns a new list holding only the non-null bills that have an org, in input order, after
     * filling their defaults in place. The shared template defaults run before the null check, so
     * they apply to the whole input list.
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
        BillTplHelper.completeBillInfo(bills);
        if (CommonUtils.isNull(bills)) {
            return bills;
        }
        List<DynamicObject> result = new ArrayList<>(10);

        // Keyed by org id plus target field name and shared by every bill in this call, so bills
        // from the same org resolve each derived org only once.
        Map<String, Object> cacheMap = new HashMap<>(8);// 组织缓存

        for (DynamicObject bill : bills) {
            if (bill == null) {
                continue;
            }
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            // Must run before setDefaultDept, which derives the department from the operator set
            // here.
            setDefaultOperatorGroup(bill);
            // 配置销售合同部门默认值
            setDefaultDept(bill);
            // 配置销售合同客户默认值
            setCustomerInfo(bill);
            // 配置销售合同财务默认值
            setDefaultFinanceInfo(bill);

            // 初始化明细默认值
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // Each detail row needs its settlement org before setPayEntrys runs, because payment
            // rows copy the first row's entrysettleorg.
            for (DynamicObject entry : entries) {
                setDefaultEntryOrg(bill, entry, cacheMap);
            }
            // 设置单据头启用金额条件引用计划
            AmountPlanHelper.changeAmountConditionForDynamicObject(getPayPlanCommonText("conm_salcontract"),
                    bill);
            // Runs after the amount-condition change so payment rows are defaulted from their
            // final state on the bill.
            setPayEntrys(bill);
            result.add(bill);
        }
        return result;
    }

    /**
     * Marks every payment row as UPDATE and fills only blank values: isprepay becomes false,
     * timeunit becomes "A", paydate becomes the bill's biztime, and recentrysettleorg becomes the
     * first detail row's settlement org. If the bill has no detail rows, that org stays null and
     * any empty recentrysettleorg stays empty.
     */
    public static void setPayEntrys(DynamicObject bill) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("payentry");

        DynamicObject entrysettleorg = null;
        if (!entries.isEmpty()) {
            // Only the first detail row is read; its settlement org is used for every payment row.
            entrysettleorg = entries.get(0).getDynamicObject("entrysettleorg");
        }
        for (DynamicObject entry : payEntrys) {
            entry.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());
            Object isPreRec = entry.get("isprepay");
            if (isPreRec == null) {
                entry.set("isprepay", Boolean.FALSE);
            }
            if (CommonUtils.isNull(entry.getString("timeunit"))) {
                entry.set("timeunit", "A");
            }
            if (CommonUtils.isNull(entry.getDate("paydate"))) {
                entry.set("paydate", bill.getDate("biztime"));
            }

            if (entry.getDynamicObject("recentrysettleorg") == null) {
                entry.set("recentrysettleorg", entrysettleorg);
            }
        }
    }

    /**
     * 默认客户信息
     * 
     * @param bill
     */
    private static void setCustomerInfo(DynamicObject bill) {
        // 客户
        DynamicObject customer = bill.getDynamicObject("customer");
        if (customer == null) {
            return;
        }
        // 收货客户带出
        DynamicObject reccustomer = bill.getDynamicObject("reccustomer");
        // The receiving customer comes from the customer's delivercustomerid reference, and only
        // when the bill has none yet.
        if (reccustomer == null) {
            bill.set("reccustomer", CustomerHelper.getCustomerOriginal(customer,
                    "delivercustomerid"));
        }
        // Read again so that linkman and address are taken from the receiving customer just
        // derived, if one was found.
        reccustomer = bill.getDynamicObject("reccustomer");
        if (reccustomer != null) {
            // 处理收货联系人信息
            if (StringUtils.isEmpty(bill.getString("reclinkman"))) {
                bill.set("reclinkman", CustomerHelper.getLinkmanObject(reccustomer));
            }

            // 处理地址信息
            if (StringUtils.isEmpty(bill.getString("receiveaddress"))) {
                bill.set("receiveaddress", CustomerHelper.getAddress(reccustomer));
            }
        }
        // 付款客户带出
        if (bill.getDynamicObject("payingcustomer") == null) {
            bill.set("payingcustomer", CustomerHelper.getCustomerOriginal(customer,
                    "paymentcustomerid"));
        }
        // 开票客户带出
        if (bill.getDynamicObject("settlecustomer") == null) {
            bill.set("settlecustomer", CustomerHelper.getCustomerOriginal(customer,
                    "invoicecustomerid"));
        }
        // 处理签署方信息 第一方
        if (bill.getString("party1st") == null
                || StringUtils.isEmpty(bill.getString("party1st"))) {
            // The contact and phone below are filled only inside this branch, so a bill that
            // already has party1st keeps blank contact fields blank.
            bill.set("party1st", customer.getLocaleString("name"));

            // 默认联系人 电话
            if (bill.getString("contactperson1st") == null
                    || StringUtils.isEmpty(bill.getString("contactperson1st"))) {
                bill.set("contactperson1st", customer.getString("linkman"));
            }
            if (bill.getString("phone1st") == null
                    || StringUtils.isEmpty(bill.getString("phone1st"))) {
                bill.set("phone1st", customer.get("bizpartner_phone"));
            }
        }
        // 处理签署方信息 第二方
        DynamicObject contParties = bill.getDynamicObject("contparties");
        if (contParties != null) {
            // The second party and its contact details come from contparties. As with the first
            // party, contact and phone are filled only when party2nd was blank.
            if (StringUtils.isEmpty(bill.getString("party2nd"))
                    || bill.getString("party2nd") == null) {
                String party1st = contParties.getLocaleString("name").getLocaleValue();
                bill.set("party2nd", party1st);
                // 默认联系人 电话
                if (kd.bos.dataentity.utils.StringUtils
                        .isEmpty(bill.getString("contactperson2nd"))) {
                    String contacts = contParties.getString("contacts");
                    bill.set("contactperson2nd", contacts);
                }
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("phone2nd"))) {
                    String phone = contParties.getString("phone");
                    bill.set("phone2nd", phone);
                }
            }

        }
    }

    /**
     * 设置业务员和业务组默认值
     */
    private static void setDefaultOperatorGroup(DynamicObject bill) {
        // 组织
        DynamicObject org = bill.getDynamicObject("org");
        // 业务员
        DynamicObject operator = bill.getDynamicObject("operator");
        // 业务组
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        // A current user id of 0 skips all defaulting, because the default lookup is keyed by the
        // user.
        long userId = UserServiceHelper.getCurrentUserId();
        if (0 == userId) {
            return;
        }
        // 根据组织查找当前用户对应的默认业务员及业务组
        if (operator == null && org != null) {
            // Looks up the current user's default operator and group for this org within the sales
            // group type. The org primary key is cast to Long.
            Map<String, DynamicObject> operatorAndGroup =
                    kd.mpscmm.msbd.business.helper.OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(
                            (Long) org.getPkValue(), userId, OperatorGrpTypeEnum.SALEGRP.getValue());

            // 业务员和业务组
            if (!operatorAndGroup.isEmpty()) {
                // Set from the map even if it has no operator key, which leaves the field null. An
                // operator group already on the bill is kept.
                bill.set("operator", operatorAndGroup.get("operator"));
                if (operatorGroup == null) {
                    bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
                }
            }
        } else if (operator != null && operatorGroup == null) {
            // 根据业务员所属业务组id加载业务组
            operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"),
                    "bd_operatorgroup");
            // When an operator is present but no group is, the group is loaded from the cache
            // using the operator's operatorgrpid.
            bill.set("operatorgroup", operatorGroup);
        }
    }

    /**
     * 设置部门默认值
     */
    private static void setDefaultDept(DynamicObject bill) {
        // 部门
        DynamicObject dept = bill.getDynamicObject("dept");
        // 业务员
        DynamicObject operator = bill.getDynamicObject("operator");

        if (dept == null && operator != null) {
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null) {
                // The department becomes the default department of the user behind the operator.
                // This only happens when no department is set and the operator has a linked user.
                dept = OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
                bill.set("dept", dept);
            }
        }
    }

    /**
     * Adds this class's field mapping to the context's existing map after setting the entity id.
     * putAll overwrites any entries that share a key with this mapping.
     */
    public static CommonContext getPayPlanCommonText(String entityId) {
        CommonContext commonContext = CommonContext.get();
        commonContext.setEntityId(entityId);
        Map<String, String> propertyMapping = commonContext.getProperytMapping();
        propertyMapping.putAll(SalContractBillHelper.getPlanCommonFieldMapping());
        return commonContext;
    }

    private static void setDefaultFinanceInfo(DynamicObject bill) {
        // 结算类型
        if (CommonUtils.isNull(bill.getDynamicObject("settletype"))) {
            // 取客户结算类型
            DynamicObject customer = bill.getDynamicObject("customer");
            // A missing settlement type is taken from the bill's customer.
            DynamicObject settletype = CurrencyHelper.getSettletype(customer);
            bill.set("settletype", settletype);
        }
    }

    /**
     * 默认明细信息
     *
     * @param bill
     */
    private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        // 如果结算组织为空
        Long orgId = (Long) org.getPkValue();
        DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
        if (orgId != null && settleOrg == null) {
            // 取结算组织
            String settleCacheKey = orgId + "entrysettleorg";
            // The check uses containsKey, so a null result stored earlier also counts as cached
            // and is not looked up again.
            if (isCached(cacheMap, settleCacheKey)) {
                settleOrg = (DynamicObject) cacheMap.get(settleCacheKey);
            } else {
                settleOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "03", "10",
                        "toorg");
                cacheMap.put(settleCacheKey, settleOrg);
            }
            entry.set("entrysettleorg", settleOrg);
        }

        // 库存组织
        DynamicObject recOrg = (DynamicObject) entry.get("entryinvorg");
        if (orgId != null && recOrg == null) {
            // 取库存组织
            String cacheKey = orgId + "entryinvorg";
            if (isCached(cacheMap, cacheKey)) {
                recOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                recOrg =
                        OrgHelper.getOrgForFormDefObjValue(orgId, "03", "05", "toorg");
                cacheMap.put(cacheKey, recOrg);
            }
            entry.set("entryinvorg", recOrg);
        }

        // 交货日期
        if (entry.getDate("deliverydate") == null) {
            // A missing delivery date defaults to the bill's business time.
            entry.set("deliverydate", bill.getDate("biztime"));
        }
        // 如果配置属性为非2则configuredcode为空
        DynamicObject material = entry.getDynamicObject("material");
        // Rows without a material or master record get no product line or configuration handling.
        if (material == null || material.getDynamicObject("masterid") == null) {
            return;
        }
        DynamicObject masterid = material.getDynamicObject("masterid");
        // 产品线
        if (entry.getDynamicObject("productline") == null) {
            DynamicObject productLine = masterid.getDynamicObject("productline");
            entry.set("productline", productLine);
        }
        // configuredcode is kept only when the master's configproperties is "2" and cleared for
        // any other value, including null.
        if (!"2".equals(masterid.getString("configproperties"))) {
            entry.set("configuredcode", null);
        }
    }

    /**
     * True also for keys stored with a null value.
     */
    private static boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }
}
