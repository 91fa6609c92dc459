package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Replacement for the shared supply-chain module's dimension allocation: each written-back amount
 * is added to the "writebackamount" of the bill's dimension row ("dimentry") whose "mainentryid"
 * is the written row, and each allocation is reported to the consumer.
 */
public final class RecPayWriteBackHelper {
    private RecPayWriteBackHelper() {
    }

    /** One allocation made on a dimension row. */
    public static class WriteBackRecord {
        private final DynamicObject bill;
        private final DynamicObject row;
        private final BigDecimal flow;
        private final long settleOrgId;
        private final String scene;

        WriteBackRecord(DynamicObject bill, DynamicObject row, BigDecimal flow, long settleOrgId, String scene) {
            this.bill = bill;
            this.row = row;
            this.flow = flow;
            this.settleOrgId = settleOrgId;
            this.scene = scene;
        }

        public long getBillId() {
            return bill.getLong("id");
        }

        public String getBillNumber() {
            return bill.getString("billno");
        }

        public String getEntrySign() {
            return "dimentry";
        }

        public long getEntryId() {
            return row.getLong("id");
        }

        public int getBillSeq() {
            return row.getInt("seq");
        }

        public String getField() {
            return "writebackamount";
        }

        public BigDecimal getFlow() {
            return flow;
        }

        public long getSettleOrgId() {
            return settleOrgId;
        }

        public String getScene() {
            return scene;
        }
    }

    public static void writeBackAndAllocate(String entity, boolean isPrePay, String writeBackEntryKey,
            boolean alreadyWrittenBack, List<Map<String, Object>> params, Consumer<WriteBackRecord> consumer) {
        for (Map<String, Object> param : params) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(param.get("mainbillid"), entity);
            BigDecimal amount = (BigDecimal) param.get("amount");
            if (bill == null || amount == null) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("dimentry")) {
                if (row.getLong("mainentryid") == ((Number) param.get("mainbillentryid")).longValue()) {
                    row.set("writebackamount", row.getBigDecimal("writebackamount").add(amount));
                    SaveServiceHelper.save(new DynamicObject[] { bill });
                    Object settleOrg = param.get("settleorgid");
                    consumer.accept(new WriteBackRecord(bill, row, amount,
                            settleOrg == null ? 0L : ((Number) settleOrg).longValue(), (String) param.get("scene")));
                    break;
                }
            }
        }
    }
}
