package com.company.product.services.util.task.model;

import org.springframework.beans.factory.BeanFactory;

/**
 * The work of a queued task; it gets the bean factory to look up what it needs.
 */
@FunctionalInterface
public interface TaskClosure {

    void execute(BeanFactory factory) throws Exception;
}
