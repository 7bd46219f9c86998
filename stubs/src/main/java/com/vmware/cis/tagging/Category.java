// Stands in for the Category service interface of VMware's vSphere Automation SDK (vAPI,
// cis.tagging): the tag categories of a vCenter. Implementations come from the vAPI connection's
// createStub. Not VMware code.
package com.vmware.cis.tagging;

import java.util.List;

public interface Category extends CategoryTypes {

    /** The identifiers of all categories. */
    List<String> list();

    CategoryModel get(String categoryId);

    /** Creates a category and returns its identifier. */
    String create(CreateSpec createSpec);
}
