/*
 * Runs alert-template data collection on a recurring schedule. start wraps a given collector in a
 * periodic task queued under a unique task name. Each run calls collect, and if data came back it
 * passes the whole list to processAlertTemplateRule on every registered
 * AlertTemplateServiceIntegration. Scheduling failures are rethrown as
 * AlertTemplateServiceException. Failures inside a run are only reported to the alerter, so one
 * bad run does not propagate out of the task.
 */
package com.company.product.services.datasecurity.alert.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.datasecurity.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.datasecurity.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.datasecurity.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.datasecurity.alert.core.operation.integration.AlertTemplateDataCollectOperationIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AlertTemplateOperationManageService {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Interval value for the periodic schedule, used together with the SECOND unit below.
     */
    private static final int FREQ_DATA_COL = 20;

    public void start(final AlertTemplateDataCollectOperationIntegration service) throws AlertTemplateServiceException {
        try {
            final String taskName = Lang.get("monitoring.alerttemplate.service.data.collection.init.thread");
            // The schedule is created under the master system account, while the task itself is
            // queued with BasicAccountInfo.createSystem().
            final Schedule schedule = Schedule.createPeriodical(
                    BasicAccountInfo.createMasterSystem().toString(),
                    taskName,
                    ScheduleConstants.EveryType.SECOND,
                    FREQ_DATA_COL,
                    null).beSilent();

            // queueUnique is keyed by the localized task name, so every collector passed to start
            // shares that same name.
            this.taskExecutorService.queueUnique(taskName,
                    BasicAccountInfo.createSystem(),
                    schedule,
                    (TaskClosure) f -> {
                        this.runProcessAlert(service);
                    });
        } catch (
                Throwable t) {
            throw new AlertTemplateServiceException(t);
        }
    }

    private void runProcessAlert(final AlertTemplateDataCollectOperationIntegration service) {
        try {
            List<AlertTemplateCollectedDataDto> collectedDataDtos = service.collect();
            // An empty result skips the integration lookup entirely; a null result throws inside
            // the try and is logged.
            if (!collectedDataDtos.isEmpty()) {
                IntegrationHolder<AlertTemplateServiceIntegration> dataCollectorIntegration = this.integrationLocatorService
                        .getIntegrations(AlertTemplateServiceIntegration.class);

                // Each integration receives the same list instance, and an exception from one ends
                // the loop for the rest.
                for (AlertTemplateServiceIntegration integration : dataCollectorIntegration.getIntegrations()) {
                    integration.processAlertTemplateRule(collectedDataDtos);
                }
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }
}
