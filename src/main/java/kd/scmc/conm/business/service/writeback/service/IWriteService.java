/*
 * Contract for one write-back scenario that moves settlement data into a contract bill. Each
 * implementation decides in match whether a data map belongs to it, usually tagging the map with a
 * scene. It then turns the map into TrackData nodes, which update applies to the bill while
 * logging each change to the shared WriteBackFlowService. updateTax does nothing by default.
 */
package kd.scmc.conm.business.service.writeback.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;
import kd.scmc.conm.business.service.writeback.WriteBackFlowService;
import kd.scmc.conm.business.service.writeback.WriteBackTaxFlowService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.pojo.WriteBackEntryKey;

public interface IWriteService {


    /**
     * 对场景数据进行预处理（本次上游关键查找）
     */
    void prepareProperty(List<String> dataList);

    /**
     * TRACK之前匹配
     */
    boolean match(Map<String, Object> data) ;

    /**
     * 把结算单字段回溯成采购字段
     * 追溯不一定一定到关联合同的cn，也可能只到cn的上游业务单据(如果关联多个上游单据，那么假定他们的价格是一致的)，这样就直接将当前结算单明细的body或tail部分返回了
     */
    TrackData track(Map<String, Object> data);
    /**
     * 核心回写
     */
    void update(DynamicObject bill, List<TrackData> nodes, WriteBackFlowService writeBackFlowService);

    /**
     * 回写税票记录
     */
    default void updateTax(DynamicObject bill,List<TrackData> nodes, Map<Long, TaxRecordWrapper> taxRecordMap,
                           WriteBackTaxFlowService writeBackFlowService){};



    /**
     * Changes leafData in place and overwrites any earlier values. The id key follows the entry
     * key: PAY_ENTRY stores the id under recplanentryid and sets writeBackEntryKey to payentry.
     */
    default void fillDimAllocateParams(Map<String, Object> leafData, WriteBackEntryKey entryKey,
                                           Long entryId, boolean isPrePay, boolean alreadyWrittenBack) {
        leafData.put(entryKey.getEntryIdKey(), entryId);
        leafData.put("isPrePay", isPrePay);
        leafData.put("writeBackEntryKey", entryKey.getEntryKey());
        leafData.put("alreadyWrittenBack", alreadyWrittenBack);
    }

}
