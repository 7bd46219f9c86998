package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.MaintenanceWatchdog;
import com.company.product.services.util.maintenance.core.events.EventError239;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Raises the "error239" alarm while the product's disk has less free space than the product needs,
 * and dismisses it when there is enough again.
 */
@Component
public class CheckApplicationHasEnoughFreeSpaceOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public void run() throws MaintenanceServiceException {
        try {
            MaintenanceWatchdog.checkEnoughFreeSpace();
            if (MaintenanceWatchdog.isApplicationHasEnoughFreeSpace()) {
                if (alerter.existNotDismissed(EventError239.class)) {
                    alerter.dismissAlarmsWithName(EventError239.class);
                }
            } else if (!alerter.existNotDismissed(EventError239.class)) {
                long usable = new File(System.getProperty("user.dir")).getUsableSpace();
                alerter.alarmError(EventConstants.SOURCE.MAINTENANCE, new EventError239(usable, MaintenanceWatchdog.MIN_FREE_SPACE_BYTES));
            }
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * The last low free space alarm, or null.
     */
    public Event queryLatestEventError239() throws MaintenanceServiceException {
        try {
            return alerter.getLastEvent(EventError239.class);
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }
}
