package com.company.product.services.util.schedule;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;

import java.util.Collection;

/**
 * Keeps the schedules of the current tenant and calls each one's callback when it is due. A
 * schedule added with the uuid of an existing one replaces it.
 */
public interface ScheduleService {

    void add(Schedule schedule, AccountInfo accountInfo, ScheduleCallback callback);

    void remove(String uuid);

    void remove(Collection<String> uuids);

    /**
     * The schedule with this uuid, or null.
     */
    Schedule get(String uuid);

    /**
     * Stops all schedules of all tenants from running until enableAll; enable lets single ones run
     * again meanwhile.
     */
    void disableAll();

    void enable(Collection<String> uuids);

    void enableAll();

    /**
     * How many schedules of the current tenant have a uuid starting with the prefix.
     */
    int getJobScheduleInQueueCount(String uuidPrefix);
}
