/*
 * Collects write-back log records as DynamicObjects of entity conm_writebackflow and saves them in
 * one background batch. Callers chain setters to describe one changed field, then call build with
 * a scene, which snapshots the current values into a new record and resets the per-record fields
 * for the next one. User name, trace id and operation date are taken once in the constructor, so
 * every record from one instance shares them. close submits the batch to the track-log thread
 * pool, and fail marks every collected record as failed, so fail belongs before close.
 */
package kd.scmc.conm.business.service.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class WriteBackFlowService implements AutoCloseable {

    private static final String CANCELRECORD = "flow_cancelrecord";
    /**
     * Entity type of each record that build creates and close saves.
     */
    private static final String FLOWENTITY = "conm_writebackflow";

    private String userName;

    private String billSign;
    private String entrySign;

    private Long billid;
    private String billNumber;
    private Long billEntryId;
    private int billSeq;

    private String field;
    private BigDecimal flow;
    private Long settleOrgId;
    private String traceID;
    private Date opdate;

    private List<DynamicObject> writeBackFlows;

    public static WriteBackFlowService createInstance() {
        return new WriteBackFlowService();
    }

    public WriteBackFlowService() {
        super();
        // Read from the request context of the constructing thread, not from the thread that later
        // saves.
        userName = RequestContext.get().getUserName();
        // A single space, not an empty string, is the default for both sign fields, and build
        // restores the same value.
        billSign = " ";
        entrySign = " ";
        billid = 0L;
        billEntryId = 0L;
        billNumber = "";
        traceID = RequestContext.get().getTraceId();
        opdate = TimeServiceHelper.now();
        writeBackFlows = new ArrayList<>();
    }

    public WriteBackFlowService setBillSign(String billSign) {
        this.billSign = billSign;
        return this;
    }

    public WriteBackFlowService setEntrySign(String entrySign) {
        this.entrySign = entrySign;
        return this;
    }

    public WriteBackFlowService setBillid(long billid) {
        this.billid = billid;
        return this;
    }

    public WriteBackFlowService setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
        return this;
    }

    public WriteBackFlowService setBillNumber(String billNumber) {
        this.billNumber = billNumber;
        return this;
    }

    public WriteBackFlowService setBillSeq(int billSeq) {
        this.billSeq = billSeq;
        return this;
    }

    public WriteBackFlowService setField(String field) {
        this.field = field;
        return this;
    }

    public WriteBackFlowService setFlow(BigDecimal flow) {
        this.flow = flow;
        return this;
    }

    public WriteBackFlowService setSettleOrgId(long settleOrgId) {
        this.settleOrgId = settleOrgId;
        return this;
    }

    public List<DynamicObject> getWriteBackFlows() {
        return writeBackFlows;
    }

    /**
     * Field names here must match the conm_writebackflow entity; result starts as 1 and fail sets
     * it to 0.
     */
    public void build(String scene) {
        DynamicObject writeBackFlow = BusinessDataServiceHelper.newDynamicObject(FLOWENTITY);
        writeBackFlow.set("scene", scene);
        writeBackFlow.set("billSign", this.billSign);
        writeBackFlow.set("entrySign", this.entrySign);
        writeBackFlow.set("billid", this.billid);
        writeBackFlow.set("billnumber", this.billNumber);
        writeBackFlow.set("billentryid", this.billEntryId);
        writeBackFlow.set("billseq", this.billSeq);
        writeBackFlow.set("field", this.field);
        writeBackFlow.set("flow", this.flow);
        writeBackFlow.set("settleorg", this.settleOrgId);
        writeBackFlow.set("traceid", this.traceID);
        writeBackFlow.set("username", this.userName);
        writeBackFlow.set("opname", "writeback");
        writeBackFlow.set("opdesc", "writeback purorder");
        writeBackFlow.set("opdate", this.opdate);
        writeBackFlow.set("result", "1");
        writeBackFlows.add(writeBackFlow);

        // Reset after adding, so a record that sets no entry sign or entry id gets the defaults
        // rather than the previous record's values; settleOrgId, traceID, userName and opdate are
        // not reset and carry over to later records.
        this.billSeq = 0;
        this.billSign = " ";
        this.entrySign = " ";
        this.billid = 0L;
        this.billEntryId = 0L;
        this.billNumber = "";
        this.field = "";
        this.flow = BigDecimal.ZERO;
    }

    @Override
    public void close() {
        // An empty list submits nothing. The lambda reads the list when the task runs, so it saves
        // whatever the list holds at that moment, on another thread.
        if (getWriteBackFlows().size() > 0) {
            // 日志保存多线程异步处理
            SCMCThread trackLogThread = SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG);
            trackLogThread.execute(() -> SaveServiceHelper.save(
                getWriteBackFlows().toArray(new DynamicObject[getWriteBackFlows().size()])));
        }
    }

    public void fail() {
        // Changes the same objects that close hands to the background save; records built after
        // this call still get result 1.
        getWriteBackFlows().forEach(flow -> flow.set("result", "0"));
    }

}
