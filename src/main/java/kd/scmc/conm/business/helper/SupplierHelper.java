/*
 * Resolves a supplier's related supplier, contact and address. getLinkmanObject reloads the
 * supplier from cache, walks its contact entries and loads the chosen contact record. getAddress
 * queries the supplier's address records whose invalid field is '0' and falls back to the
 * supplier's own address field. A null supplier gives null, or an empty string for the address.
 */
package kd.scmc.conm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商帮助类
 */
public class SupplierHelper {

    /**
     * 供应商上的关联供应商（供货、开票、收款）
     */
    public static DynamicObject getSupplierOriginal(DynamicObject supplier, String otherSupplier) {
        if (supplier == null) {
            return null;
        }
        // otherSupplier is the name of the related-supplier field; whatever it holds, null
        // included, is returned.
        return supplier.getDynamicObject(otherSupplier);
    }

    /**
     * 供应商的默认联系人，无默认时取第一个有效联系人
     */
    public static DynamicObject getLinkmanObject(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        DynamicObject supplierLinkMans = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(),
                "bd_supplier");
        // Requires that the supplier id has a bd_supplier record.
        DynamicObjectCollection linkmans = supplierLinkMans.getDynamicObjectCollection("entry_linkman");
        DynamicObject supplierLinkman = null;
        // The first valid default contact wins at once, and until then the first valid contact is
        // kept as the fallback. For example, [invalid default, valid A, valid default B] gives B,
        // and [valid A, valid B] gives A.
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if (isDefault && !invalid) {
                supplierLinkman = linkman;
                break;
            } else if (supplierLinkman == null && !invalid) {
                supplierLinkman = linkman;
            }
        }
        DynamicObject linkmanObject = null;
        // When no contact is valid, null is returned.
        if (supplierLinkman != null) {
            linkmanObject = BusinessDataServiceHelper.loadSingleFromCache(supplierLinkman.getPkValue(),
                    "bd_supplierlinkman");
        }
        return linkmanObject;
    }

    /**
     * 供应商的默认地址，无默认时取第一个有效地址，都没有时取供应商上的地址
     */
    public static String getAddress(DynamicObject supplier) {
        if (supplier == null) {
            return "";
        }
        QFilter id1 = new QFilter("supplierid", "in", supplier.getPkValue().toString());
        QFilter id2 = new QFilter("invalid", "=", "0");
        Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper
                .loadFromCache("bd_address", new QFilter[] { id1.and(id2) });
        String validAddress = "";
        // With several addresses and no default, the fallback depends on the iteration order of
        // the returned map.
        for (Map.Entry<Object, DynamicObject> entry : bd_address.entrySet()) {
            DynamicObject add = entry.getValue();
            if (add.getBoolean("default")) {
                return add.getString("detailaddress");
            } else if ("".equalsIgnoreCase(validAddress)) {
                validAddress = add.getString("detailaddress");
            }
        }
        // If no usable address is found, the supplier's bizpartner_address field is returned.
        return "".equalsIgnoreCase(validAddress) ? supplier.getString("bizpartner_address") : validAddress;
    }
}
