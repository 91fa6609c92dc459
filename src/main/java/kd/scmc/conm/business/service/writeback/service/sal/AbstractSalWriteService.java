/*
 * Shared base for the sales-contract write-back services, which supply `match` and `update`
 * themselves. `prepareProperty` adds the contract header, material-entry and payment-entry fields
 * a caller should load. `track` decides which bill and entry a settlement record points at and
 * returns it as a `TrackData` node. `updateTax` walks those nodes and splits or rolls back tax
 * stub records. It is gated by `needUpdateTax`, which returns false here, so it changes nothing
 * unless a subclass overrides that hook. `trackLog` is one static logger that subclasses use to
 * record each old and new amount.
 */
package kd.scmc.conm.business.service.writeback.service.sal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.taxc.TaxCalcTypeEnum;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.tracingtax.ScmTracingTaxHelper;
import kd.mpscmm.msbd.common.pojo.tracingtax.TaxRecordWrapper;
import kd.scmc.conm.business.service.writeback.WriteBackTaxFlowService;
import kd.scmc.conm.business.service.writeback.WriteLogService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.service.IWriteService;

/**
 * 销售合同回写抽象服务,用于一些公用方法的抽取
 */
public abstract class AbstractSalWriteService implements IWriteService {
    /**
     * One instance shared by every subclass and every call, because it is static; subclasses write
     * the old and new value of each changed amount here.
     */
    public static WriteLogService trackLog = new WriteLogService();

    /**
     * Only used to record an exception thrown while `updateTax` runs.
     */
    private static final Log log = LogFactory.getLog("AbstractSalWriteService");

    @Override
    public void prepareProperty(List<String> selectFields) {
        // Appends to the caller's list, so the list must be mutable; names already present are
        // added again, since nothing checks for duplicates.
        selectFields.add("billno");
        selectFields.add("customer");
        selectFields.add("prereceiptallamount");
        selectFields.add("receiptallamount");
        selectFields.add("billentry.id");
        selectFields.add("billentry.entrysettleorg");
        selectFields.add("payentry.id");
        selectFields.add("payentry.seq");
        selectFields.add("payentry.recentrysettleorg");
        selectFields.add("payentry.joinpayamount");
        selectFields.add("payentry.paidamount");
    }

    @Override
    public TrackData track(Map<String, Object> data) {
        // Every value is cast straight from the map, so a value of the wrong type throws
        // `ClassCastException`; a missing key just gives null.
        String accessType = (String) data.get("accessType");
        String settleRelation = (String) data.get("settleRelation");
        Long contractID = (Long) data.get("contractID");
        Long contractEntryID = (Long) data.get("contractEntryID");
        String recMainBillEntity = (String) data.get("recMainBillEntity");
        Long recMainBillID = (Long) data.get("recMainBillID");
        Long recMainBillEntryID = (Long) data.get("recMainBillEntryID");
        String arMainBillEntity = (String) data.get("arMainBillEntity");
        Long arMainBillID = (Long) data.get("arMainBillID");
        Long arMainBillEntryID = (Long) data.get("arMainBillEntryID");

        TrackData node = new TrackData();

        String mainBillEntity = null;
        Long mainBillId = null;
        Long mainBillEntryId = null;
        // The receivable (ar*) main bill is used unless the access type is REC or the settle
        // relation is recclearing or recpaysettle. Example: accessType "AR" with settleRelation
        // "recsettle" takes the ar* fields; accessType "REC" takes the rec* fields.
        if (!"REC".equals(accessType) && !"recclearing".equals(settleRelation) && !"recpaysettle".equals(settleRelation)) {
            //其他的根据应收主单定位
            mainBillEntity = arMainBillEntity;
            mainBillId = arMainBillID;
            mainBillEntryId = arMainBillEntryID;
        } else {
            //收款单结算的情况、其他场景，根据预收主单定位
            mainBillEntity = recMainBillEntity;
            mainBillId = recMainBillID;
            mainBillEntryId = recMainBillEntryID;
        }
        // Order of preference: first the located main bill if it is a sales contract with a
        // non-zero id, then the linked contract id, then the main bill as it is. Example: main
        // bill sm_salorder id 5 with contractID 9 gives node conm_salcontract/9 with the linked
        // contract entry id.
        if (mainBillId != null && mainBillId != 0L && ("conm_salcontract").equals(mainBillEntity)) {
            //定位的是销售合同
            node.setCurEntity(mainBillEntity);
            node.setCurId(mainBillId);
            node.setCurEntryId(mainBillEntryId);
        } else if (contractID != null && contractID != 0L) {
            //没有定位到合同，使用关联合同
            node.setCurEntity("conm_salcontract");
            node.setCurId(contractID);
            node.setCurEntryId(contractEntryID);
        } else {
            //其他情况按主单定位
            node.setCurEntity(mainBillEntity);
            node.setCurId(mainBillId);
            node.setCurEntryId(mainBillEntryId);
        }
        return node;
    }

    @Override
    public void updateTax(DynamicObject bill,
                          List<TrackData> nodes,
                          Map<Long, TaxRecordWrapper> taxRecordMap,
                          WriteBackTaxFlowService writeBackTaxFlowService) {
        // Any exception inside the loop is caught and logged at info level. It does not propagate,
        // so the remaining nodes are skipped, while stubs already marked dirty stay marked.
        try{
            for (TrackData node : nodes) {
                Map<String,Object> leafData = (Map)node.getData();
                String scene = (String)leafData.get("scene");

                //如果不需要更新税金
                if(!needUpdateTax(bill,node,leafData,scene)){
                    continue;
                }
                //1.校验是否需要更新 taxRecordMap必须
                if(taxRecordMap == null || taxRecordMap.isEmpty()){
                    continue;
                }
                //2.获取结算单金额
                BigDecimal settleAmount = (BigDecimal)leafData.get("amount");
                // A missing or zero settlement amount leaves the stub unchanged; the sign of a
                // non-zero amount picks split or rollback below.
                if(settleAmount == null || settleAmount.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                //- 3.分录取价模式
                String taxCalcTypeKey = this.getTaxCalcType_key();
                TaxRecordWrapper taxRecordWrapper = null;
                Long contractEntryID = (Long)leafData.get("contractEntryID");
                // The stub is looked up by the leaf's contract entry id first, then by the node's
                // current entry id. Example: contractEntryID 0 and curEntryId 7 gives
                // `taxRecordMap.get(7)`.
                if(contractEntryID!=null && contractEntryID!=0L){
                    taxRecordWrapper = taxRecordMap.get(contractEntryID);
                }
                if(taxRecordWrapper == null){
                    Long curEntryId = node.getCurEntryId();
                    if(curEntryId!=null && curEntryId!=0L){
                        taxRecordWrapper = taxRecordMap.get(curEntryId);
                    }
                }
                //未找到存根则跳过
                if(taxRecordWrapper == null){
                    continue;
                }
                DynamicObject taxRecord = taxRecordWrapper.getTaxRecord();
                //- 4.调用赋值
                // 4.1.交易存根记录
                // 4.1.1.交易存根记录分录
                List<Map<String,Object>> tradingTaxRecords = (List<Map<String,Object>>)leafData.get("tradingtaxrecord");
                if(tradingTaxRecords == null || tradingTaxRecords.isEmpty()){
                    continue;
                }else{
                    // Gathers entries from every trading stub record whose calculation type equals
                    // the name of `TaxCalcTypeEnum.adv`; entries of any other type are dropped.
                    List<Map<String,Object>> allYEntries = new ArrayList<>();
                    for(Map<String,Object> yRecord : tradingTaxRecords){
                        if(yRecord == null){
                            continue;
                        }
                        List<Map<String,Object>> yEntries = (List<Map<String,Object>>)yRecord.get("tradingtaxentry");
                        if(yEntries == null || yEntries.isEmpty()){
                            continue;
                        }else{
                            //遍历存根分录列表
                            for(Map<String,Object> yEntry : yEntries){
                                String yEntryTaxCalcType = (String)yEntry.get(taxCalcTypeKey);
                                if(TaxCalcTypeEnum.adv.name().equals(yEntryTaxCalcType)){
                                    allYEntries.add(yEntry);
                                }
                            }
                        }
                    }
                    if(allYEntries.isEmpty()){
                        continue;
                    }
                    // A positive amount splits the stub and a negative one rolls it back. The
                    // wrapper is marked dirty only when the helper returns true.
                    if(settleAmount.compareTo(BigDecimal.ZERO) > 0){
                        //调用 -> kd.mpscmm.msbd.business.helper.tracingtax.ScmTracingTaxHelper.splitTaxRecord
                        if(ScmTracingTaxHelper.splitTaxRecord(taxRecord,allYEntries)){
                            taxRecordWrapper.markDirty();
                        }
                    }else{
                        //调用 -> kd.mpscmm.msbd.business.helper.tracingtax.ScmTracingTaxHelper.rollbackTaxRecord
                        if(ScmTracingTaxHelper.rollbackTaxRecord(taxRecord,allYEntries)){
                            taxRecordWrapper.markDirty();
                        }
                    }
                }
            }
        }catch(Exception e){
            log.info("更新税金失败: ", e);
        }
    }

    /**
     * Key of the calculation-type value inside each trading stub entry map.
     */
    private String getTaxCalcType_key() {
        return "taxcalctype";
    }

    /**
     * Hook that lets a subclass opt a node into tax updating; the default false turns `updateTax`
     * off for the whole class.
     */
    protected boolean needUpdateTax(DynamicObject bill,
                                    TrackData node,
                                    Map<String, Object> leafData,
                                    String scene) {
        return false;
    }
}
