/*
 * Carries a tag's id, name and description together with its category's id, name, description and
 * cardinality, all as plain strings; Lombok @Data generates the accessors, equals, hashCode and
 * toString.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.vm;

import lombok.Data;

@Data
public class VmTagInfo {
    private String tagId;
    private String tagName;
    private String tagDescription;

    private String categoryId;
    private String categoryName;
    private String categoryDescription;
    private String categoryCardinality;

    /**
     * Arguments run tag fields first, then category fields, and there is no shorter constructor.
     */
    public VmTagInfo(String tagId, String tagName, String tagDescription, String categoryId, String categoryName, String categoryDescription, String categoryCardinality) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagDescription = tagDescription;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryDescription = categoryDescription;
        this.categoryCardinality = categoryCardinality;
    }
}
