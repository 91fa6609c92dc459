/*
 * Picks data about a customer for contract bills: its contact, address, role-specific partner
 * customers, business functions and order block. Contacts come from the customer's entry_linkman
 * rows, where a valid default row wins over the first valid row. Some methods reload the customer
 * from cache only when the passed object lacks the needed property, some always reload, and
 * getLinkmanDym never does, so the caller must pass a fully loaded customer to it. Partner lookups
 * filter on the customer's bizfunction text with a substring match.
 */
package kd.scmc.conm.business.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.scmc.conm.enums.EnableStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 客户帮助类
 */
@SdkDeprecated
public class CustomerHelper {

    /**
     * 查询客户的默认联系人
     * 
     * @param customer
     * @return 联系人 ID
     */
    @SdkDeprecated
    public static Long getLinkman(DynamicObject customer) {
        if (customer == null) {
            return null;
        }

        DynamicObject customerLinkMans = BusinessDataServiceHelper
            .loadSingleFromCache(customer.getPkValue(), "bd_customer");

        DynamicObjectCollection linkmans = customerLinkMans.getDynamicObjectCollection("entry_linkman");
        Long customerLinkmanId = null;
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if (isDefault && !invalid) {
                return (Long) linkman.getPkValue();
            } else {
                if (customerLinkmanId == null && !invalid) {
                    customerLinkmanId = (Long) linkman.getPkValue();
                }
            }
        }

        return customerLinkmanId;
    }

    /**
     * 查询客户的全部联系人
     * 
     * @param customer
     * @return 全部联系人 ID
     */
    public static Set<Long> getAllLinkMans(DynamicObject customer) {

        Set<Long> ids = new HashSet<Long>(8);

        if (customer == null) {
            return ids;
        }
        // Reloads only when the object has no entry_linkman property, so an object that already
        // has its rows is used as passed.
        if (!MetadataUtils.checkProperty(customer, "entry_linkman")) {
            customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), "bd_customer");
        }

        DynamicObjectCollection linkmans = customer.getDynamicObjectCollection("entry_linkman");
        for (DynamicObject linkman : linkmans) {
            // Invalid contacts are skipped and the set drops duplicate ids, so an empty set means
            // no valid contact.
            boolean invalid = linkman.getBoolean("invalid");
            if (!invalid) {
                ids.add((Long) linkman.getPkValue());
            }
        }

        return ids;
    }

    /**
     * 查询客户的默认联系人
     * 
     * @param customer
     * @return 联系人
     */
    public static DynamicObject getLinkmanObject(DynamicObject customer) {

        if (customer == null) {
            return null;
        }

        DynamicObject customerLinkMans = BusinessDataServiceHelper
            .loadSingleFromCache(customer.getPkValue(), "bd_customer");

        DynamicObjectCollection linkmans = customerLinkMans.getDynamicObjectCollection("entry_linkman");
        DynamicObject customerLinkman = null;
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if (isDefault && !invalid) {
                customerLinkman = linkman;
                break;
            } else if (customerLinkman == null && !invalid) {
                customerLinkman = linkman;
            }
        }

        DynamicObject linkmanObject = null;
        if (customerLinkman != null) {
            linkmanObject = BusinessDataServiceHelper.loadSingleFromCache(customerLinkman.getPkValue(),
                "bd_customerlinkman");
        }

        return linkmanObject;
    }

    /**
     * 查询客户的默认联系人
     * 
     * @param customer
     * @return 联系人
     */
    public static DynamicObject getLinkmanDym(DynamicObject customer) {

        if (customer == null) {
            return null;
        }

        DynamicObjectCollection linkmans = customer.getDynamicObjectCollection("entry_linkman");

        DynamicObject customerLinkman = null;
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if (isDefault && !invalid) {
                customerLinkman = linkman;
                break;
            } else if (customerLinkman == null && !invalid) {
                customerLinkman = linkman;
            }
        }

        return customerLinkman;
    }

    /**
     * 获取客户的地址
     * 
     * @param customer
     * @return 地址
     */
    @SdkDeprecated
    public static String getAddress(DynamicObject customer) {
        if (customer == null) {
            return "";
        }

        // Only addresses marked valid with "0" are read for this customer.
        QFilter id1 = new QFilter("customerid", "in", customer.getPkValue().toString());
        QFilter id2 = new QFilter("invalid", "=", "0");
        Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper
            .loadFromCache("bd_address", new QFilter[] {id1.and(id2)});

        if (bd_address.size() <= 0) {
            return "";
        }

        String validAddress = "";

        // A default address returns at once; otherwise the detail address of the first non-default
        // entry the map iterates to is kept.
        for (Map.Entry<Object, DynamicObject> entry : bd_address.entrySet()) {
            DynamicObject add = entry.getValue();
            boolean isDefault = add.getBoolean("default");
            // 默认
            if (isDefault) {
                return add.getString("detailaddress");
            } else {
                // 有效
                if ("".equalsIgnoreCase(validAddress)) {
                    validAddress = add.getString("detailaddress");
                }
            }
        }
        // When no valid address was found, the customer's own bizpartner_address is returned
        // instead.
        return "".equalsIgnoreCase(validAddress) ? customer.getString("bizpartner_address") : validAddress;
    }

    // 获取其它角色客户(非当前登陆客户)
    public static DynamicObject getCustomerOriginal(DynamicObject customer, String otherCustomer) {
        if (customer == null) {
            return null;
        }

        return customer.getDynamicObject(otherCustomer);
    }

    // 获取其它角色客户(非当前登陆客户)
    @SdkDeprecated
    public static DynamicObject getCustomerValue(DynamicObject customer, String otherCustomer) {
        if (customer == null) {
            return null;
        }

        DynamicObject dynamicObject = customer.getDynamicObject(otherCustomer);
        if (dynamicObject != null) {
            QFilter id = new QFilter("id", "=", dynamicObject.getPkValue());
            QFilter status = new QFilter("status", "=", "C");
            QFilter enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
            id = id.and(status.and(enable));

            switch (otherCustomer) {
                case "invoicecustomerid":
                    // 取开票职能客户
                    QFilter invoicehold = new QFilter("invoicehold", "=", "0");
                    // The like pattern "%2%" matches any bizfunction that contains "2" anywhere.
                    QFilter bizfunction = new QFilter("bizfunction", "like", "%2%");
                    id = id.and(invoicehold).and(bizfunction);
                    break;
                case "delivercustomerid":
                    // 取发货职能客户
                    QFilter purchasehold = new QFilter("blockedshipment", "=", "0");
                    QFilter bizfunction1 = new QFilter("bizfunction", "like", "%4%");
                    id = id.and(purchasehold).and(bizfunction1);
                    break;
                case "paymentcustomerid":
                    // 取付款职能客户
                    QFilter bizfunction2 = new QFilter("bizfunction", "like", "%3%");
                    id = id.and(bizfunction2);
                    break;
                // Other field names add no role filter, so only the status and enable checks
                // apply.
                default:
                    break;
            }

            DynamicObject otCustomer =
                    BusinessDataServiceHelper.loadSingleFromCache("bd_customer", new QFilter[] {id});
            if (otCustomer != null) {
                return otCustomer;
            } else if (((Long) customer.getPkValue()).equals(dynamicObject.getPkValue())) {
                return null;
            }
        }

        String bizfunction = customer.getString("bizfunction");
        if (StringUtils.isBlank(bizfunction)) {
            return null;
        }

        // For a field name not in the list, any customer with a non-blank bizfunction is returned
        // unchanged.
        switch (otherCustomer) {
            case "invoicecustomerid":
                if (customer.getBoolean("invoicehold") || !bizfunction.contains("2")) {
                    return null;
                }
                break;
            case "delivercustomerid":
                if (customer.getBoolean("blockedshipment") || !bizfunction.contains("4")) {
                    return null;
                }
                break;
            case "paymentcustomerid":
                if (!bizfunction.contains("3")) {
                    return null;
                }
                break;
            default:
                break;
        }
        return customer;
    }

    // 校验客户的业务职能
    public static boolean checkBizFunction(DynamicObject customer, String function) {
        if (customer == null) {
            return false;
        }
        // Reloads from cache only when the bizfunction property is missing from the passed object.
        if (!MetadataUtils.checkProperty(customer, "bizfunction")) {
            customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(),
                    "bd_customer");
        }

        String bizFunction = customer.getString("bizfunction");
        if (bizFunction == null) {
            return false;
        }

        // The check is a substring test, so function "2" matches a bizfunction of "123". A null
        // function gives false.
        return function != null && bizFunction.contains(function);
    }

    /**
     * 查询客户是否冻结订单
     * 
     * @param customer
     * @return 客户是否冻结订单
     */
    public static boolean isBlockedorder(DynamicObject customer) {

        // A null customer gives false, and a customer without the blockedorder property is
        // reloaded before the flag is read.
        if (customer != null && !MetadataUtils.checkProperty(customer, "blockedorder")) {
            customer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(),
                "bd_customer");
        }
        return (customer != null) && (customer.getBoolean("blockedorder"));
    }

}
