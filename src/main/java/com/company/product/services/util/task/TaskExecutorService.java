package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskClosureWithDeadline;

import java.util.Collection;

/**
 * Runs closures in the background under a given account, at once (queue) or each time a schedule
 * fires (queueUnique: one task per schedule uuid, replacing an earlier one).
 */
public interface TaskExecutorService {

    TaskFuture queue(String name, BasicAccountInfo accountInfo, TaskClosure closure);

    /**
     * Runs the closure under the user and tenant of the account.
     */
    default TaskFuture queue(String name, AccountInfo accountInfo, TaskClosure closure) {
        BasicAccountInfo basicAccountInfo = accountInfo instanceof BasicAccountInfo
                ? (BasicAccountInfo) accountInfo
                : BasicAccountInfo.create(accountInfo.getUserId(), accountInfo.getTenantIdentifier());
        return queue(name, basicAccountInfo, closure);
    }

    TaskFuture queue(String name, TaskClosure closure);

    void queueUnique(String name, BasicAccountInfo accountInfo, Schedule schedule, TaskClosure closure);

    void queueUnique(String name, BasicAccountInfo accountInfo, Schedule schedule, TaskClosureWithDeadline closure);

    /**
     * Removes the scheduled task with this schedule uuid; a run already started goes on.
     */
    void removeTask(String scheduleUuid);

    void removeTasks(Collection<String> scheduleUuids);

    /**
     * The schedule of the scheduled task with this uuid, or null.
     */
    Schedule getTaskSchedule(String scheduleUuid);
}
