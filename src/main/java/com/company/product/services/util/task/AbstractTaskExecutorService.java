package com.company.product.services.util.task;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.task.model.Task;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskClosureWithDeadline;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs task closures on the executor, each under the account that queued it and in a thread
 * named after the task. Scheduled tasks are kept by the schedule service: each time the schedule
 * fires, its closure is queued. Until the subclass sets up its executor, tasks run on a cached
 * thread pool. A task refused by a full executor is logged, reported to the rejection listeners
 * and dropped; its future fails with the refusal.
 */
public abstract class AbstractTaskExecutorService implements TaskExecutorService {

    @Autowired
    private BeanFactory beanFactory;

    @Autowired
    private RunAsService runAsService;

    @Autowired
    private ScheduleService scheduleService;

    protected volatile ExecutorService executor;
    private volatile ExecutorService startupExecutor;

    private final AtomicInteger runningCount = new AtomicInteger();
    private final AtomicInteger rejectedCount = new AtomicInteger();
    private final List<TaskRejectionListener> rejectionListeners = new CopyOnWriteArrayList<>();

    protected abstract void logException(Throwable throwable);

    protected abstract void logError(String message);

    public void addRejectionListener(TaskRejectionListener listener) {
        rejectionListeners.add(listener);
    }

    public ExecutorService getExecutor() {
        if (executor != null) {
            return executor;
        }
        synchronized (this) {
            if (startupExecutor == null) {
                startupExecutor = Executors.newCachedThreadPool();
            }
            return startupExecutor;
        }
    }

    public int getRunningCount() {
        return runningCount.get();
    }

    public int getRejectedCount() {
        return rejectedCount.get();
    }

    @Override
    public TaskFuture queue(String name, BasicAccountInfo accountInfo, TaskClosure closure) {
        final Task task = new Task(name, accountInfo, closure);
        try {
            Future<?> future = getExecutor().submit(() -> run(task));
            return new TaskFuture(task.getUuid(), future);
        } catch (RejectedExecutionException e) {
            int rejected = rejectedCount.incrementAndGet();
            logError("Task rejected: " + task);
            for (TaskRejectionListener listener : rejectionListeners) {
                try {
                    listener.onTaskRejected(task, rejected);
                } catch (Throwable t) {
                    logException(t);
                }
            }
            return new TaskFuture(task.getUuid(), CompletableFuture.failedFuture(e));
        }
    }

    private void run(Task task) {
        Thread thread = Thread.currentThread();
        String threadName = thread.getName();
        runningCount.incrementAndGet();
        try {
            if (task.getName() != null) {
                thread.setName(task.getName());
            }
            if (task.getAccountInfo() == null) {
                task.getClosure().execute(beanFactory);
            } else {
                runAsService.runAs(() -> {
                    try {
                        task.getClosure().execute(beanFactory);
                    } catch (Throwable t) {
                        logException(t);
                    }
                }, task.getAccountInfo());
            }
        } catch (Throwable t) {
            logException(t);
        } finally {
            runningCount.decrementAndGet();
            thread.setName(threadName);
        }
    }

    @Override
    public void queueUnique(final String name, final BasicAccountInfo accountInfo, Schedule schedule, final TaskClosure closure) {
        scheduleService.add(schedule, accountInfo, new ScheduleCallback() {
            @Override
            public void execute(DateTime deadline) {
                queue(name, accountInfo, closure);
            }
        });
    }

    @Override
    public void queueUnique(final String name, final BasicAccountInfo accountInfo, Schedule schedule, final TaskClosureWithDeadline closure) {
        scheduleService.add(schedule, accountInfo, new ScheduleCallback() {
            @Override
            public void execute(final DateTime deadline) {
                queue(name, accountInfo, factory -> closure.execute(factory, deadline));
            }
        });
    }

    @Override
    public void removeTask(String scheduleUuid) {
        scheduleService.remove(scheduleUuid);
    }

    @Override
    public void removeTasks(Collection<String> scheduleUuids) {
        scheduleService.remove(scheduleUuids);
    }

    @Override
    public Schedule getTaskSchedule(String scheduleUuid) {
        return scheduleService.get(scheduleUuid);
    }
}
