package com.company.product.services.event.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.event.dto.EventDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.BackupJobRun;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vmware.EmulatedVcenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.event.EventError250;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.datasecurity.monitoring.core.events.EventError335;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.digest.CreateDigestEmailOperation;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.universal.UniversalTransporterService;
import com.company.product.services.transporter.core.universal.call.AddUniversalTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.springframework.context.ApplicationContext;

import org.junit.jupiter.api.Test;

/**
 * The events of the product: list and count them, count the alarms, dismiss an alarm, remove them all (which each test does at its
 * end, leaving no sample alarm to the tests that follow); the digest e-mail of a critical alarm goes out by SMTP.
 */
class EventFacadeJobTest {

    private static final String ALL = "[{\"filter\":{\"start\":0,\"count\":1000},\"loadTotalCount\":true}]";

    /** With a site recovery job of a script action stored, the sample events are made, the check-condition one among them. */
    @Test
    void sampleEventsAreListedCountedAndRemoved() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        Long[] jobId = new Long[1];
        asSystem(() -> jobId[0] = context.getBean(JobService.class).saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY)
            .setHvType(ApiConstants.HvType.PROXMOX).setName("Sample events " + UUID.randomUUID()).setOptions(new JobOptionsDto().setProfilingEnabled(false))
            .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setActions(new SiteRecoveryActionDto[] {new SiteRecoveryActionDto()
                .setType(SiteRecoveryActionDto.TYPE.SCRIPT).setPosition(0).setUuid(UUID.randomUUID().toString()).setEnabled(true)
                .setOptions(new JobOptionsDto().setProfilingEnabled(false))}))).getJobId());
        String created = call(session, "EventManagement", "createSampleEvents", "null");
        JsonObject list = result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject();
        assertTrue(created.contains("\"type\":\"rpc\"") && list.toString().contains("Site recovery condition evaluated"), created + list);
        int count = result(call(session, "EventManagement", "getNumberEvents", ALL)).getAsJsonObject().get("count").getAsInt();
        asSystem(() -> context.getBean(JobService.class).remove(context.getBean(GenericResolver.class).get(Job.class, jobId[0]), false));
        assertEquals(list.get("total").getAsInt(), count);
        JsonObject alarms = result(call(session, "EventManagement", "getCountByAlarmSeverity", "null")).getAsJsonObject();
        assertTrue(alarms.get("error").getAsInt() > 0 && alarms.get("info").getAsInt() == 0, alarms.toString());
        assertTrue(call(session, "EventManagement", "removeAllEvents", "null").contains("\"type\":\"rpc\""));
        assertEquals(0, result(call(session, "EventManagement", "getCountByAlarmSeverity", "null")).getAsJsonObject().get("error").getAsInt());
    }

    /** An alarm of no monitored entity (error335) is listed in the monitoring alarms of any entity. */
    @Test
    void monitoringAlarmsAreListed() throws Exception {
        ApplicationContext context = RunningProduct.context();
        List<EventDto> alarms = new ArrayList<>();
        asSystem(() -> {
            context.getBean(EventService.class).alarmError(EventConstants.SOURCE.MONITORING, new EventError335(EventError335.NAME_TYPE.VMS));
            alarms.addAll(context.getBean(EventDataMiningService.class).getMonitoringAlarms("VM-1", null, 0, 10).getItems());
        });
        call(RunningProduct.admin(), "EventManagement", "removeAllEvents", "null");
        assertTrue(alarms.stream().anyMatch(alarm -> "error335".equals(alarm.getName())), alarms.toString());
    }

    @Test
    void alarmIsDismissed() throws Exception {
        HttpClient session = RunningProduct.admin();
        call(session, "EventManagement", "createSampleEvents", "null");
        JsonObject alarm = null;
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("dismissible").getAsBoolean() && !item.getAsJsonObject().get("dismissed").getAsBoolean()) {
                alarm = item.getAsJsonObject();
            }
        }
        assertTrue(alarm != null);
        long id = alarm.get("id").getAsLong();
        assertTrue(call(session, "EventManagement", "dismissEvent", "[" + id + "]").contains("\"type\":\"rpc\""));
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            if (item.getAsJsonObject().get("id").getAsLong() == id) {
                assertTrue(item.getAsJsonObject().get("dismissed").getAsBoolean(), item.toString());
            }
        }
        call(session, "EventManagement", "removeAllEvents", "null");
    }

    /** Dismissing with no criteria leaves the events that cannot be dismissed as they are. */
    @Test
    void dismissWithoutCriteriaKeepsUndismissibleEvents() throws Exception {
        HttpClient session = RunningProduct.admin();
        call(session, "EventManagement", "createSampleEvents", "null");
        assertTrue(call(session, "EventManagement", "dismissEventsWithCriteria", "[{\"start\":0,\"count\":1000}]").contains("\"type\":\"rpc\""));
        int kept = 0;
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            if (!item.getAsJsonObject().get("dismissible").getAsBoolean()) {
                assertTrue(!item.getAsJsonObject().get("dismissed").getAsBoolean(), item.toString());
                kept++;
            }
        }
        call(session, "EventManagement", "removeAllEvents", "null");
        assertTrue(kept > 0);
    }

    @Test
    void criticalAlarmIsMailedInTheCriticalDigest() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        try (ServerSocket sink = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // the digests of other alarms may come first
            CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> {
                String data = "";
                while (!sink.isClosed() && !data.contains("d04437")) {
                    data = RunningProduct.receiveMail(sink);
                }
                return data;
            });
            asSystem(() -> {
                context.getBean(SettingsService.class).setValues("system.email.auth.method", "SMTP_TRADITIONAL", "system.email.host", "127.0.0.1",
                    "system.email.port", String.valueOf(sink.getLocalPort()), "system.email.from", "product@localhost",
                    "system.email.to", "admin@localhost", "system.email.ssl", "NONE", "system.email.smtp.localhost.mode", "DEFAULT",
                    "system.email.smtp.localhost.name", "", "system.email.smtp.tls.version", "DEFAULT", "system.email.recipient.list", "admin@localhost",
                    "system.email.notifications.send.errors", "true", "system.email.notifications.limit", "false",
                    "system.email.last.creation.datetime", DateTime.now().minusHours(1).toString());
                context.getBean(EventService.class).alarmError(EventConstants.SOURCE.DEFAULT,
                    new EventError250(new BackupRepository().setId(31L).setNameDesired("Digest repository")));
            });
            context.getBean(CreateDigestEmailOperation.class).run();
            String data = mail.get(60, TimeUnit.SECONDS);
            // the critical digest has its red heading
            assertTrue(data.contains("d04437") && data.contains("admin@localhost"), data);
        } finally {
            // no mail server any more
            asSystem(() -> context.getBean(SettingsService.class).setValue("system.email.host", ""));
            call(session, "EventManagement", "removeAllEvents", "null");
        }
    }

    /** A digest run without e-mail limits stores its time, so the next digest waits the default interval. */
    @Test
    void digestRunStoresItsTime() throws Exception {
        ApplicationContext context = RunningProduct.context();
        SettingsService settings = context.getBean(SettingsService.class);
        DateTime before = DateTime.now().minusSeconds(1);
        String[] last = new String[1];
        try {
            asSystem(() -> settings.setValues("system.email.auth.method", "SMTP_TRADITIONAL", "system.email.host", "127.0.0.1", "system.email.port", "9",
                "system.email.from", "product@localhost", "system.email.to", "admin@localhost", "system.email.ssl", "NONE",
                "system.email.recipient.list", "admin@localhost", "system.email.notifications.send.errors", "true",
                "system.email.notifications.limit", "false", "system.email.last.creation.datetime", DateTime.now().minusHours(1).toString()));
            context.getBean(CreateDigestEmailOperation.class).run();
            asSystem(() -> last[0] = settings.getValue("system.email.last.creation.datetime"));
        } finally {
            asSystem(() -> settings.setValue("system.email.host", ""));
        }
        assertTrue(DateTime.parse(last[0]).isAfter(before), last[0]);
    }

    /**
     * A VMware backup run that no transporter serves (the only transporter of the job's pool is inaccessible, and the repository's
     * transporter, outside the pool, probes no host) raises the alarm with the verdicts (more than 255 bytes), read back whole.
     */
    @Test
    void noTransportersAlarmIsStoredWithItsVerdicts() throws Exception {
        HttpClient session = RunningProduct.admin();
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        Long diId = EmulatedVcenter.discoveryItemIds().get(0);
        String name = "Unserved " + System.currentTimeMillis();
        String transporter = "Inaccessible transporter of the pool of the job ".repeat(4) + name;
        String repoId = RunningProduct.createLocalRepository(session, name, "/tmp/unserved-" + name.substring(9));
        TransporterPool pool = new TransporterPool().setName(name);
        List<TransporterHost> added = new ArrayList<>();
        long[] jobId = {-1};
        try {
            asSystem(() -> {
                gr.write(() -> gr.save(pool));
                AddUniversalTransporterRequest request = new AddUniversalTransporterRequest();
                request.setHost("unserved.invalid").setName(transporter).setPort(9446).setLoadFactor(2).setAdditionalLoadFactor(0)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setPreventModification(false).setFirewalled(false).setLocal(false);
                added.add(context.getBean(UniversalTransporterService.class).add(request).getTransporterHost());
                gr.write(() -> {
                    TransporterHost th = gr.get(TransporterHost.class, added.get(0).getId()).setTransporterPool(pool);
                    th.getStateInfo().setState(Stateful.STATE.INACCESSIBLE);
                    gr.save(th);
                });
                String vmVid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public <T> T execute() {
                        return (T) InventoryTypeService.toVid(gr.getAll(VirtualMachine.class).stream()
                            .filter(vm -> diId.equals(vm.getDiscoveryItem().getId())).findFirst().orElseThrow());
                    }
                });
                jobId[0] = jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.BACKUP)
                    .setHvType(ApiConstants.HvType.VMWARE).setName(name).setTargetStorageType(ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK)
                    .setOptions(new JobOptionsDto().setProfilingEnabled(false).setTransporterPoolId(pool.getId())).setSchedules(new ScheduleDto[0])
                    .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(vmVid).setTargetStorageVid("BACKUP_REPOSITORY-" + repoId)
                        .setPosition(0)}))).getJobId();
                jobService.run(new RunJobRequest().setJobIds(new Long[] {jobId[0]}).setRunType(JobRunTask.RUN_TYPE.ALL));
            });
            BackupJobRun.outcome(jobId[0]);
            String details = null;
            for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
                if ("joex18".equals(item.getAsJsonObject().get("name").getAsString())
                        && item.getAsJsonObject().get("title").getAsString().contains(name + ":")) {
                    details = result(call(session, "EventManagement", "getCustomInfo", "[" + item.getAsJsonObject().get("id") + "]")).getAsString();
                }
            }
            assertTrue(details != null && details.getBytes(StandardCharsets.UTF_8).length > 255, details);
            List<String> verdicts = new ArrayList<>();
            JsonParser.parseString(details).getAsJsonObject().getAsJsonArray("verdicts").forEach(verdict -> verdicts.add(
                verdict.getAsJsonObject().get("sName").getAsString() + " " + verdict.getAsJsonObject().get("reason").getAsString()));
            assertTrue(verdicts.contains(transporter + " NOT_OK_STATE"), details);
        } finally {
            asSystem(() -> {
                if (jobId[0] >= 0) {
                    jobService.remove(gr.get(Job.class, jobId[0]), false);
                }
                for (TransporterHost th : added) {
                    context.getBean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(gr.get(TransporterHost.class, th.getId()))
                        .setDestroyDeployIsPending(false));
                }
                if (pool.getId() != null) {
                    gr.write(() -> gr.remove(gr.get(TransporterPool.class, pool.getId())));
                }
            });
            call(session, "BackupManagement", "remove", "[" + repoId + ",true]");
            call(session, "EventManagement", "removeAllEvents", "null");
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void asSystem(Work work) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                work.run();
                return null;
            }
        }.runAsMasterSystem();
    }

    @Test
    void eventsAreExportedWithTheirTexts() throws Exception {
        HttpClient session = RunningProduct.admin();
        call(session, "EventManagement", "createSampleEvents", "null");
        boolean titled = false;
        for (JsonElement item : result(call(session, "EventManagement", "listEvents", ALL)).getAsJsonObject().getAsJsonArray("items")) {
            titled |= "Product update scheduled".equals(item.getAsJsonObject().get("title").getAsString());
        }
        assertTrue(titled);
        String file = call(session, "EventManagement", "exportEvents", "null");
        assertTrue(file.contains("Product update scheduled") && !file.contains("Illegal pattern component"), file);
        call(session, "EventManagement", "removeAllEvents", "null");
        String failed = call(RunningProduct.start(), "AuthenticationManagement", "login", "[\"admin\",\"wrong\",false]");
        assertTrue(failed.contains("The user name or password is wrong"), failed);
    }

    private static JsonElement result(String answer) {
        JsonElement result = JsonParser.parseString(answer).getAsJsonObject().get("result");
        assertTrue(result != null && !result.isJsonNull(), answer);
        return result;
    }
}
