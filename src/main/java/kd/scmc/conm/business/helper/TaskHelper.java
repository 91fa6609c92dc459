/*
 * Helpers for scheduled contract tasks: they run a bill operation quietly and tell the bill
 * creators when it fails. execOpAndSendErrorMsg runs the operation through executeOpIgnoreTip by
 * primary key. It then hands either every bill, on an exception, or only the bills not reported as
 * successful, on a failed result, to sendSysMsg. sendSysMsg groups bills by creator through
 * getUserBillInfo and sends one message per creator. The QFilter builders and selectFields provide
 * the query conditions and fields used to pick the bills for these tasks.
 */
package kd.scmc.conm.business.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scmc.conm.enums.BizReviewStatusEnum;
import kd.scmc.conm.enums.BizSignStatusEnum;
import kd.scmc.conm.enums.BizValidStatusEnum;
import kd.scmc.conm.enums.StatusEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class TaskHelper {

    private TaskHelper() {}

    /**
     * A shared static logger that records which bills were submitted and what each operation
     * returned.
     */
    private static Log log = LogFactory.getLog(TaskHelper.class);

    /*
     * 通用异常错误处理 参数：实体标识、操作编码、有权限及单据状态都符合的单据。 没权限的单据只记录日志。
     * 
     */
    public static void execOpAndSendErrorMsg(String entityName, String opKey, List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        OperationResult res = null;
        try {
            // Primary keys are collected in bill order and passed to the id-based overload.
            Object[] ids = bills.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
            log.info("实体 : " + entityName + ", 合法单据 ： " + Arrays.toString(ids));
            res = TaskHelper.executeOpIgnoreTip(opKey, entityName, ids);
            if (res != null) {
                log.info("实体: " + entityName + " 执行操作结果 : " + res.isSuccess() + ", " + res.getMessage());
            }
        } catch (Exception e) {
            // After an exception, res is still null, so every bill gets the failure message and
            // the partial-failure branch below is skipped.
            log.error("执行操作异常" + e.getMessage());
            sendSysMsg(bills,
                    MessageFormat.format(ResManager.loadKDString("自动任务失败：执行操作 {0}，{1}。", "TaskHelper_0",
                            "scmc-conm-business", new Object[0]), opKey, e.getMessage()),
                    false);
        }
        // Only bills whose primary key is missing from the result's success ids are messaged. For
        // example, with bills 1, 2 and 3 where only 2 succeeded, the creators of 1 and 3 are
        // notified.
        if (res != null && !res.isSuccess()) {// 向失败的单据发送消息（除去成功的单据）
            List<Object> sucessPKIds = res.getSuccessPkIds();
            List<DynamicObject> errorBills =
                    bills.stream().filter(dym -> !sucessPKIds.contains(dym.getPkValue())).collect(Collectors.toList());
            sendSysMsg(errorBills,
                    MessageFormat.format(ResManager.loadKDString("自动任务失败：执行操作 {0}，{1}。", "TaskHelper_0",
                            "scmc-conm-business", new Object[0]), opKey, res.getMessage()),
                    false);
        }
    }

    /*
     * 获取合法单据查询条件 参数: 无
     */
    public static List<QFilter> getValidQFilter() {
        // Selects audited bills whose validstatus is UNVALID. The signing status must be SIGN or
        // INACTIVE, and the review status must be PASS or INACTIVE.
        QFilter qfilter1 = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        QFilter qfilter2 = new QFilter("validstatus", "=", BizValidStatusEnum.UNVALID.getValue());
        QFilter qfilter4 = new QFilter("signstatus", "=", BizSignStatusEnum.SIGN.getValue());
        qfilter4.or(new QFilter("signstatus", "=", BizSignStatusEnum.INACTIVE.getValue()));
        QFilter qfilter5 = new QFilter("reviewstatus", "=", BizReviewStatusEnum.PASS.getValue());
        qfilter5.or(new QFilter("reviewstatus", "=", BizReviewStatusEnum.INACTIVE.getValue()));
        return new ArrayList<>(Arrays.asList(qfilter1, qfilter2, qfilter4, qfilter5));
    }

    /*
     * 获取所有生失效操作限制为 失效 的查询条件
     */
    public static List<QFilter> getUnValidQFilter() {
        QFilter qfilter1 = new QFilter("billstatus", "=", StatusEnum.AUDIT.getValue());
        // Same conditions as getValidQFilter, except that validstatus must be VALID.
        QFilter qfilter2 = new QFilter("validstatus", "=", BizValidStatusEnum.VALID.getValue());
        QFilter qfilter4 = new QFilter("signstatus", "=", BizSignStatusEnum.SIGN.getValue());
        qfilter4.or(new QFilter("signstatus", "=", BizSignStatusEnum.INACTIVE.getValue()));
        QFilter qfilter5 = new QFilter("reviewstatus", "=", BizReviewStatusEnum.PASS.getValue());
        qfilter5.or(new QFilter("reviewstatus", "=", BizReviewStatusEnum.INACTIVE.getValue()));
        return new ArrayList<>(Arrays.asList(qfilter1, qfilter2, qfilter4, qfilter5));
    }


    /*
     * 批量执行操作，忽略交互提示和校验
     * 
     * @param opKey : 操作标识
     * 
     * @param entityName : 实体标识
     * 
     * @param validBills : 有效计划单对象
     * 
     * @return OperationResult
     */
    public static OperationResult executeOpIgnoreTip(String opKey, String entityName, DynamicObject[] validBills) {
        // Returns null for a null or empty array, so callers must handle a null result.
        if (validBills == null || validBills.length == 0) {
            return null;
        }
        // Runs the operation as if the caller has the right, with no messages, no interaction and
        // no validation. WF is set to false.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");// 视为有操作权限
        option.setVariableValue("isshowmessage", "false");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignoreValidation", "true");// 忽略校验
        option.setVariableValue("WF", String.valueOf(false));
        return OperationServiceHelper.executeOperate(opKey, entityName, validBills, option);
    }


    /*
     * 批量执行操作前忽略错误提示，不校验操作权限
     * 
     * @param opKey : 操作标识
     * 
     * @param entityName : 实体标识
     * 
     * @param ids : 有效计划单PK
     * 
     * 
     */
    public static OperationResult executeOpIgnoreTip(String opKey, String entityName, Object[] ids) {
        // Same options as the array overload, but the operation is addressed by primary keys. Null
        // or empty ids return null.
        if (ids == null || ids.length == 0) {
            return null;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");// 视为有操作权限
        option.setVariableValue("isshowmessage", "false");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("ignoreValidation", "true");// 忽略校验
        option.setVariableValue("WF", String.valueOf(false));
        return OperationServiceHelper.executeOperate(opKey, entityName, ids, option);

    }

    /*
     * 发送系统消息给单据的创建人
     * 
     * @param bills : 需要发送消息的单据
     * 
     * @param message : 消息具体内容
     * 
     * @param isSuccess : 是否是成功的消息提示
     * 
     */
    public static void sendSysMsg(List<DynamicObject> bills, String message, boolean isSuccess) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        String sucStr = isSuccess ? ResManager.loadKDString("任务成功", "TaskHelper_1", "scmc-conm-business", new Object[0])
                : ResManager.loadKDString("任务失败", "TaskHelper_2", "scmc-conm-business", new Object[0]);
        MessageInfo msgInfo = new MessageInfo();
        // 设置消息的通知类型
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // The title and entity number come from the first bill, so all bills are assumed to be of
        // one entity type.
        LocaleString title = bills.get(0).getDataEntityType().getDisplayName();
        // 设置消息的归属实体
        msgInfo.setEntityNumber(bills.get(0).getDataEntityType().getName());
        // 按创建人汇总单据编号
        Map<Long, List<String>> map = TaskHelper.getUserBillInfo(bills);
        // One message object is reused, and its receiver, title and content are reset for each
        // creator before sending.
        for (Map.Entry<Long, List<String>> e : map.entrySet()) {
            msgInfo.setUserIds(Collections.singletonList(e.getKey())); // 消息的接收人
            msgInfo.setTitle(title.getLocaleValue() + sucStr);// 消息的标题
            // The content is the list's text form followed by the message, for example "[SC-001,
            // SC-002] " plus the message.
            msgInfo.setContent(e.getValue() + " " + message); // 消息的内容
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }

    /*
     * 根据单据类型上的参数过滤单据
     * 
     * @param allBills : 需要过滤的单据
     * 
     * @param parmKey: 参数标识
     * 
     * @param parmValue : 参数值
     * 
     * @return 过滤后的单据
     * 
     */
    @Deprecated
    public static List<DynamicObject> filterBillBySysParm(List<DynamicObject> allBills, String parmKey,
            Object parmValue) {
        // If the list is null or empty, or parmValue is null, the input is returned as it is,
        // without filtering.
        if (allBills == null || allBills.isEmpty() || parmValue == null) {
            return allBills;
        }
        // Drops null bills and bills without a type, then keeps only those whose type field
        // parmKey equals parmValue.
        return allBills.stream().filter(dym -> dym != null && dym.getDynamicObject("type") != null).filter(dym -> {
            DynamicObject type = dym.getDynamicObject("type");
            return parmValue.equals(type.get(parmKey));
        }).collect(Collectors.toList());
    }

    /*
     * 生失效合同所需要的select 字段
     * 
     * @return 字段名
     */
    public static List<String> selectFields() {
        // Lists the six header fields read when loading bills for valid or invalid tasks.
        ArrayList<String> selectList = new ArrayList<>(15);
        selectList.add("org");
        selectList.add("billno");
        selectList.add("billstatus");
        selectList.add("creator");
        selectList.add("auditor");
        selectList.add("type");
        return selectList;
    }

    /*
     * 获取每个创建人相关的单据信息
     * 
     * @param bills : 单据信息
     * 
     * @return map : key 单据创建人， value 创建人相关的单据编号list
     * 
     */
    private static Map<Long, List<String>> getUserBillInfo(List<DynamicObject> bills) {
        Map<Long, List<String>> map = new HashMap<>(16);
        if (bills == null || bills.isEmpty()) {
            return map;
        }
        for (DynamicObject bill : bills) {
            DynamicObject creator = bill.getDynamicObject("creator");
            // Bills with no creator are skipped, so their creators receive no message.
            if (creator == null) {
                continue;
            }
            Long userId = (Long) creator.getPkValue();
            String billNo = bill.getString("billno");
            // Groups bill numbers under each creator's id, keeping the order in which the bills
            // arrive.
            List<String> billNos = map.get(userId);
            if (billNos == null) {
                billNos = new ArrayList<>();
                billNos.add(billNo);
            } else {
                billNos.add(billNo);
            }
            map.put(userId, billNos);
        }
        return map;
    }
}
