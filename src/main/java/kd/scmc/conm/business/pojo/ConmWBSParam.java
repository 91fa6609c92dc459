/*
 * Carries one project's id, number and name, its WBS list and an error message. The two-argument
 * constructor builds an error result holding only the number and the message. The WBS list is
 * never null, because it starts empty and setConmWBSList replaces null with a new empty list.
 * Callers can therefore add to getConmWBSList directly.
 */
package kd.scmc.conm.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 项目及其WBS信息
 */
public class ConmWBSParam {

    private Long projectId;
    private String projectNumber;
    private String projectName;
    /**
     * There is no setter for this field; only the two-argument constructor sets it, so it is null
     * otherwise.
     */
    private String errorMsg;
    private List<ConmWBS> conmWBSList = new ArrayList<>();

    public ConmWBSParam() {
    }

    public ConmWBSParam(String projectNumber, String errorMsg) {
        this.projectNumber = projectNumber;
        this.errorMsg = errorMsg;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns the live list, so any change made through it changes this object.
     */
    public List<ConmWBS> getConmWBSList() {
        return conmWBSList;
    }

    public void setConmWBSList(List<ConmWBS> conmWBSList) {
        this.conmWBSList = conmWBSList == null ? new ArrayList<>() : conmWBSList;
    }

    /**
     * WBS
     */
    public static class ConmWBS {
        /**
         * Id, number and name of one WBS element of the project, each null until it is set.
         */
        private Long wbsId;
        private String wbsNumber;
        private String wbsName;

        public Long getWbsId() {
            return wbsId;
        }

        public void setWbsId(Long wbsId) {
            this.wbsId = wbsId;
        }

        public String getWbsNumber() {
            return wbsNumber;
        }

        public void setWbsNumber(String wbsNumber) {
            this.wbsNumber = wbsNumber;
        }

        public String getWbsName() {
            return wbsName;
        }

        public void setWbsName(String wbsName) {
            this.wbsName = wbsName;
        }
    }
}
