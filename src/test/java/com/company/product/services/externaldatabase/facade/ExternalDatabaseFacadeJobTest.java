package com.company.product.services.externaldatabase.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.util.maintenance.core.MaintenanceService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;

import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ApplicationContext;

/**
 * The product's own database: its connection works and no switch is running; the external database settings need the licence; behind
 * the licence check the product moves to PostgreSQL and imports a dump of it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExternalDatabaseFacadeJobTest {

    @Test
    void databaseIsConnectedAndNoSwitchRuns() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ExternalDatabaseManagement", "checkDatabaseConnection", "null");
        assertTrue(answer.contains("\"result\":true"), answer);
        answer = call(session, "ExternalDatabaseManagement", "getState", "null");
        assertTrue(answer.contains("\"state\":\"ABSENT\""), answer);
    }

    @Test
    void settingsAreRefusedWithoutTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ExternalDatabaseManagement", "getDatabaseSettings", "null");
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains("This action is not allowed by the current license"), answer);
    }

    /**
     * A product with two jobs moves to a PostgreSQL server that the test starts: the jobs are listed from there, a job saved after the
     * move is stored there and the alarm summaries answer; the product's dump of the database imports back without the job made after
     * it, and an empty folder is refused. The product then goes back to its embedded database as a failed move restores it, for the
     * tests that follow (this test runs last of its class, as the move leaves its state behind).
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void aProductWithTwoJobsMovesToPostgreSqlAndImportsItsDump() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        ExternalDatabaseService databases = context.getBean(ExternalDatabaseService.class);
        DatabaseManagementService management = context.getBean(DatabaseManagementService.class);
        Path folder = Files.createTempDirectory("external-");
        String repoId = RunningProduct.createLocalRepository(session, "External repository", folder.resolve("repository").toString());
        List<Long> jobs = new ArrayList<>(List.of(saveJob(context, "External first", repoId), saveJob(context, "External second", repoId)));
        DatabaseConfiguration embedded = management.getConfigurationFor("0", true);
        int port = freePort();
        String url = "jdbc:postgresql://localhost:" + port + "/externaldb";
        startPostgreSql(folder, port);
        try {
            databases.getSwitchDatabaseState();
            assertTrue(databases.applyDatabaseSettings(new ApplyDatabaseSettingsRequest().setType(CommonConstants.DATABASE_TYPE.POSTGRESQL)
                .setHost("localhost").setPort(port).setDatabaseName("externaldb").setUsername("externaldb").setPassword("External secret").setCreateDatabase(true)
                .setAction(ApplyDatabaseSettingsRequest.ACTION.MIGRATE)).isConnected());
            SwitchDatabaseState state = databases.getSwitchDatabaseState();
            for (int i = 0; i < 300 && state.getState() == SwitchDatabaseState.STATE.RUNNING; i++) {
                Thread.sleep(1000);
                state = databases.getSwitchDatabaseState();
            }
            assertEquals(SwitchDatabaseState.STATE.SUCCEEDED, state.getState(), state.getFailureReason());
            assertEquals(CommonConstants.DATABASE_TYPE.POSTGRESQL, databases.getCurrentDatabaseSettings().getType());
            String list = call(RunningProduct.admin(), "JobManagement", "getListJobs", "[{\"filter\":{\"start\":0,\"count\":50,\"criteria\":[]}}]");
            assertTrue(list.contains("\"External first\"") && list.contains("\"External second\""), list);
            saveJob(context, "External third", repoId);
            assertEquals(3, count(url, "select count(*) from jobs where name like 'External%'"));
            for (String[] alarms : new String[][] {{"getCountAlarmSnapshot", "[{\"type\":\"GROUP\",\"targetIds\":[-1]}]"},
                {"getAlarmSnapshot", "[{\"type\":\"GROUP\",\"targetIds\":[-1],\"start\":0,\"pageSize\":10}]"}}) {
                String answer = call(session, "EventManagement", alarms[0], alarms[1]);
                assertTrue(answer.contains("\"errors\":") && !answer.contains("\"type\":\"exception\""), answer);
            }
            String items = call(session, "InventoryManagement", "getDiscoveryItems", "[{\"filter\":{\"start\":0,\"count\":50},\"searchText\":\"  \"}]");
            assertTrue(items.contains("\"totalCount\":") && !items.contains("\"type\":\"exception\""), items);

            File dump = Files.createDirectories(folder.resolve("dump")).toFile();
            databases.exportDatabase(dump.getPath(), "0");
            saveJob(context, "External after the dump", repoId);
            MaintenanceService maintenance = context.getBean(MaintenanceService.class);
            RunAsService runAs = context.getBean(RunAsService.class);
            runAs.runAs(() -> maintenance.importDatabaseFromDump(dump), BasicAccountInfo.createMasterSystem());
            assertEquals(3, count(url, "select count(*) from jobs where name like 'External%'"));
            assertEquals(0, count(url, "select count(*) from jobs where name = 'External after the dump'"));
            File empty = Files.createDirectories(folder.resolve("empty")).toFile();
            String[] refused = {""};
            runAs.runAs(() -> {
                try {
                    maintenance.importDatabaseFromDump(empty);
                } catch (Exception e) {
                    refused[0] = ExceptionUtils.getRootCauseMessage(e);
                }
            }, BasicAccountInfo.createMasterSystem());
            assertTrue(refused[0].contains("createtables_postgresql.sql"), refused[0]);
        } finally {
            GenericResolver gr = context.getBean(GenericResolver.class);
            context.getBean(RunAsService.class).runAs(() -> {
                MultitenancyService tenants = context.getBean(MultitenancyService.class);
                // A refused import leaves the master tenant disabled.
                if (MultitenancyInfoService.isMasterTenantEnabled()) {
                    tenants.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                }
                management.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(embedded.getDriverClass(), embedded.getDialect(),
                    embedded.getUrl(), embedded.getDatabasePath(), embedded.getUser(), embedded.getPassword()));
                context.getBean(IntegrationLocatorService.class).getIntegrations(DatabaseTypeServiceIntegration.class)
                    .get(CommonConstants.DATABASE_TYPE.INTERNAL).switchSessionFactory();
                tenants.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                for (Long id : jobs) {
                    context.getBean(JobService.class).remove(gr.get(Job.class, id), false);
                }
            }, BasicAccountInfo.createMasterSystem());
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
            postgreSql(folder, "pg_ctl", "-D", folder.resolve("data").toString(), "-m", "fast", "-w", "stop");
            FileUtils.deleteQuietly(folder.toFile());
        }
    }

    /** Saves a recovery of backups from tape into the repository behind the licence check, and answers its id. */
    private static Long saveJob(ApplicationContext context, String name, String repoId) throws Exception {
        Long[] id = new Long[1];
        context.getBean(RunAsService.class).runAs(() -> {
            id[0] = context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(new JobDto()
                .setType(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE).setHvType(ApiConstants.HvType.NONE).setName(name)
                .setOptions(new JobOptionsDto().setProfilingEnabled(false)).setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0])
                .setContainers(new JobContainerDto[] {new JobContainerDto().setSourceVid("BACKUP_REPOSITORY-" + repoId).setPosition(0)
                    .setTargetVid(new String[] {"BACKUP_REPOSITORY-" + repoId})}))).getJobId();
        }, BasicAccountInfo.createMasterSystem());
        return id[0];
    }

    private static int count(String url, String sql) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "externaldb", "External secret"); ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a PostgreSQL server of this machine on the port, its data and socket in the folder, with a role externaldb that may create
     * databases; the server refuses to run as root, so there it runs as the user postgres.
     */
    private static void startPostgreSql(Path folder, int port) throws Exception {
        if ("root".equals(System.getProperty("user.name"))) {
            postgreSql(folder, "chown", "postgres", folder.toString());
        }
        postgreSql(folder, "initdb", "-D", folder.resolve("data").toString(), "-U", "postgres", "-A", "trust", "--auth-host=scram-sha-256", "-E", "UTF8");
        // no autovacuum: the import ends the connections to the database as its own (not superuser) user, which may not end a worker's
        postgreSql(folder, "pg_ctl", "-D", folder.resolve("data").toString(), "-l", folder.resolve("server.log").toString(), "-w", "-o",
            "-p " + port + " -k " + folder + " -c listen_addresses=localhost -c autovacuum=off", "start");
        postgreSql(folder, "psql", "-h", folder.toString(), "-p", String.valueOf(port), "-U", "postgres", "-c",
            "CREATE ROLE externaldb LOGIN CREATEDB PASSWORD 'External secret'");
    }

    /** Runs a PostgreSQL command (or chown) in the folder, as the user postgres where the test runs as root. */
    private static void postgreSql(Path folder, String... command) throws Exception {
        List<String> line = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name")) && !"chown".equals(command[0])) {
            line.addAll(List.of("runuser", "-u", "postgres", "--"));
        }
        File bin = new File(pgBin(), command[0]);
        line.add(bin.canExecute() ? bin.getPath() : command[0]);
        line.addAll(List.of(command).subList(1, command.length));
        Process process = new ProcessBuilder(line).directory(folder.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0, line + ": " + output);
    }

    /** The folder of the PostgreSQL programs, which Debian keeps out of the path. */
    private static String pgBin() throws Exception {
        try (var versions = Files.list(Path.of("/usr/lib/postgresql"))) {
            return versions.map(version -> version.resolve("bin").toString()).sorted().reduce((first, last) -> last).orElse("");
        } catch (java.io.IOException absent) {
            return "";
        }
    }
}
