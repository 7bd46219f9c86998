package com.company.product.services.backup.core.calendar;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.backup.core.event.ProductUpdateSkipScheduledRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.nio.file.Path;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * After a product update, the repository maintenance that was scheduled while it ran is reported.
 */
class RepositoryMaintenanceAutoupdateIntegrationTest {

    private static Schedule daily(DateTime at) {
        return Schedule.createDaily(null, null, new Time(at.getHourOfDay(), at.getMinuteOfHour(), 0), null,
            DatetimeUtils.getDefaultTimezone().getID(), 127, null);
    }

    @Test
    void selfHealingScheduledWhileTheUpdateRanIsReported() throws Exception {
        String created = call(RunningProduct.admin(), "BackupManagement", "create", "[{\"type\":\"LOCAL\",\"name\":\"maintained\",\"description\":\"\","
            + "\"repositoryType\":\"NORMAL\",\"path\":\"" + Path.of("repositories/maintained").toAbsolutePath()
            + "\",\"transporterId\":1,\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"encryption\":false}]");
        assertTrue(created.contains("\"result\":"), created);
        long id = Long.parseLong(created.replaceAll(".*\"result\":(\\d+).*", "$1"));
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        DateTime updateStart = DateTime.now(DatetimeUtils.getDefaultTimezone()).minusMinutes(30);
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                gr.write(() -> {
                    BackupRepositoryMaintenanceInfo maintenance = gr.get(BackupRepository.class, id).getMaintenanceInfo();
                    maintenance.setSelfHeal(true);
                    maintenance.setSelfHealScheduleDesired(daily(updateStart.plusMinutes(10)));
                    gr.save(maintenance);
                });
                return null;
            }
        }.runAsMasterSystem();

        List<AbstractEvent> longUpdate = new ArrayList<>();
        List<AbstractEvent> shortUpdate = new ArrayList<>();
        new RunAsClosure() {
            @Override
            public <T> T execute() {
                for (AutoupdateScheduledOperationManagementIntegration integration : context.getBean(IntegrationLocatorService.class)
                    .getIntegrations(AutoupdateScheduledOperationManagementIntegration.class).getIntegrations()) {
                    integration.handleAutoUpdateConflict(daily(updateStart), 20, longUpdate::add);
                    integration.handleAutoUpdateConflict(daily(updateStart), 5, shortUpdate::add);
                }
                return null;
            }
        }.runAsMasterSystem();
        assertEquals(1, longUpdate.stream().filter(ProductUpdateSkipScheduledRepositoryEvent.class::isInstance).count(), longUpdate.toString());
        assertEquals(0, shortUpdate.size(), shortUpdate.toString());
    }
}
