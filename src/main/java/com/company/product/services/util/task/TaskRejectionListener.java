package com.company.product.services.util.task;

import com.company.product.services.util.task.model.Task;

/**
 * Told when the executor refuses a task because its queue is full and all threads are busy.
 */
public interface TaskRejectionListener {

    void onTaskRejected(Task task, int rejectedCount);
}
