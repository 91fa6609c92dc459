package kd.sdk.scmc.conm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host SDK's extension point naming a contract's signature attachment panel. */
public interface ICustomPanelPlugin {
    String getAttachmentPanel(DynamicObject contract);
}
