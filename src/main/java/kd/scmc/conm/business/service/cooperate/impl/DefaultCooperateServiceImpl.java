/*
 * Implements sync by turning the bills into parallel lists of primary keys and bill numbers. It
 * packs these with the event details into a request map, calls the CooperateService sync service
 * of the conm app, and maps the returned map onto a CooperateResponse.
 */
package kd.scmc.conm.business.service.cooperate.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.business.service.cooperate.ICooperateService;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 默认协同服务：通过微服务把单据事件交给协同方，并返回其应答
 */
public class DefaultCooperateServiceImpl implements ICooperateService {

    @Override
    public CooperateResponse sync(List<DynamicObject> bills, String entity, String event, Long operator,
            Date opTime, Map<String, Object> data) {
        List<Object> billIds = new ArrayList<>();
        List<String> billNos = new ArrayList<>();
        // A null bill list sends empty id and number lists.
        if (bills != null) {
            for (DynamicObject bill : bills) {
                // Ids and numbers are added together, so index i of both lists refers to the same
                // bill.
                billIds.add(bill.getPkValue());
                billNos.add(bill.getString("billno"));
            }
        }
        Map<String, Object> request = new HashMap<>();
        request.put("entity", entity);
        request.put("billIds", billIds);
        request.put("billNos", billNos);
        request.put("event", event);
        request.put("operator", operator);
        request.put("opTime", opTime);
        request.put("data", data);
        @SuppressWarnings("unchecked")
        Map<String, Object> answer = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "conm",
                "CooperateService", "sync", request);
        CooperateResponse response = new CooperateResponse();
        // Success holds only when the answer contains Boolean.TRUE; a missing key or the string
        // "true" counts as failure.
        response.setSuccess(Boolean.TRUE.equals(answer.get("success")));
        // message must be a String or absent; any other type makes the cast throw.
        response.setMessage((String) answer.get("message"));
        response.setData(answer.get("data"));
        return response;
    }
}
