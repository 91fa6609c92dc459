package kd.scmc.conm.business.service.writeback;

import java.util.List;
import java.util.Map;

/**
 * 结算反写执行器
 */
public interface IExecutor {

    /**
     * 按结算行反写合同
     */
    void execute(List<Map<String, Object>> rows);
}
