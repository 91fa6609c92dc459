/*
 * Gives the shared write-service executor the purchase-side services it runs.
 */
package kd.scmc.conm.business.service.writeback;

import java.util.Arrays;
import java.util.List;

import kd.scmc.conm.business.service.writeback.service.IWriteService;
import kd.scmc.conm.business.service.writeback.service.pur.PurPayHeadWriteService;
import kd.scmc.conm.business.service.writeback.service.pur.PurPrePayActualWriteService;
import kd.scmc.conm.business.service.writeback.service.pur.PurPrePayHeadWriteService;
import kd.scmc.conm.business.service.writeback.service.pur.PurPrePayWriteService;

/**
 * 采购合同付款反写执行器（应付、付款结算行）
 */
public class PurWriteServiceExecutor extends AbstractWriteServiceExecutor {

    @Override
    public List<IWriteService> register() {
        // Lists four services: prepayment, actual prepayment, prepayment head and payment head.
        // Arrays.asList makes the list fixed-size, so callers cannot add to it.
        return Arrays.asList(new PurPrePayWriteService(), new PurPrePayActualWriteService(),
                new PurPrePayHeadWriteService(), new PurPayHeadWriteService());
    }
}
