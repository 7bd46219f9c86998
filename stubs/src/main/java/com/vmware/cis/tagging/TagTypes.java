// Stands in for TagTypes of VMware's vSphere Automation SDK (vAPI, cis.tagging): the types the Tag
// service takes. Not VMware code.
package com.vmware.cis.tagging;

public interface TagTypes {

    /** What a new tag is made of. */
    final class CreateSpec {

        private String name;
        private String description;
        private String categoryId;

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

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }
    }
}
