package com.company.product.services.util.task.model;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;

/**
 * The work of a scheduled task that must end by a deadline (the end of the schedule's window, or
 * null when it has none).
 */
@FunctionalInterface
public interface TaskClosureWithDeadline {

    void execute(BeanFactory factory, DateTime deadline) throws Exception;
}
