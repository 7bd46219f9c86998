// Stands in for the Tag service interface of VMware's vSphere Automation SDK (vAPI, cis.tagging):
// the tags of a vCenter. Implementations come from the vAPI connection's createStub. Not VMware code.
package com.vmware.cis.tagging;

import java.util.List;

public interface Tag extends TagTypes {

    /** The identifiers of all tags. */
    List<String> list();

    TagModel get(String tagId);

    /** Creates a tag and returns its identifier. */
    String create(CreateSpec createSpec);
}
