/*
 * Names two entry collections of a contract and, for each one, the key under which
 * fillDimAllocateParams stores the entry id in the leaf data.
 */
package kd.scmc.conm.business.service.writeback.pojo;

public enum WriteBackEntryKey {
    /**
     * 单据体
     */
    BILL_ENTRY("billentry", "billentryid"),
    /**
     * 付款计划
     */
    PAY_ENTRY("payentry", "recplanentryid");
    /**
     * 头部entry order中的key
     */
    private final String entryKey;
    /**
     * 头部entry order中单据id key
     */
    private final String entryIdKey;

    WriteBackEntryKey(String entryKey, String entryIdKey){
        this.entryKey = entryKey;
        this.entryIdKey = entryIdKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getEntryIdKey() {
        return entryIdKey;
    }
}
