/*
 * Gives the shared write-service executor the sales-side services it runs.
 */
package kd.scmc.conm.business.service.writeback;

import java.util.Arrays;
import java.util.List;

import kd.scmc.conm.business.service.writeback.service.IWriteService;
import kd.scmc.conm.business.service.writeback.service.sal.SalPreRecActualWriteService;
import kd.scmc.conm.business.service.writeback.service.sal.SalPreRecHeadWriteService;
import kd.scmc.conm.business.service.writeback.service.sal.SalPreRecWriteService;
import kd.scmc.conm.business.service.writeback.service.sal.SalRecHeadWriteService;
import kd.scmc.conm.business.service.writeback.service.sal.SalRecPlanWriteService;

/**
 * 销售合同收款反写执行器（应收、收款结算行）
 */
public class SalWriteServiceExecutor extends AbstractWriteServiceExecutor {

    @Override
    public List<IWriteService> register() {
        // Lists five services: pre-receipt, actual pre-receipt, pre-receipt head, receipt head and
        // receipt plan. Arrays.asList makes the list fixed-size, so adding to it throws.
        return Arrays.asList(new SalPreRecWriteService(), new SalPreRecActualWriteService(),
                new SalPreRecHeadWriteService(), new SalRecHeadWriteService(), new SalRecPlanWriteService());
    }
}
