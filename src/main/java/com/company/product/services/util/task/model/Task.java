package com.company.product.services.util.task.model;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import lombok.Getter;

import org.joda.time.DateTime;

/**
 * One queued run of a task closure, under the account that queued it.
 */
@Getter
public class Task {

    private final String uuid = UUID.randomUUID().toString();
    private final String name;
    private final BasicAccountInfo accountInfo;
    private final TaskClosure closure;
    private final DateTime queued = DatetimeUtils.getCurrentDatetime();

    public Task(String name, BasicAccountInfo accountInfo, TaskClosure closure) {
        this.name = name;
        this.accountInfo = accountInfo;
        this.closure = closure;
    }

    @Override
    public String toString() {
        return "Task{" + name + " (" + uuid + "), queued " + queued + "}";
    }
}
