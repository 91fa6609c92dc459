package kd.scmc.conm.business.service.cooperate.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.conm.business.service.cooperate.ICooperateService;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CooperateServiceExecutor {
    private static Log log = LogFactory.getLog(CooperateServiceExecutor.class);
    /**
     * 立即执行，操作人取当前请求上下文中的用户
     *
     * @param bills 单据集合
     * @param entity 业务实体
     * @param event 事件类型
     */
    public static CooperateResponse sync(List<DynamicObject> bills,String entity,String event) {
        // The operator is the current request user, the time is now, and no extra data is passed.
        return sync(bills,entity,event,Long.valueOf(RequestContext.get().getCurrUserId()),new Date(),null);
    }

    /**
     * 立即执行
     *
     * @param bills 单据集合
     * @param entity 业务实体
     * @param event 事件类型
     * @param operator 用户id
     * @param opTime 操作时间
     */
    public static CooperateResponse sync(List<DynamicObject> bills,String entity,String event,Long operator,Date opTime) {
        // Delegates with null extra data.
        return sync(bills,entity,event,operator,opTime,null);
    }


    /**
     * 立即执行，操作人取当前请求上下文中的用户
     *
     * @param bills 单据集合
     * @param entity 业务实体
     * @param event 事件类型
     * @param data 附加数据
     */
    public static CooperateResponse sync(List<DynamicObject> bills,String entity,String event,Map<String , Object> data) {
        ICooperateService service = getService();
        // Same defaults as the first overload, but the caller's extra data is forwarded.
        return service.sync(bills,entity,event,RequestContext.get().getCurrUserId(),new Date(),data);
    }

    /**
     * 立即执行
     *
     * @param bills 单据集合
     * @param entity 业务实体
     * @param event 事件类型
     * @param operator 用户id
     * @param opTime 操作时间
     * @param data 附加数据
     */
    public static CooperateResponse sync(List<DynamicObject> bills,String entity,String event,Long operator,Date opTime, Map<String , Object> data) {
        ICooperateService service = getService();
        return service.sync(bills,entity,event,operator,opTime,data);
    }


    /**
     * A new service instance is built on every call, so no state carries over between syncs.
     */
    private static ICooperateService getService() {
        return new DefaultCooperateServiceImpl();
    }
}
