/*
 * Fills default values into purchase contract bills and builds the department filter for a list
 * picker. completeBillInfo first runs the base helper and then, for each bill that has an org,
 * calls the private setters in a fixed order. It then adjusts the amount condition through a
 * payment-plan context and normalizes the payment rows. Org lookups for rows and the loaded
 * contract types are held in one map for the length of a single call. beforeDept reads
 * organisation-relation settings from a list's custom parameters and limits the list to the
 * collected department ids.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.AmountPlanContextHelper;
import kd.mpscmm.msbd.business.helper.AmountPlanHelper;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.scmc.conm.enums.BizConfirmStatusEnum;
import kd.scmc.conm.enums.ChangeTypeEnum;
import kd.scmc.conm.enums.ExcuteControlEnum;
import kd.scmc.conm.enums.OperatorGrpTypeEnum;
import kd.scmc.conm.utils.CommonUtils;

/**
 * <p>
 * 采购合同帮助类
 * <p>
 */
public class PurContractBillHelper extends BillTplHelper {
    /**
     * Used only by beforeDept, to record which branch the department lookup took.
     */
    private static Log logger = LogFactory.getLog(PurContractBillHelper.class);


    /**
     * 获取计划公共字段映射
     *
     * @return Map
     */
    public static Map<String, String> getPlanCommonFieldMapping() {
        // getPayPlanCommonText merges this entity-specific mapping into the payment-plan context's
        // property mapping.
        return AmountPlanContextHelper.getFieldMapping("conm_purcontract");
    }


    /**
     * 补充单据信息
     *
     * @param bills bills
     * @return List
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
        // The base helper fills the shared fields first; when CommonUtils.isNull reports the list
        // as null, it is returned as is.
        BillTplHelper.completeBillInfo(bills);
        if (CommonUtils.isNull(bills)) return bills;
        // Only bills that are non-null and have an org are added, so the result can be shorter
        // than the input: of three bills where the second has no org, two come back.
        List<DynamicObject> result = new ArrayList<>(10);
        // This map lives for one call and is shared by every bill and row, so each org-based row
        // lookup and the contract-type load run once per call.
        Map<String, Object> cacheMap = new HashMap<>(8);
        Map typeMaps = loadConmTypesFromCachMap(cacheMap);
        for (DynamicObject bill : bills) {
            if (bill == null) continue;
            DynamicObject org = bill.getDynamicObject("org");
            if (org == null) continue;
            // setDefaultDept reads the operator, so it must run after this call, which may have
            // just filled the operator in.
            setDefaultOperatorGroup(bill);
            setDefaultDept(bill);
            setSupplierInfo(bill);
            setDefaultFinanceInfo(bill);
            // Uses the contract types loaded once above instead of loading each bill's type
            // separately.
            setIsAllowOverPayByType(bill, typeMaps);
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : entries) {
                setDefaultEntryOrg(bill, entry, cacheMap);
            }
            // 调整金额条件
            AmountPlanHelper.changeAmountConditionForDynamicObject(getPayPlanCommonText("conm_purcontract"), bill);
            setPayEntrys(bill);
            result.add(bill);
        }
        return result;
    }


    /**
     * 设置付款条件
     *
     * @param bill
     */
    public static void setPayEntrys(DynamicObject bill) {
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("payentry");
        // The contract type's pretimepoint is the fallback for payment rows that have none of
        // their own.
        DynamicObject type = bill.getDynamicObject("type");
        String pretimepoint = "";
        if (type != null) {
            pretimepoint = type.getString("pretimepoint");
        }
        for (DynamicObject entry : payEntrys) {
            // Every payment row is marked with the update change type, whatever it held before.
            entry.set("payentrychangetype", ChangeTypeEnum.UPDATE.getValue());
            // The check further down uses this value as read here, so a row with no value is
            // stored as false but still takes the else branch and can inherit a pretimepoint.
            Object isPreRec = entry.get("isprepay");
            if (isPreRec == null) {
                entry.set("isprepay", false);
            }
            if (CommonUtils.isNull(entry.getString("timeunit"))) {
                entry.set("timeunit", "A");
            }
            // A row with no pay date takes the bill's biztime.
            if (CommonUtils.isNull(entry.getDate("paydate"))) {
                entry.set("paydate", bill.getDate("biztime"));
            }
            // An explicit false clears the row's pretimepoint. True or a missing value keeps the
            // row's own value, or copies the type's value when the row's is empty and the type's
            // is not.
            if (isPreRec != null && !(boolean) isPreRec) {
                entry.set("pretimepoint", "");
            } else {
                String entryPre = entry.getString("pretimepoint");
                if (StringUtils.isEmpty(entryPre) && !StringUtils.isEmpty(pretimepoint)) {
                    entry.set("pretimepoint", pretimepoint);
                }
            }
        }
    }

    /**
     * 设置默认的业务员、业务组
     *
     * @param bill 单据实体
     */
    private static void setDefaultOperatorGroup(DynamicObject bill) {
        //设置默认值
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        long userId = UserServiceHelper.getCurrentUserId();
        // With no current user id, neither the operator nor the group is defaulted.
        if (0L == userId) return;
        if (operator == null && org != null) {
            //采购员组
            Map<String, DynamicObject> operatorAndGroup = kd.mpscmm.msbd.business.helper.OperatorGroupHelper.getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), userId, OperatorGrpTypeEnum.PURCHASEGRP.getValue());
            if (!operatorAndGroup.isEmpty()) {
                bill.set("operator", operatorAndGroup.get("operator"));
                if (operatorGroup == null) {
                    bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
                }
            }
        } else if (operator != null && operatorGroup == null) {
            // When an operator is set but the group is empty, the group is loaded from the cache
            // by the operator's operatorgrpid.
            operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
            bill.set("operatorgroup", operatorGroup);
        }
    }

    /**
     * 根据业务员设置默认部门
     *
     * @param bill 单据实体
     */
    private static void setDefaultDept(DynamicObject bill) {
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");
        // The department is only filled when it is empty and the operator has a linked user. It
        // then takes that user's default department.
        if (dept == null && operator != null) {
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null) {
                dept = OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
                bill.set("dept", dept);
            }
        }
    }

    /**
     * 获取付款计划使用的 CommonContext
     *
     * @param entityId 实体编码
     * @return CommonContext
     */
    public static CommonContext getPayPlanCommonText(String entityId) {
        // The context from CommonContext.get() is changed in place. Its entity id is set, and the
        // field mapping is merged into its own property mapping, overwriting keys of the same
        // name.
        CommonContext commonContext = CommonContext.get();
        commonContext.setEntityId(entityId);
        Map<String, String> propertyMapping = commonContext.getProperytMapping();
        propertyMapping.putAll(PurContractBillHelper.getPlanCommonFieldMapping());
        return commonContext;
    }


    /**
     * 设置默认的财务信息
     *
     * @param bill
     */
    private static void setDefaultFinanceInfo(DynamicObject bill) {
        //结算方式
        if (CommonUtils.isNull(bill.getDynamicObject("settletype"))) {
            // The settlement type is derived from the supplier only when the bill has none.
            DynamicObject supplier = bill.getDynamicObject("supplier");
            DynamicObject settletype = CurrencyHelper.getSettletype(supplier);
            bill.set("settletype", settletype);
        }
        //是否协同
        if (bill.get("iscollaconsult") == null) {
            bill.set("iscollaconsult", false);
        }
        //确认状态
        if (!(bill.get("iscollaconsult") != null && bill.getBoolean("iscollaconsult"))) {
            bill.set("confirmstatus", BizConfirmStatusEnum.INACTIVE.getValue());
        } else {
            bill.set("confirmstatus", null);
        }
        // With the status just set, confirmer and confirm date are cleared for each
        // non-collaborative bill; collaborative bills keep them.
        if (BizConfirmStatusEnum.INACTIVE.getValue().equals(bill.getString("confirmstatus"))
                || BizConfirmStatusEnum.UNCONFIRM.getValue().equals(bill.getString("confirmstatus"))) {
            bill.set("confirmer", null);
            bill.set("confirmdate", null);
        }
    }


    /**
     * 设置默认的单据行组织
     *
     * @param bill
     * @param entry
     * @param cacheMap
     */
    private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map<String, Object> cacheMap) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) return;
        // The org's primary key is used both as the lookup argument and as the prefix of each
        // cache key.
        Long orgId = (Long) org.getPkValue();
        {
            DynamicObject reqOrg = (DynamicObject) entry.get("entryreqorg");
            if (orgId != null && reqOrg == null) {
                // The key joins the org id and the field name, so org 100 gives "100entryreqorg".
                // A null lookup result is cached as well, so a failed lookup is not repeated for
                // later rows.
                String cacheKey = orgId + "entryreqorg";
                if (isCached(cacheMap, cacheKey)) {
                    reqOrg = (DynamicObject) cacheMap.get(cacheKey);
                } else {
                    reqOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "", "02", "fromorg");
                    cacheMap.put(cacheKey, reqOrg);
                }
                entry.set("entryreqorg", reqOrg);
            }
        }
        // Follows the same cache-or-lookup pattern as the request org, with its own key and lookup
        // arguments.
        DynamicObject settleOrg = entry.getDynamicObject("entrysettleorg");
        if (orgId != null && settleOrg == null) {
            String settleCacheKey = orgId + "entrysettleorg";
            if (isCached(cacheMap, settleCacheKey)) {
                settleOrg = (DynamicObject) cacheMap.get(settleCacheKey);
            } else {
                settleOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "02", "10", "toorg");
                cacheMap.put(settleCacheKey, settleOrg);
            }
            entry.set("entrysettleorg", settleOrg);
        }
        {
            // Filled the same way, cached under the org id plus "entryinvorg".
            DynamicObject recOrg = (DynamicObject) entry.get("entryinvorg");
            if (orgId != null && recOrg == null) {
                String cacheKey = orgId + "entryinvorg";
                if (isCached(cacheMap, cacheKey)) {
                    recOrg = (DynamicObject) cacheMap.get(cacheKey);
                } else {
                    recOrg = OrgHelper.getOrgForFormDefObjValue(orgId, "02", "05", "toorg");
                    cacheMap.put(cacheKey, recOrg);
                }
                entry.set("entryinvorg", recOrg);
            }
        }
        // A row with no delivery date takes the bill's biztime.
        if (entry.getDate("deliverdate") == null) {
            entry.set("deliverdate", bill.getDate("biztime"));
        }
    }


    /**
     * 设置供应商信息
     *
     * @param bill 单据实体对象
     */
    private static void setSupplierInfo(DynamicObject bill) {
        DynamicObject supplier = bill.getDynamicObject("supplier");
        // Without a supplier, none of the supplier-based defaults below are filled, including the
        // invoice business type.
        if (supplier == null) return;

        // This stays null when the bill already has a payment condition, so the pay dimension
        // below is then not defaulted here.
        DynamicObject payCond = null;
        //付款条件
        if (bill.getDynamicObject("paycondition") == null) {
            payCond = supplier.getDynamicObject("paycond");
            if (payCond != null) {
                // The reload fetches only id and recpaydim, which lets the containsProperty check
                // below read the pay dimension.
                payCond = BusinessDataServiceHelper.loadSingleFromCache(payCond.getPkValue(), "bd_paycondition", "id,recpaydim");
            }
            // This is set even when the supplier has no payment condition, leaving the field null.
            bill.set("paycondition", payCond);
        }
        if (payCond != null && bill.getDynamicObject("paydimension") == null) {
            if (payCond.containsProperty("recpaydim")) {
                bill.set("paydimension", payCond.get("recpaydim"));
            }
        }
        //发货供应商
        DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier == null) {
            bill.set("providersupplier", SupplierHelper.getSupplierOriginal(supplier, "deliversupplierid"));
        }
        //发货供应商联系人
        providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier != null) {
            if (StringUtils.isEmpty(bill.getString("providerlinkman"))) {
                bill.set("providerlinkman", SupplierHelper.getLinkmanObject(providerSupplier));
            }
            if (StringUtils.isEmpty(bill.getString("provideraddress"))) {
                bill.set("provideraddress", SupplierHelper.getAddress(providerSupplier));
            }
        }
        //开票供应商
        if (bill.getDynamicObject("invoicesupplier") == null) {
            bill.set("invoicesupplier", SupplierHelper.getSupplierOriginal(supplier, "invoicesupplierid"));
        }
        //收款供应商
        if (bill.getDynamicObject("receivesupplier") == null) {
            bill.set("receivesupplier", SupplierHelper.getSupplierOriginal(supplier, "receivingsupplierid"));
        }
        //乙方
        if (bill.getString("party2nd") == null || StringUtils.isEmpty(bill.getString("party2nd"))) {
            String party2nd = supplier.getLocaleString("name").getLocaleValue();
            bill.set("party2nd", party2nd);

            //乙方：联系人
            if (bill.getString("contactperson2nd") == null || StringUtils.isEmpty(bill.getString("contactperson2nd"))) {
                String linkman = supplier.getLocaleString("linkman").getLocaleValue();
                bill.set("contactperson2nd", linkman);
            }
            //乙方：联系电话
            if (bill.getString("phone2nd") == null || StringUtils.isEmpty(bill.getString("phone2nd"))) {
                String bizpartnerPhone = supplier.getString("bizpartner_phone");
                bill.set("phone2nd", bizpartnerPhone);
            }
        }
        //甲方
        DynamicObject contParties = bill.getDynamicObject("contparties");
        if (contParties != null) {
            // The first party's name, contact and phone come from contparties, but only when
            // party1st is empty.
            if (StringUtils.isEmpty(bill.getString("party1st")) || bill.getString("party1st") == null) {
                String party1st = contParties.getLocaleString("name").getLocaleValue();
                bill.set("party1st", party1st);
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("contactperson1st"))) {
                    String contacts = contParties.getString("contacts");
                    bill.set("contactperson1st", contacts);
                }
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(bill.getString("phone1st"))) {
                    String phone = contParties.getString("phone");
                    bill.set("phone1st", phone);
                }
            }
        }
        //发票业务类型
        DynamicObject invoicebiztype = bill.getDynamicObject("invoicebiztype");
        if (invoicebiztype == null) {
            DynamicObject invoicecategory = supplier.getDynamicObject("invoicecategory");
            // When the supplier has no invoice category, 0 is passed as the category id.
            Long invoicecategoryId = 0l;
            if (invoicecategory != null) {
                invoicecategoryId = (Long) invoicecategory.getPkValue();
            }
            invoicebiztype = InvoiceBiztypeHelper.getInvoiceBizType(invoicecategoryId, "conm");
            // The field is left empty when the helper finds no invoice business type.
            if (invoicebiztype != null) {
                bill.set("invoicebiztype", invoicebiztype);
            }
        }
    }


    /**
     * 判断是是否缓存过
     *
     * @param cacheMap 缓存集合
     * @param key      键
     * @return Boolean
     */
    private static boolean isCached(Map<String, Object> cacheMap, String key) {
        // This tests only for the key, so a key stored with a null value counts as cached.
        return cacheMap.containsKey(key);
    }


    /**
     * 从缓存中获取合同类别
     *
     * @param cacheMap 缓存集合
     * @return Map
     */
    private static Map loadConmTypesFromCachMap(Map<String, Object> cacheMap) {
        Map typeMaps = (Map) cacheMap.get("conm_types");
        if (typeMaps == null) {
            // All contract types are loaded with only the excutecontrol field and no filter. They
            // are keyed by primary key and stored under "conm_types", so later calls with the same
            // map reuse them.
            DynamicObject[] types = BusinessDataServiceHelper.load("conm_type", "excutecontrol", null);
            typeMaps = new HashMap(types.length);
            for (DynamicObject conm_type : types) {
                typeMaps.put(conm_type.getPkValue(), conm_type);
            }
            cacheMap.put("conm_types", typeMaps);
        }
        return typeMaps;
    }


    /**
     * 根据合同类别限制设置是否允许超付
     *
     * @param bill     单据实体
     * @param typeMaps 合同类别集合
     */
    private static void setIsAllowOverPayByType(DynamicObject bill, Map typeMaps) {
        // This only runs when isallowoverpay is unset. It becomes true only when the type is found
        // and its execution control is not AMOUNT_QTY_PRICE. A missing type, an unknown type or
        // AMOUNT_QTY_PRICE gives false.
        if (bill.get("isallowoverpay") == null) {
            DynamicObject type = bill.getDynamicObject("type");
            if (type != null) {
                Long pkValue = (Long) type.getPkValue();
                DynamicObject conmType = (DynamicObject) typeMaps.get(pkValue);
                if (conmType != null && !ExcuteControlEnum.AMOUNT_QTY_PRICE.getValue().equals(conmType.getString("excutecontrol"))) {
                    bill.set("isallowoverpay", true);
                } else {
                    bill.set("isallowoverpay", false);
                }
            } else {
                bill.set("isallowoverpay", false);
            }
        }


    }


    /**
     * 部门字段的过滤：当前业务组织按组织关系对应的下级部门 + 若当前业务组织是行政组织，增加这个组织本身
     * + 当前业务员对应的所有部门
     *
     * @param showParameter
     * @param dataEntity
     * @param fieldKey
     */
    public static void beforeDept(ListShowParameter showParameter, DynamicObject dataEntity, String fieldKey) {

        Map<String, Object> customParams = showParameter.getCustomParams();
        Map<String, Object> orgRelation = (Map) customParams.get("orgRelation");
        // Without the orgRelation custom parameter, the list keeps its current filter.
        if (orgRelation == null) {
            return;
        }
        String bizOrgFiled = (String) orgRelation.get("orgnumber");
        Long orgPkId = (Long) orgRelation.get("orgpkid");
        // Only the org's id and administrative flag are queried; the flag decides below whether
        // the org itself is added.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, fisadministrative", new QFilter[]{new QFilter("id", "=", orgPkId)});
        if (orgPkId == 0L || org == null) {
            return;
        }
        Set<Long> orgSet = new HashSet<>();
        //关系类型
        String relationTypeNumber = String.valueOf(orgRelation.get("number"));
        //直接归属
        String directType = String.valueOf(orgRelation.get("directtype"));
        //源
        String fromType = String.valueOf(orgRelation.get("fromtype"));
        //目标
        String toType = String.valueOf(orgRelation.get("totype"));
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgPkId);
        param.setNumber(relationTypeNumber);
        param.setToViewType(toType);
        param.setFromViewType(fromType);
        param.setDirectViewType(directType);
        //获取当前业务组织的下级直接归属部门
        List<Long> subDeptIds = OrgUnitServiceHelper.getBizRelationOrgIds(param);
        Map<String, String> relationField = new HashMap(8);
        // When no related departments are found, processing goes on only if fieldKey is "dept" and
        // orgnumber equals "org". Otherwise it returns without a filter and orgRelation stays in
        // the parameters.
        relationField.put("dept", "org");
        if (CollectionUtils.isEmpty(subDeptIds)) {
            logger.info("beforeDept subDeptIds isEmpty");
            if (!bizOrgFiled.equals(relationField.get(fieldKey))) {
                return;
            }
        } else {
            logger.info("beforeDept subDeptIds isNotEmpty");
            orgSet.addAll(subDeptIds);
        }
        boolean isAdministrative = org.getBoolean("fisadministrative");
        // An administrative org adds its own id next to its related departments.
        if (isAdministrative) {
            orgSet.add(org.getLong("id"));
        }
        List<Long> operatorDeptList = getOperatorDept(dataEntity, fieldKey);
        if (CollectionUtils.isNotEmpty(operatorDeptList)) {
            logger.info("beforeDept operatorDeptList isNotEmpty");
            orgSet.addAll(operatorDeptList);
        }
        // The list is limited to the collected ids, and orgRelation is then removed from the
        // custom parameters.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgSet));
        customParams.remove("orgRelation");
    }


    /**
     * Returns an empty list unless fieldKey is "dept" and the bill's operator has a linked user.
     * Otherwise it returns that user's departments, with both flags of getUserDepartments passed
     * as false.
     */
    private static List<Long> getOperatorDept(DynamicObject dataEntity, String fieldKey) {
        Long userId = 0L;
        if ("dept".equals(fieldKey)) {
            DynamicObject operator = dataEntity.getDynamicObject("operator");
            if (operator != null && operator.getDynamicObject("operatorid") != null) {
                userId = (Long) operator.getDynamicObject("operatorid").getPkValue();
            }
        }
        List<Long> operatorDeptList = new ArrayList(8);
        if (userId != 0L) {
            operatorDeptList.addAll(UserServiceHelper.getUserDepartments(userId, false, false));
        }
        return operatorDeptList;
    }

}
