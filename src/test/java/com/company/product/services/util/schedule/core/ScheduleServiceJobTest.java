package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.i18n.Lang;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The schedules of the master tenant, among them the self-backup schedule that the start queues, carry the names by which the periodic
 * watchdog sorts them.
 */
class ScheduleServiceJobTest {

    @Test
    void selfBackupScheduleOfTheMasterTenantIsNamed() throws Exception {
        ScheduleServiceImpl service = RunningProduct.context().getBean(ScheduleServiceImpl.class);
        Map<String, String> names = new RunAsClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) service.getScheduleHolder().getUuidToSchedule().values().stream()
                    .collect(Collectors.toMap(metadata -> metadata.getSchedule().getUuid(), metadata -> String.valueOf(metadata.getSchedule().getName())));
            }
        }.runAsMasterSystem();
        assertEquals(Lang.get("selfbackup.start.backup.system.task"), names.get("self_backup_backup_system_schedule"), names.toString());
        assertEquals(false, names.containsValue("null"), names.toString());
    }
}
