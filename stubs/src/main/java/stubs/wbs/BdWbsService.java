/*
 * Finds the first stored project with the given number, then its WBS records, narrowed by number
 * when given, and returns a success flag with rows or an error message.
 */
package stubs.wbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Replacement for the host's WBS service: answers from "bd_project" records (number, name) and
 * "bd_wbs" records (project, number, name) in the store.
 */
public final class BdWbsService {
    private BdWbsService() {
    }

    public static Map<String, Object> queryBdWbs(String projectNumber, String wbsNumber) {
        Map<String, Object> result = new HashMap<>();
        List<DynamicObject> projects = DataStore.find("bd_project",
                new QFilter[] { new QFilter("number", "=", projectNumber) });
        if (projects.isEmpty()) {
            result.put("success", Boolean.FALSE);
            result.put("errorMsg", "project " + projectNumber + " does not exist");
            return result;
        }
        DynamicObject project = projects.get(0);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("project", "=", project.getPkValue()));
        if (wbsNumber != null) {
            filters.add(new QFilter("number", "=", wbsNumber));
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject wbs : DataStore.find("bd_wbs", filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = new HashMap<>();
            row.put("projectId", project.getPkValue());
            row.put("projectNumber", project.getString("number"));
            row.put("projectName", project.getString("name"));
            row.put("wbsId", wbs.getPkValue());
            row.put("wbsNumber", wbs.getString("number"));
            row.put("wbsName", wbs.getString("name"));
            data.add(row);
        }
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
