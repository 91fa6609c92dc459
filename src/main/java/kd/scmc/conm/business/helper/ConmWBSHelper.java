/*
 * Keeps a document row's WBS and project fields in step and limits the WBS picker to the row's
 * project. The WBS data comes from the "bd" business service's queryBdWbs. A page-cache flag set
 * by changeWBSWithProject is read back through isWbsTriggeredProjectChange. This lets the project
 * change caused by picking a WBS be told apart from a project change made by hand, so the chosen
 * WBS is not cleared again.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.business.pojo.ConmWBSParam;

public class ConmWBSHelper {

    /**
     * While this page-cache key holds "true", a project change is being written because of a WBS
     * pick.
     */
    private static final String STOP_CLEAR_WBS = "stopClearWBS";

    /**
     * 是否由 wbs 触发的项目变化（此时不清空WBS）
     * @param view 单据视图
     * @return boolean
     */
    public static boolean isWbsTriggeredProjectChange(IFormView view){
        // Any cache value other than the exact string "true", including no value, counts as false.
        return "true".equals(view.getPageCache().get(STOP_CLEAR_WBS));
    }

    /**
     * 清空WBS
     * @param row 行
     * @param view 单据视图
     */
    public static void clearWBS(int row, IFormView view, String wbsKey){
        // setValue updates the model, and updateView refreshes that cell on the form.
        IDataModel model = view.getModel();
        model.setValue(wbsKey,null,row);
        view.updateView(wbsKey,row);
    }

    /**
     * WBS 值变化 触发项目更新
     * @param value 值
     * @param row 行
     * @param view 视图
     */
    public static void changeWBSWithProject(Object value, int row, IFormView view, String projectKey){
        IDataModel model = view.getModel();
        // A null value (WBS cleared) leaves the project unchanged.
        if (value != null) {
            DynamicObject dy = (DynamicObject) value;
            DynamicObject project = dy.getDynamicObject("project");
            //设置项目前，将wbs视图字段改变事件触发的清除wbs标志置为 true
            view.getPageCache().put(STOP_CLEAR_WBS, "true");
            // finally removes the flag even if setValue throws, so later manual project changes
            // still clear the WBS.
            try{
                model.setValue(projectKey,project,row);
            }finally{
                //完成项目值的写入操作，清除wbs视图字段改变事件触发的清除wbs标志
                view.getPageCache().remove(STOP_CLEAR_WBS);
            }
            view.updateView(projectKey, row);
            // The field named projectKey + "name" is refreshed along with the project field.
            view.updateView(projectKey + "name", row);
        }
    }

    /**
     * F7 WBS
     * 按当前项目重新设置过滤条件，替换之前的过滤条件
     *
     * @param showParameter 显示参数
     * @param row 行
     * @param model 模型
     */
    public static void beforeF7WBS(ListShowParameter showParameter, int row, IDataModel model, String projectKey){
        DynamicObject project = (DynamicObject)model.getValue(projectKey,row);
        QFilter qFilter = getF7WBSFilter(project);
        // The filter is replaced, not appended to. With no project the filter is set to null.
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * WBS F7 过滤规则
     * @param project 项目
     * @return 过滤条件
     */
    private static QFilter getF7WBSFilter(DynamicObject project){
        if (project != null) {
            String projectNumber = project.getString("number");
            // Only the project number is passed, and TRUE asks for the WBS rows, whose ids become
            // the allowed set.
            ConmWBSParam param = ConmWBSHelper.queryBdWbs(projectNumber, null, Boolean.TRUE);
            List<Long> wbsIds = param.getConmWBSList().stream().map(ConmWBSParam.ConmWBS::getWbsId).collect(Collectors.toList());
            return new QFilter("id", "in", wbsIds);
        }
        return null;
    }


    /**
     * wbs 数据获取逻辑
     * @param projectNumber 编号
     * @return 结果
     */
    public static ConmWBSParam queryBdWbs(String projectNumber,String WBSNumber, Boolean isReturnWBS){
        // The last three of the five service arguments are passed as null.
        @SuppressWarnings("unchecked")
        Map<String,Object> resultMap = (Map) DispatchServiceHelper.invokeBizService("bd", "bd", "BdWbsService",
                "queryBdWbs", new Object[]{projectNumber, WBSNumber, null, null,null});
        return convertImWBSParam(resultMap, projectNumber, isReturnWBS);
    }

    /**
     * 构建wbs对象信息
     * @param param 项目信息，为空时新建
     * @param dataMap 数据
     * @return 填入项目信息后的对象
     */
    private static ConmWBSParam convertImWBSParam(ConmWBSParam param, Map<String, Object> dataMap) {
        if (param == null) {
            param = new ConmWBSParam();
        }
        param.setProjectId((Long) dataMap.get("projectId"));
        param.setProjectNumber((String) dataMap.get("projectNumber"));
        param.setProjectName((String) dataMap.get("projectName"));
        return param;
    }

    /**
     * @param resultMap 数据结构
     * @param projectNum 项目
     * @param isReturnWBS 返回wbs
     * @return ConmWBSParam
     */
    private static ConmWBSParam convertImWBSParam(Map<String,Object> resultMap, String projectNum, Boolean isReturnWBS) {
        // An empty reply gives a blank ConmWBSParam with no project fields set.
        if (resultMap.isEmpty()) {
            return new ConmWBSParam();
        }
        Boolean isSuccess = (Boolean) resultMap.get("success");
        // The cast needs "success" to be present. A false value returns a param that holds only
        // the project number and the service's error message.
        if (!isSuccess) {
            String errorMsg = (String) resultMap.get("errorMsg");
            return new ConmWBSParam(projectNum, errorMsg);
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>) resultMap.get("data");
        if (data != null && !data.isEmpty()) {
            ConmWBSParam param = new ConmWBSParam(projectNum, null);
            List<ConmWBSParam.ConmWBS> imWBSList = new ArrayList<>(data.size());
            for (Map<String, Object> dataMap : data) {
                // Project fields are copied from the first row, while the project id is still null.
                if (param.getProjectId() == null){
                    param = convertImWBSParam(param,dataMap);
                }
                // When isReturnWBS is false the loop only fills the project fields, and the list
                // set below stays empty.
                if (!isReturnWBS) {
                    continue;
                }
                ConmWBSParam.ConmWBS wbs = new ConmWBSParam.ConmWBS();
                wbs.setWbsId((Long) dataMap.get("wbsId"));
                wbs.setWbsNumber((String) dataMap.get("wbsNumber"));
                wbs.setWbsName((String) dataMap.get("wbsName"));
                imWBSList.add(wbs);
            }
            param.setConmWBSList(imWBSList);
            return param;
        }
        // A successful reply without data rows gives a blank ConmWBSParam, the same as an empty
        // reply.
        return new ConmWBSParam();
    }

}
