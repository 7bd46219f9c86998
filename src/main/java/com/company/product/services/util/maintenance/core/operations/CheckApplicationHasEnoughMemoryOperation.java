package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.NotEnoughMemoryAlarm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Warns while the product's Java process may use less memory than the product needs (1 GiB), and
 * dismisses the warning when it may use enough.
 */
@Component
public class CheckApplicationHasEnoughMemoryOperation {

    public static final long MIN_HEAP_MB = 1024;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run() throws MaintenanceServiceException {
        try {
            long maxHeapMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
            alerter.l7info("services.maintenance.jvm.memory", maxHeapMb, Runtime.getRuntime().totalMemory() / (1024 * 1024),
                Runtime.getRuntime().freeMemory() / (1024 * 1024));
            if (maxHeapMb >= MIN_HEAP_MB) {
                if (alerter.existNotDismissed(NotEnoughMemoryAlarm.class)) {
                    alerter.dismissAlarmsWithName(NotEnoughMemoryAlarm.class);
                }
            } else if (!alerter.existNotDismissed(NotEnoughMemoryAlarm.class)) {
                alerter.alarmWarning(EventConstants.SOURCE.MAINTENANCE, new NotEnoughMemoryAlarm(maxHeapMb, MIN_HEAP_MB));
            }
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }
}
