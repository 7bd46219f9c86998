package com.company.product.services.util.task;

import java.util.concurrent.Future;

import lombok.Getter;

/**
 * A queued task: its uuid and the future that completes when it has run.
 */
@Getter
public class TaskFuture {

    private final String taskUuid;
    private final Future<?> future;

    public TaskFuture(String taskUuid, Future<?> future) {
        this.taskUuid = taskUuid;
        this.future = future;
    }
}
