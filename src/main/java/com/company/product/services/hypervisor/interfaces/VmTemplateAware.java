package com.company.product.services.hypervisor.interfaces;

public interface VmTemplateAware {

    /**
     * Defaults to false for items of hypervisors that have no templates.
     */
    default boolean isVmTemplate() {
        return false;
    }

}
