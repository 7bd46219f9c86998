package com.company.product.services.autoupdate.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.call.ApplyScheduleSettingsRequest;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.daemon.ProductUpdateDaemon;
import com.company.product.services.util.schedule.ScheduleService;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * The update daemon, run as the product runs it after an update, against the running product: it finds the product running and keeps
 * the update; an updater that fails is rolled back and reported through AutoUpdateManagement.failToUpdate, without a session, and the
 * product raises its update failure alarm.
 */
class AutoUpdateFacadeJobTest {

    @Test
    void daemonSeesTheProductRunningAndKeepsTheUpdate() throws Exception {
        Path dir = install(false);
        String output = runDaemon(dir);
        assertTrue(output.contains("RUNNING"), output);
        assertEquals("updated", Files.readString(dir.resolve("product/lib/product.jar")));
        assertFalse(Files.exists(dir.resolve("autoupdate/ACME_Updater.properties")));
    }

    /** A cancelled update schedule leaves no task that would stop all schedules a minute before the update time. */
    @Test
    void cancelledScheduleLeavesNoTaskThatStopsAllSchedules() throws Exception {
        ApplicationContext context = RunningProduct.context();
        AutoUpdateService service = context.getBean(AutoUpdateService.class);
        Object[] left = new Object[1];
        context.getBean(RunAsService.class).runAs(() -> {
            service.applyScheduleSettings(new ApplyScheduleSettingsRequest().setStart(DateTime.now().plusDays(3).toString("yyyy-MM-dd HH:mm"))
                .setTimezone("UTC").setInitiatedUser(new User()).setNotifyUsers(false));
            service.clearAutoUpdateSchedule();
            left[0] = context.getBean(ScheduleService.class).get("EE881BF524894D52977DC298EB896488");
            service.updateState(AutoUpdateState.STATE.ABSENT, null, null);
        }, BasicAccountInfo.createMasterSystem());
        assertNull(left[0]);
    }

    @Test
    void failedUpdateIsReportedAndRaisesTheAlarm() throws Exception {
        int before = failureAlarms();
        Path dir = install(true);
        runDaemon(dir);
        assertEquals(before + 1, failureAlarms());
    }

    /** An updater that changes the product and then fails is rolled back: the product's files are again those from before the update. */
    @Test
    void failedUpdaterIsRolledBack() throws Exception {
        Path dir = install(false);
        Files.writeString(dir.resolve("autoupdate/ACME_Updater.properties"), "os.type=linux\nsvc.path=" + dir.resolve("product")
            + "\nsvc.port=" + RunningProduct.uri("/").getPort() + "\n");
        // the Linux updater is taken from the installation's fixed folder
        Path updater = Path.of("/opt/acme/tmp/autoupdate/ACME_Updater.sh");
        boolean made = Files.notExists(Path.of("/opt/acme"));
        Files.createDirectories(updater.getParent());
        Files.writeString(updater, "echo half > '" + dir.resolve("product/lib/product.jar") + "'\nexit 1\n");
        try {
            runDaemon(dir);
        } finally {
            if (made) {
                FileUtils.deleteDirectory(new File("/opt/acme"));
            }
        }
        assertEquals("updated", Files.readString(dir.resolve("product/lib/product.jar")));
    }

    private static Path install(boolean updater) throws Exception {
        Path dir = Files.createTempDirectory(Path.of("").toAbsolutePath(), "update-daemon");
        Files.createDirectories(dir.resolve("product/lib"));
        Files.writeString(dir.resolve("product/lib/product.jar"), "updated");
        Files.createDirectories(dir.resolve("autoupdate"));
        Files.writeString(dir.resolve("autoupdate/ACME_Updater.properties"), "os.type=windows\nsvc.path=" + dir.resolve("product")
            + "\nsvc.port=" + RunningProduct.uri("/").getPort() + "\n");
        if (updater) {
            // an updater that cannot run here
            Files.writeString(dir.resolve("autoupdate/ACME_Updater.exe"), "");
        }
        return dir;
    }

    private static String runDaemon(Path dir) throws Exception {
        String classPath = new File(ProductUpdateDaemon.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
            + new File(DatatypeConverter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process daemon = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.io.tmpdir=" + dir,
            "-cp", classPath, ProductUpdateDaemon.class.getName()).redirectErrorStream(true).start();
        String output = new String(daemon.getInputStream().readAllBytes());
        assertTrue(daemon.waitFor(60, TimeUnit.SECONDS) && daemon.exitValue() == 0, output);
        return output;
    }

    private static int failureAlarms() throws Exception {
        String answer = call(RunningProduct.admin(), "EventManagement", "listEvents", "[{\"filter\":{\"start\":0,\"count\":1000}}]");
        int count = 0;
        for (JsonElement item : JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("name").getAsString().equals("autoupdate.update.product.failed")) {
                count++;
            }
        }
        return count;
    }
}
