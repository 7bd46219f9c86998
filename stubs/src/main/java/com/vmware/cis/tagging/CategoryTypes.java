// Stands in for CategoryTypes of VMware's vSphere Automation SDK (vAPI, cis.tagging): the types the
// Category service takes. Not VMware code.
package com.vmware.cis.tagging;

import java.util.Set;

public interface CategoryTypes {

    /** What a new category is made of. */
    final class CreateSpec {

        private String name;
        private String description;
        private CategoryModel.Cardinality cardinality;
        private Set<String> associableTypes;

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

        public CategoryModel.Cardinality getCardinality() {
            return cardinality;
        }

        public void setCardinality(CategoryModel.Cardinality cardinality) {
            this.cardinality = cardinality;
        }

        /** The object types the category's tags can be attached to, e.g. "VirtualMachine". */
        public Set<String> getAssociableTypes() {
            return associableTypes;
        }

        public void setAssociableTypes(Set<String> associableTypes) {
            this.associableTypes = associableTypes;
        }
    }
}
