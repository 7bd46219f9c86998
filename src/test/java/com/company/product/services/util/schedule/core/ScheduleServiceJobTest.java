package com.company.product.services.util.schedule.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.i18n.Lang;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The periodic watchdog of the schedules sorts those of each tenant by name, among them the self-backup schedule that the start
 * queues, and logs them in one line.
 */
class ScheduleServiceJobTest {

    @Test
    void periodicWatchdogLogsTheSelfBackupSchedule() throws Exception {
        ScheduleServiceImpl service = RunningProduct.context().getBean(ScheduleServiceImpl.class);
        int logged = (int) Files.size(Path.of("logs/product.log"));
        service.runPeriodicWatchdog();
        byte[] log = Files.readAllBytes(Path.of("logs/product.log"));
        String added = new String(log, logged, log.length - logged, StandardCharsets.UTF_8);
        String line = added.substring(added.indexOf("Schedules: "));
        assertTrue(line.substring(0, line.indexOf('\n')).contains("[" + Lang.get("selfbackup.start.backup.system.task") + ": next run"), line);
    }
}
