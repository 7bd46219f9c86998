/*
 * Fills the product-usage bundle with VME data: discovered and licensed inventory, and backup and
 * recovery job statistics. Inventory methods walk every discovery item down through its clouds,
 * clusters and hosts via the discovery services, asking the VM service for per-host VM counts.
 * updateJobInfo is called once per job and accumulates totals in the shared JobInfo, threading a
 * JobInfoContext from call to call so host sockets are counted once. Every method wraps any
 * throwable in ProductUsageServiceException.
 */
package com.company.product.hypervisors.vme.productusage;

import com.company.product.api.support.productUsageBundle.BasicJobInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.DiscoveredVmeCluster;
import com.company.product.api.support.productUsageBundle.DiscoveredVmeHost;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vme.discovery.core.VmeDiscoveryService;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCloud;
import com.company.product.hypervisors.vme.discovery.core.model.VmeCluster;
import com.company.product.hypervisors.vme.discovery.core.model.VmeDiscoveryItem;
import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.hypervisors.vme.discovery.core.model.VmeVirtualMachine;
import com.company.product.hypervisors.vme.discovery.core.services.CloudService;
import com.company.product.hypervisors.vme.discovery.core.services.ClusterService;
import com.company.product.hypervisors.vme.discovery.core.services.HostService;
import com.company.product.hypervisors.vme.discovery.core.services.VirtualMachineService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.integration.AbstractProductUsageIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmeProductUsageIntegration extends AbstractProductUsageIntegration<JobInfoContext> {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private VmeDiscoveryService vmeDiscoveryService;
    @Autowired
    private CloudService vmeCloudService;
    @Autowired
    private ClusterService vmeClusterService;
    @Autowired
    private HostService vmeHostService;
    @Autowired
    private VirtualMachineService vmeVirtualMachineService;
    @Autowired
    private JobService jobService;

    @Override
    public void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException {
        try {
            // Cluster and host counters run across all discovery items and clouds, not per item.
            int noOfDiscoveredVmeHost = 0;
            int noOfDiscoveredVmeCluster = 0;

            List<DiscoveredVmeHost> discoveredVmeHostList = new ArrayList<>();
            List<DiscoveredVmeCluster> discoveredVmeClusterList = new ArrayList<>();
            for (VmeDiscoveryItem di : gr.getAll(VmeDiscoveryItem.class)) {
                for (VmeCloud cloud : vmeCloudService.getByDiscoveryItem(di)) {

                    for (VmeCluster cluster : vmeClusterService.getByCloud(cloud)) {
                        noOfDiscoveredVmeCluster++;
                        // Per-cluster totals are reset for each cluster; e.g. a cluster with hosts
                        // of 2 and 4 sockets running 3 and 5 VMs yields noOfSocket 6 and noOfVm 8.
                        int totalSocketCount = 0;
                        int totalVmCount = 0;
                        for (VmeHost host : vmeHostService.getByCluster(cluster)) {
                            noOfDiscoveredVmeHost++;
                            // The socket count is unboxed here, so a host with a null count throws
                            // and the whole update fails with ProductUsageServiceException.
                            totalSocketCount += host.getSocketCount();
                            totalVmCount += vmeVirtualMachineService.countByHost(host);
                        }
                        // Each cluster entry takes the version of the discovery item it was found
                        // under.
                        discoveredVmeClusterList.add(new DiscoveredVmeCluster().setVersion(di.getVersion()).setNoOfSocket(totalSocketCount).setNoOfVm(totalVmCount));
                    }
                }
            }
            // The VME flag is set from the discovery service's item count, independent of whether
            // any clusters were found.
            discoveredInventoryData.setVme(vmeDiscoveryService.getDiscoveryItemCount() > 0).setNoOfDiscoveredVmeClusters(noOfDiscoveredVmeCluster).setNoOfDiscoveredVmeHosts(noOfDiscoveredVmeHost).setDiscoveredVmeClusterList(discoveredVmeClusterList).setDiscoveredVmeHostList(discoveredVmeHostList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException {
        try {
            // Fully qualified because the bundle's VmeHost type clashes in name with the imported
            // discovery model VmeHost.
            List<com.company.product.api.support.productUsageBundle.VmeHost> vmeHostList = new ArrayList<>();
            for (VmeDiscoveryItem di : gr.getAll(VmeDiscoveryItem.class)) {
                for (VmeCloud cloud : vmeCloudService.getByDiscoveryItem(di)) {
                    for (VmeCluster cluster : vmeClusterService.getByCloud(cloud)) {
                        for (VmeHost host : vmeHostService.getByCluster(cluster)) {
                            // One bundle entry per host across all items, carrying the hypervisor
                            // type value, its item's version, the socket count narrowed to int and
                            // the host's VM count.
                            vmeHostList.add(
                                    new com.company.product.api.support.productUsageBundle.VmeHost()
                                            .setVmeHypervisorType(host.getHvType().getValue())
                                            .setVmeHypervisorVersion(di.getVersion())
                                            .setNoOfVmeSocket(host.getSocketCount().intValue())
                                            .setNoOfVmsVme(vmeVirtualMachineService.countByHost(host))
                            );
                        }
                    }
                }
            }
            // The host total is the list size, so it always equals the number of entries.
            inventoryData.setNoOfVmeHost(vmeHostList.size()).setVmeHost(vmeHostList);
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    @Override
    public void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException {

    }

    /**
     * Adds one job's VME contribution to the running JobInfo totals. Counts start at zero for each
     * call and are added to the values already in jobInfo, so the order of jobs doesn't change the
     * totals.
     */
    @Override
    public JobInfoContext updateJobInfo(JobInfo jobInfo, Job job, JobInfoContext context) throws ProductUsageServiceException {
        try {
            // The first call gets null and starts a fresh context; later calls must pass back the
            // returned one for sockets to be counted once per host.
            if (context == null) {
                context = new JobInfoContext();
            }
            JobInfoContext childContext = context;
            List<JobObject> jobObjects = jobService.collectJobObjectsByJob(job);
            int noOfVmeBackupJobs = 0;
            int noOfSocketsVmeBackupJobs = 0;
            int noOfVmsVmeBackupJobs = 0;
            // Only backup jobs add to the job, VM and socket counts; other job types still reach
            // the statistic steps below with zero increments.
            if (job.getType() == Job.TYPE.BACKUP) {
                noOfVmeBackupJobs++;
                for (JobObject jobObject : jobObjects) {
                    // Job objects whose source is not a VM, or whose VM does not resolve, are
                    // skipped and add nothing.
                    if (InventoryTypeService.isVm(jobObject.getSourceVid())) {
                        VmeVirtualMachine vm = InventoryUtils.get(gr, jobObject.getSourceVid());
                        if (vm != null) {
                            // The host is reattached through the resolver before its UUID and
                            // socket count are read.
                            VmeHost host = gr.reattach(vm.getHost());
                            noOfVmsVmeBackupJobs++;
                            // sockets of each host are counted only once across jobs
                            if (!childContext.getCountedVmeBackup().contains(host.getUuid())) {
                                // E.g. job A backs up two VMs on a 4-socket host H, adding 2 VMs
                                // and 4 sockets; job B with one VM on H then adds 1 VM and 0
                                // sockets.
                                noOfSocketsVmeBackupJobs += host.getSocketCount();
                                childContext.getCountedVmeBackup().add(host.getUuid());
                            }
                        }

                    }
                }
            }


            // getBasicJobInfo is always asked for the BACKUP/VME summary of this job, and its
            // result is kept only when non-null.
            BasicJobInfo basicJobInfo = getBasicJobInfo(Job.TYPE.BACKUP, CommonConstants.HvType.VME, job);
            jobInfo.setNoOfVmeBackupJobs(jobInfo.getNoOfVmeBackupJobs() + noOfVmeBackupJobs).setNoOfSocketsInVmeBackupJobs(jobInfo.getNoOfSocketsInVmeBackupJobs() + noOfSocketsVmeBackupJobs).setNoOfVmsInVmeBackupJobs(jobInfo.getNoOfVmsInVmeBackupJobs() + noOfVmsVmeBackupJobs);
            if (jobInfo.getVmeBackupJobStatisticInfo() == null) {
                // On the first call the backup statistics are seeded from the map keyed by job
                // type name joined to hypervisor type name, e.g. BACKUP and VME give BACKUPVME; a
                // missing key yields an empty JobStatisticInfo.
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.BACKUP), Collections.singletonList(CommonConstants.HvType.VME));
                JobStatisticInfo jobStatisticInfo = jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.BACKUP.name() + CommonConstants.HvType.VME.name(), new JobStatisticInfo());
                List<BasicJobInfo> basicJobInfos = new ArrayList<>();
                if (basicJobInfo != null) {
                    basicJobInfos.add(basicJobInfo);
                }
                // The seeded statistic's job list is replaced with a fresh list holding only this
                // job, which later calls append to.
                jobStatisticInfo.setBasicJobInfos(basicJobInfos);
                jobInfo.setVmeBackupJobStatisticInfo(jobStatisticInfo);
            } else {
                // Later calls append this job's summary to the list created on the first call.
                if (basicJobInfo != null) {
                    jobInfo.getVmeBackupJobStatisticInfo().getBasicJobInfos().add(basicJobInfo);
                }
            }
            // Recovery statistics don't depend on the job, so they are fetched once, while still
            // null, by the same key scheme with RECOVERY_VMS and RECOVERY_VMS_FROM_TAPE.
            if (jobInfo.getVmeFullRecoveryJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS), Collections.singletonList(CommonConstants.HvType.VME));
                jobInfo.setVmeFullRecoveryJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS.name() + CommonConstants.HvType.VME.name(), new JobStatisticInfo()));
            }
            if (jobInfo.getVmeRecoveryFromTapeJobStatisticInfo() == null) {
                Map<String, JobStatisticInfo> jobTypeAndHvTypeToJob = getJobTypeAndHvTypeToJob(Collections.singletonList(Job.TYPE.RECOVERY_VMS_FROM_TAPE), Collections.singletonList(CommonConstants.HvType.VME));
                jobInfo.setVmeRecoveryFromTapeJobStatisticInfo(jobTypeAndHvTypeToJob.getOrDefault(Job.TYPE.RECOVERY_VMS_FROM_TAPE.name() + CommonConstants.HvType.VME.name(), new JobStatisticInfo()));
            }
            // The same context object is returned, now holding any newly counted host UUIDs.
            return childContext;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Fills whichever of the three VME statistic slots are still null with empty JobStatisticInfo
     * objects, leaving ones set by updateJobInfo untouched.
     */
    @Override
    public void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException {
        try {
            if (jobInfo.getVmeBackupJobStatisticInfo() == null) {
                jobInfo.setVmeBackupJobStatisticInfo(new JobStatisticInfo());
            }
            if (jobInfo.getVmeFullRecoveryJobStatisticInfo() == null) {
                jobInfo.setVmeFullRecoveryJobStatisticInfo(new JobStatisticInfo());
            }
            if (jobInfo.getVmeRecoveryFromTapeJobStatisticInfo() == null) {
                jobInfo.setVmeRecoveryFromTapeJobStatisticInfo(new JobStatisticInfo());
            }
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }
}
