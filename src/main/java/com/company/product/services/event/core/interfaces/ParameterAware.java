package com.company.product.services.event.core.interfaces;

/**
 * An event carrying two numbers saved with it (an item id and a type id, say) by which it can be
 * found again.
 */
public interface ParameterAware {

    Long getLParam();

    Long getRParam();
}
