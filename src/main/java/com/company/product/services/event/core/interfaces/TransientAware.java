package com.company.product.services.event.core.interfaces;

/**
 * An event that may be made transient (dispatched but not saved) whatever its annotation says. A null
 * flag leaves the annotation's choice.
 */
public interface TransientAware {

    BasicEvent setTransient(boolean isTransient);

    BasicEvent makeTransient();

    Boolean getTransient();
}
