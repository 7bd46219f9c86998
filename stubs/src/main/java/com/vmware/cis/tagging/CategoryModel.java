// Stands in for CategoryModel of VMware's vSphere Automation SDK (vAPI, cis.tagging): one tag
// category as the Category service returns it. Not VMware code.
package com.vmware.cis.tagging;

public final class CategoryModel {

    /** How many tags of the category one object may carry. */
    public enum Cardinality {
        SINGLE,
        MULTIPLE
    }

    private String id;
    private String name;
    private String description;
    private Cardinality cardinality;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Cardinality getCardinality() {
        return cardinality;
    }

    public void setCardinality(Cardinality cardinality) {
        this.cardinality = cardinality;
    }
}
