/*
 * Declares a single sync operation that sends a bill event, with its entity, operator, time and
 * extra data, to a cooperating party and returns the party's reply.
 */
package kd.scmc.conm.business.service.cooperate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 合同协同服务：把单据事件同步给协同方
 */
public interface ICooperateService {

    CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Long operator, Date opTime,
            Map<String, Object> data);
}
