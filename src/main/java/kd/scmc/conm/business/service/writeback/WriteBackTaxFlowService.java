/*
 * Has the same factory and AutoCloseable shape as the flow service, but close does nothing.
 */
package kd.scmc.conm.business.service.writeback;

public class WriteBackTaxFlowService implements AutoCloseable {

    public static WriteBackTaxFlowService createInstance() {
        return new WriteBackTaxFlowService();
    }

    @Override
    public void close() {

    }
}
