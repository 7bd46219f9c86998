// Stands in for TagModel of VMware's vSphere Automation SDK (vAPI, cis.tagging): one tag as the
// Tag service returns it. Not VMware code.
package com.vmware.cis.tagging;

public final class TagModel {

    private String id;
    private String categoryId;
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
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
}
