package kd.scmc.conm.business.service.writeback.service.pur;

import java.util.List;
import java.util.Map;

import kd.scmc.conm.business.service.writeback.WriteLogService;
import kd.scmc.conm.business.service.writeback.pojo.TrackData;
import kd.scmc.conm.business.service.writeback.service.IWriteService;

/**
 * 采购合同回写抽象服务,用于一些公用方法的抽取
 */
public abstract class AbstractPurWriteService implements IWriteService {
    /**
     * Shared by every purchase write service. Each changed field is logged through it with its old
     * and new value.
     */
    public static WriteLogService trackLog = new WriteLogService();

    /**
     * Adds the fields that track and the subclass update methods read from the loaded contract.
     */
    @Override
    public void prepareProperty(List<String> selectFields) {
        selectFields.add("billno");
        selectFields.add("supplier");
        selectFields.add("paidallamount");
        selectFields.add("paidpreallamount");
        selectFields.add("billentry.id");
        selectFields.add("billentry.entrysettleorg");
        selectFields.add("payentry.id");
        selectFields.add("payentry.seq");
        selectFields.add("payentry.joinpayamount");
        selectFields.add("payentry.paidamount");
    }

    @Override
    public TrackData track(Map<String, Object> data) {
        String settleRelation = (String) data.get("settleRelation");
        Long contractID = (Long) data.get("contractID");
        Long contractEntryID = (Long) data.get("contractEntryID");

        String mainBillEntity;
        Long mainBillId;
        Long mainBillEntryId;
        // A settlement on the payment side is located by the pay main bill, everything else by
        // the main bill.
        if ("payrecsettle".equals(settleRelation) || "payself".equals(settleRelation)) {
            mainBillEntity = (String) data.get("payMainBillEntity");
            mainBillId = (Long) data.get("payMainBillID");
            mainBillEntryId = (Long) data.get("payMainBillEntryID");
        } else {
            mainBillEntity = (String) data.get("mainBillEntity");
            mainBillId = (Long) data.get("mainBillID");
            mainBillEntryId = (Long) data.get("mainBillEntryID");
        }
        TrackData node = new TrackData();
        if (mainBillId != null && mainBillId != 0L && "conm_purcontract".equals(mainBillEntity)) {
            node.setCurEntity(mainBillEntity);
            node.setCurId(mainBillId);
            node.setCurEntryId(mainBillEntryId);
        } else if (contractID != null && contractID != 0L) {
            node.setCurEntity("conm_purcontract");
            node.setCurId(contractID);
            node.setCurEntryId(contractEntryID);
        } else {
            node.setCurEntity(mainBillEntity);
            node.setCurId(mainBillId);
            node.setCurEntryId(mainBillEntryId);
        }
        return node;
    }
}
