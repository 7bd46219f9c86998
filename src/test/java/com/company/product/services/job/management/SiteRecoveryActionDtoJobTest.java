package com.company.product.services.job.management;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryRunScriptActionDetailsDto;
import com.company.product.api.services.job.summary.dto.SiteRecoveryActionInfoDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.hypervisors.proxmox.discovery.core.call.CreateProxmoxDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.summary.facade.JobSummaryService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * A Proxmox site recovery job saved through the job service with a failover action of a VM that powers the source VMs off and a script
 * action on the server is read back through the DTO conversion that edit and clone start from: each action comes back with its type,
 * options, details and items, and a clone saved from that DTO, as the job facade saves one, has the same actions.
 */
class SiteRecoveryActionDtoJobTest {

    @Test
    void aSiteRecoveryJobIsReadBackAndClonedWithItsActions() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        ProxmoxDiscoveryService discovery = context.getBean(ProxmoxDiscoveryService.class);
        JobService jobService = context.getBean(JobService.class);
        JobDtoConversionService conversion = context.getBean(JobDtoConversionService.class);
        List<ProxmoxDiscoveryItem> di = new ArrayList<>();
        List<Long> jobIds = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        List<String> vid = new ArrayList<>();
        List<Long> transporters = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                gr.getAll(TransporterHost.class).forEach(transporter -> transporters.add(transporter.getId()));
                di.add(discovery.create(new CreateProxmoxDiscoveryItemRequest().setName("Emulated PVE action dto").setType(ProxmoxDiscoveryItem.TYPE.HOST)
                    .setHost("pve-action-dto.emulated").setUsername("root@pam").setPassword("secret").setPort(8006).setSshPort(22)));
                discovery.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di.get(0)).setAsync(false));
                gr.read(() -> gr.getAll(VirtualMachine.class).stream().filter(vm -> vm.getName().equals("emu-vm-100")
                    && di.get(0).getId().equals(vm.getHost().getDiscoveryItem().getId())).forEach(vm -> vid.add(InventoryTypeService.toVid(vm))));
                SiteRecoveryActionDto failover = action(SiteRecoveryActionDto.TYPE.PROXMOX_FAILOVER, 0).setActionMode(SiteRecoveryActionDto.ACTION_MODE.PARALLEL)
                    .setOptions(new JobOptionsDto().setProfilingEnabled(false).setPowerSourceVmsOff(true))
                    .setObjects(new JobObjectDto[] {new JobObjectDto().setSourceVid(vid.get(0)).setPosition(0)});
                SiteRecoveryActionDto script = action(SiteRecoveryActionDto.TYPE.SCRIPT, 1).setSiteRecoveryRunScriptActionDetails(new SiteRecoveryRunScriptActionDetailsDto()
                    .setTargetType(SiteRecoveryRunScriptActionDetailsDto.TARGET_TYPE.THIS_SERVER).setScriptPath("/opt/failed-over.sh"));
                jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY)
                    .setHvType(ApiConstants.HvType.PROXMOX).setName("Proxmox action dto " + UUID.randomUUID()).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setActions(new SiteRecoveryActionDto[] {failover, script}))).getJobId());
                // The clone, as JobFacade.cloneJob saves it from the job's DTO.
                jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(conversion.create(gr.get(Job.class, jobIds.get(0))).setId(null)
                    .setName("Proxmox action dto clone " + UUID.randomUUID())).setHvType(CommonConstants.HvType.PROXMOX).setEnabled(false)
                    .setOrigin(SaveJobRequest.SAVE_ORIGIN.CLONE)).getJobId());
                for (Long id : jobIds) {
                    for (SiteRecoveryActionDto action : conversion.create(gr.get(Job.class, id)).getActions()) {
                        seen.add(Arrays.asList(action.getType(), action.getActionMode(), action.getOptions().getProfilingEnabled(), action.getOptions().getPowerSourceVmsOff(),
                            action.getSiteRecoveryRunScriptActionDetails() == null ? null : action.getSiteRecoveryRunScriptActionDetails().getScriptPath(),
                            Arrays.stream(action.getObjects()).map(JobObjectDto::getSourceVid).toList()));
                    }
                }
            }, BasicAccountInfo.createMasterSystem());
            List<Object> failover = Arrays.asList(SiteRecoveryActionDto.TYPE.PROXMOX_FAILOVER, SiteRecoveryActionDto.ACTION_MODE.PARALLEL, false, true, null, vid);
            List<Object> script = Arrays.asList(SiteRecoveryActionDto.TYPE.SCRIPT, SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL, false, null, "/opt/failed-over.sh", List.of());
            assertEquals(List.of(failover, script, failover, script), seen);
        } finally {
            context.getBean(RunAsService.class).runAs(() -> {
                for (Long id : jobIds) {
                    jobService.remove(gr.get(Job.class, id), false);
                }
                discovery.rollback(di.get(0));
                // the transporter that the emulated discovery deployed on the host goes too, so no other test lists or selects it
                for (TransporterHost transporter : gr.getAll(TransporterHost.class)) {
                    if (!transporters.contains(transporter.getId())) {
                        context.getBean(TransporterService.class).remove(new RemoveTransporterRequest().setInstance(transporter).setDestroyDeployIsPending(false));
                    }
                }
            }, BasicAccountInfo.createMasterSystem());
        }
    }

    /**
     * The job's summary, which gives the editor its actions, shows a failback action's target location and a start action's power-on
     * flag as saved (the summary's actions come without options of their own).
     */
    @Test
    void theSummaryShowsTheTargetLocationOfAFailbackAndThePowerOnOfAStart() throws Exception {
        ApplicationContext context = RunningProduct.context();
        GenericResolver gr = context.getBean(GenericResolver.class);
        JobService jobService = context.getBean(JobService.class);
        List<Long> jobIds = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        try {
            context.getBean(RunAsService.class).runAs(() -> {
                SiteRecoveryActionDto failback = action(SiteRecoveryActionDto.TYPE.PROXMOX_FAILBACK, 0).setObjects(new JobObjectDto[0]);
                failback.getOptions().setTargetLocationType(ApiConstants.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION);
                SiteRecoveryActionDto start = action(SiteRecoveryActionDto.TYPE.PROXMOX_START_VM, 1).setObjects(new JobObjectDto[0]);
                start.getOptions().setPowerVmsOn(true);
                jobIds.add(jobService.saveJob(new SaveJobRequest().setDto(new JobDto().setType(ApiConstants.JOB_TYPE.SITE_RECOVERY)
                    .setHvType(ApiConstants.HvType.PROXMOX).setName("Proxmox action summary " + UUID.randomUUID()).setOptions(new JobOptionsDto().setProfilingEnabled(false))
                    .setSchedules(new ScheduleDto[0]).setObjects(new JobObjectDto[0]).setActions(new SiteRecoveryActionDto[] {failback, start}))).getJobId());
                for (SiteRecoveryActionInfoDto action : context.getBean(JobSummaryService.class)
                        .getJobInfo(gr.get(Job.class, jobIds.get(0)), DateTimeZone.UTC, null, null, null).get(0).getActions()) {
                    seen.add(action.getOptions() == null ? List.of(action.getType())
                        : Arrays.asList(action.getType(), action.getOptions().getTargetLocationType(), action.getOptions().getPowerVmsOn()));
                }
            }, BasicAccountInfo.createMasterSystem());
            assertEquals(List.of(Arrays.asList(SiteRecoveryActionDto.TYPE.PROXMOX_FAILBACK, ApiConstants.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION, null),
                Arrays.asList(SiteRecoveryActionDto.TYPE.PROXMOX_START_VM, null, true)), seen);
        } finally {
            context.getBean(RunAsService.class).runAs(() -> {
                for (Long id : jobIds) {
                    jobService.remove(gr.get(Job.class, id), false);
                }
            }, BasicAccountInfo.createMasterSystem());
        }
    }

    private static SiteRecoveryActionDto action(SiteRecoveryActionDto.TYPE type, int position) {
        return new SiteRecoveryActionDto().setType(type).setPosition(position).setUuid(UUID.randomUUID().toString()).setEnabled(true)
            .setWaitingBehavior(SiteRecoveryActionDto.WAITING_BEHAVIOR.WAIT).setErrorHandlingMode(SiteRecoveryActionDto.ERROR_HANDLING_MODE.STOP)
            .setActionMode(SiteRecoveryActionDto.ACTION_MODE.SEQUENTIAL).setOptions(new JobOptionsDto().setProfilingEnabled(false));
    }
}
