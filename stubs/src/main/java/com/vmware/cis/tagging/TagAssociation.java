// Stands in for the TagAssociation service interface of VMware's vSphere Automation SDK (vAPI,
// cis.tagging): which tags are attached to which vCenter objects. Implementations come from the vAPI
// connection's createStub. Not VMware code.
package com.vmware.cis.tagging;

import com.vmware.vapi.std.DynamicID;

import java.util.List;

public interface TagAssociation {

    /** The identifiers of the tags attached to the object. */
    List<String> listAttachedTags(DynamicID objectId);

    void attach(String tagId, DynamicID objectId);
}
