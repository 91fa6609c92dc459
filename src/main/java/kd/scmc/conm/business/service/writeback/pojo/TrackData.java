/*
 * Records the bill entity, bill id, entry id and row data that a write service located for one
 * settlement row.
 */
package kd.scmc.conm.business.service.writeback.pojo;

/**
 * 反写追踪节点：当前定位的单据、分录及结算行数据
 */
public class TrackData {

    private String curEntity;
    private Long curId;
    private Long curEntryId;
    private Object data;

    public String getCurEntity() {
        return curEntity;
    }

    public void setCurEntity(String curEntity) {
        this.curEntity = curEntity;
    }

    public Long getCurId() {
        return curId;
    }

    public void setCurId(Long curId) {
        this.curId = curId;
    }

    public Long getCurEntryId() {
        return curEntryId;
    }

    public void setCurEntryId(Long curEntryId) {
        this.curEntryId = curEntryId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * 是否定位到了单据
     */
    public boolean isNotEmpty() {
        // The entry id is not checked. A null or empty entity, or a null or zero id, counts as not
        // located; for example, conm_purcontract with id 0 is empty.
        return curEntity != null && !curEntity.isEmpty() && curId != null && curId != 0L;
    }
}
