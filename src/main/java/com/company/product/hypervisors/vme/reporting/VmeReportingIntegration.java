/*
 * Builds VME report content: a storage card, a protection-coverage table that splits virtual
 * machines by whether any backup job covers them, and rows for failed protected machines. Coverage
 * collection first loads every VM into an insertion-ordered map keyed by VID, then walks backup
 * jobs to fill in the job and savepoint cells of those same arrays, then sorts each row into a
 * table by whether its job cell still holds the "-" placeholder. Failed-machine rows go into a
 * shared response map keyed by hypervisor type, and the table is created on the first call.
 */
package com.company.product.hypervisors.vme.reporting;

import com.company.product.api.services.job.summary.dto.StorageInfoDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportStorageInfoDto;
import com.company.product.services.reporting.core.integration.AbstractReportingIntegration;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reporting integration for VME inventory, registered as a Spring component.
 */
@Component
public class VmeReportingIntegration extends AbstractReportingIntegration {
    /**
     * Resolver used to count discovery items, iterate VMs and jobs sorted by name, and load a VM
     * by id.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Column positions in the seven-cell coverage row: 0 manager, 1 cloud, 2 cluster, 3 host, 4 VM
     * name, 5 jobs, 6 savepoints; cells 5 and 6 start as "-".
     */
    private static final int INDEX_JOB_NAME = 5;
    private static final int INDEX_SAVEPOINT = 6;

    /**
     * The free-space text shows free bytes, the free percentage of total size and the total size;
     * the icon lookup gets getIconNameFor as its callback, which gives null for every VID here.
     */
    @Override
    public ReportStorageInfoDto getReportStorageInfo(StorageInfoDto storageInfo) {
        String freeSpace = Lang.get("service.reporting.storage.free.info",
                RenderingUtils.prettyBytes(storageInfo.getFree()),
                RenderingUtils.percentToStr(storageInfo.getFree(), storageInfo.getSize()),
                RenderingUtils.prettyBytes(storageInfo.getSize())
        );
        // Holds one property, keyed by the message key and valued with the formatted free-space
        // text.
        Map<Object, Object> properties = CollectionUtils.lmap("service.reporting.storage.free", freeSpace);
        Pair<String, Integer> iconInfo = com.company.product.services.i18n.RenderingUtils.getStorageIconAndPos(
                com.company.product.services.i18n.RenderingUtils.ICON_SIZE.SZ_24, storageInfo.getVid(), storageInfo.getState(),
                this::getIconNameFor, storageInfo.getLocation());
        return new ReportStorageInfoDto()
                .setUuid(storageInfo.getVid())
                .setName(storageInfo.getName())
                .setProperties(properties)
                .setIcon(iconInfo.getOne())
                .setIconPos(iconInfo.getTwo())
                .setStorageType(Lang.get("vme.service.reporting.storage"))
                .setStorageTypeName(Lang.get("vme.service.reporting.storage.name"));
    }

    /**
     * Gives an empty list when no VME discovery item exists, otherwise one coverage response; any
     * Throwable, errors included, is wrapped in ReportingServiceException.
     */
    @Override
    public List<CollectProtectionCoverageInfoResponse> collectProtectionCoverageInfo(ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> responses = new ArrayList<>();
            if (this.gr.getInstanceCount(VmeDiscoveryItem.class) > 0) {
                responses.add(collectProtectionCoverageBy(outputType));
            }
            return responses;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Method searches for protected, unprotected and all vme virtual machines.
     *
     * @return container with protected, unprotected and all vme type machines.
     * @throws ReportingServiceException
     */
    private CollectProtectionCoverageInfoResponse collectProtectionCoverageBy(
            final ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        // Repeats the discovery-item count check so that a direct call with no VME inventory gets
        // a disabled response instead of empty tables.
        try {
            final CollectProtectionCoverageInfoResponse response = new CollectProtectionCoverageInfoResponse();
            if (this.gr.getInstanceCount(VmeDiscoveryItem.class) == 0) {
                response.setEnabled(false);
                return response;
            }

            // For CSV output, cells keep raw names; for any other output type, names are
            // HTML-escaped.
            final boolean csv = outputType == ReportingConstants.OUTPUT_TYPE.CSV;

            // LinkedHashMap keeps the name-sorted iteration order, so both tables list VMs by
            // name; VID keys let job objects find their VM row by source VID. A repeated VID would
            // replace the earlier row.
            final Map<String, String[]> vmVidToInfo = new LinkedHashMap<>(100);
            // load all vms
            gr.iterateAllSortedByName(VmeVirtualMachine.class, item -> {
                // Walks host, then cluster, then cloud without throwing; a missing host leaves the
                // host, cluster and cloud cells all null.
                final VmeHost host = item.getHost();
                final VmeCluster cluster = host == null ? null : host.getCluster();
                final VmeCloud cloud = cluster == null ? null : cluster.getCloud();
                final VmeDiscoveryItem manager = item.getDiscoveryItem();
                // The row array is stored in the map and changed in place by the job pass below,
                // so its length must reach INDEX_SAVEPOINT.
                final String[] vmInfo = {
                        manager == null ? null : toCell(manager.getName(), csv),
                        cloud == null ? null : toCell(cloud.getName(), csv),
                        cluster == null ? null : toCell(cluster.getName(), csv),
                        host == null ? null : toCell(host.getName(), csv),
                        toCell(item.getName(), csv),
                        "-"/*jobs*/,
                        "-"/*savepoints*/
                };
                vmVidToInfo.put(InventoryTypeService.toVid(item), vmInfo);
            });

            // The timestamp format is read once here rather than once per job object.
            final String timestampFormat6 = LocaleUtils.getTimestampFormat6();
            // search for jobs
            this.gr.iterateAllSortedByName(Job.class, (Job job) -> {
                // Only backup jobs count as protection; jobs of any other type leave their VMs
                // unprotected.
                if (job.getType() != Job.TYPE.BACKUP) {
                    return;
                }

                for (JobObject jo : job.getObjects()) {
                    // get data from job object
                    String sourceVm = jo.getSourceVid();

                    // find whether VM is in the virtual machine list
                    final String[] vmInfo = vmVidToInfo.get(sourceVm);
                    // Job objects whose source VID is not a loaded VME VM are skipped.
                    if (vmInfo == null) {
                        continue;
                    }

                    // fill out virtual machine information
                    vmInfo[INDEX_JOB_NAME] = addJobName(vmInfo[INDEX_JOB_NAME],
                            csv ? job.getName() : com.company.product.services.i18n.RenderingUtils.escapeHtml(job.getName()));
                    // Savepoint names are accumulated from the job object's target VID, the same
                    // way job names are accumulated in the line above.
                    vmInfo[INDEX_SAVEPOINT] = addSavepointName(vmInfo[INDEX_SAVEPOINT], jo.getTargetVid(), timestampFormat6);
                    // Verification state is tallied once per job object, so a VM that is in two
                    // backup jobs is counted twice.
                    JobExecutionStep.VERIFICATION_STATE verificationState = getVmVerificationState(sourceVm, job.getId());
                    accountVerificationState(verificationState, response.getVerificationStates());
                }
            });

            // setup tables and details to response
            final String[] protectedHeaders = ArrayUtils.addAll(getHeader(outputType),
                    new String[]{
                            Lang.get("service.reporting.pc.job"),
                            Lang.get("service.reporting.pc.savepoint")
                    });
            // Protected rows get the base five columns plus the job and savepoint columns, in the
            // same order as the row cells.
            final ProtectionInfoDto protectedItemInfo =
                    new ProtectionInfoDto(protectedHeaders, new ArrayList<String[]>(50));
            final ProtectionInfoDto unprotectedItemInfo =
                    new ProtectionInfoDto(getHeader(outputType), new ArrayList<String[]>(50));

            for (String[] vmInfo : vmVidToInfo.values()) {
                // A row whose job cell is still exactly "-" was never reached by a backup job. For
                // example, a VM that no job lists goes to the unprotected table, and a VM in one
                // backup job goes to the protected one.
                final ProtectionInfoDto targetItem = "-".equals(vmInfo[INDEX_JOB_NAME])
                        ? unprotectedItemInfo : protectedItemInfo;
                targetItem.getRows().add(vmInfo);
            }

            // Marks the response as enabled only after both tables are filled.
            response.setEnabled(true)
                    .setTitleSuffix(Lang.get("vme.service.reporting.pc.suffix"))
                    .setProtectedItemsInfo(protectedItemInfo)
                    .setUnprotectedItemsInfo(unprotectedItemInfo)
                    .setWeight(1);
            return response;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Reads the VME entry from the map and uses it without a null check, so callers must put that
     * entry in first. The first call creates the protected table with the failed-machine header
     * and title suffix. Later calls append to it. The table is created even when the VID then
     * turns out not to be a VM.
     */
    @Override
    public void collectFailedProtectedMachine(
            final Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> map,
            final String vid, final String jobName, final String error, final DateTime started,
            boolean escapeHtml) {
        final CollectProtectionCoverageInfoResponse response = map.get(CommonConstants.HvType.VME);
        if (response.getProtectedItemsInfo() == null) {
            ProtectionInfoDto protectionInfoDto = new ProtectionInfoDto(getFailedMachineReportHeader(), new ArrayList<>());
            response.setProtectedItemsInfo(protectionInfoDto);
            response.setTitleSuffix(Lang.get("vme.service.reporting.failed.pc.suffix"));
        }

        // check VID
        if (!InventoryTypeService.isVm(vid)) {
            return;
        }

        // get vm details
        final Pair<String, Long> pair = InventoryTypeService.fromVid(vid);
        final VmeVirtualMachine vm = this.gr.get(VmeVirtualMachine.class, pair.getTwo());
        final VmeHost host = vm.getHost();
        final VmeCluster cluster = host == null ? null : host.getCluster();
        final VmeCloud cloud = cluster == null ? null : cluster.getCloud();
        final VmeDiscoveryItem manager = vm.getDiscoveryItem();

        // format common fields
        final String startedDate = RenderingUtils.prettyDate(started, LocaleUtils.getTimestampFormat6());
        final String clusterName = cluster == null ? null : cluster.getName();
        final String hostName = host == null ? null : host.getName();

        // add row to failed machine list
        final String[] vmInfo;
        // The HTML branch builds eight cells, escapes names and keeps the error text whole. The
        // plain branch builds nine cells, because extractError splits the error into two parts
        // that fill the last two header columns.
        if (escapeHtml) {
            vmInfo = new String[]{
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(vm.getName()),
                    manager == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(manager.getName()),
                    cloud == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(cloud.getName()),
                    clusterName == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(clusterName),
                    hostName == null ? null : com.company.product.services.i18n.RenderingUtils.escapeHtml(hostName),
                    com.company.product.services.i18n.RenderingUtils.escapeHtml(jobName), startedDate,
                    error};
        } else {
            Pair<String, String> errorMessage = extractError(error);
            vmInfo = new String[]{
                    vm.getName(),
                    manager == null ? null : manager.getName(),
                    cloud == null ? null : cloud.getName(),
                    clusterName, hostName, jobName, startedDate,
                    errorMessage.getOne(), errorMessage.getTwo()
            };
        }
        response.getProtectedItemsInfo().getRows().add(vmInfo);
    }

    /**
     * Supplies no icon name for any VID; getReportStorageInfo passes this method to the storage
     * icon lookup.
     */
    @Override
    public String getIconNameFor(String vid) {
        return null;
    }

    /**
     * Null stays null and CSV cells stay raw; otherwise the text is escaped, so "a<b" is escaped
     * for HTML output and unchanged for CSV.
     */
    private static String toCell(String value, boolean csv) {
        return value == null || csv ? value : com.company.product.services.i18n.RenderingUtils.escapeHtml(value);
    }

    /**
     * Nine localized columns in the order of the failed-machine row cells; the last column takes
     * the second part of the split error.
     */
    private String[] getFailedMachineReportHeader() {
        return new String[]{
                Lang.get("vme.service.reporting.pc.vm"),
                Lang.get("vme.service.reporting.pc.manager"),
                Lang.get("vme.service.reporting.pc.cloud"),
                Lang.get("vme.service.reporting.pc.cluster"),
                Lang.get("vme.service.reporting.pc.host"),
                Lang.get("service.reporting.job.name"),
                Lang.get("service.reporting.job.date"),
                Lang.get("service.reporting.job.error"),
                Lang.get("service.reporting.job.empty")
        };
    }

    /**
     * Five columns in row-cell order, from manager to VM. CSV output uses its own message keys for
     * the first four, and both variants share the VM key.
     */
    private String[] getHeader(ReportingConstants.OUTPUT_TYPE outputType) {
        if (outputType == ReportingConstants.OUTPUT_TYPE.CSV) {
            return new String[]{
                    Lang.get("vme.service.reporting.csv.pc.manager"),
                    Lang.get("vme.service.reporting.csv.pc.cloud"),
                    Lang.get("vme.service.reporting.csv.pc.cluster"),
                    Lang.get("vme.service.reporting.csv.pc.host"),
                    Lang.get("vme.service.reporting.pc.vm"),
            };
        }
        return new String[]{
                Lang.get("vme.service.reporting.pc.manager"),
                Lang.get("vme.service.reporting.pc.cloud"),
                Lang.get("vme.service.reporting.pc.cluster"),
                Lang.get("vme.service.reporting.pc.host"),
                Lang.get("vme.service.reporting.pc.vm"),
        };
    }
}
