/*
 * Gathers usage counters about which options are enabled across jobs and returns them in one
 * JobWithEnabledOptionInfo bean. run issues one job-level HQL aggregate, four machine-level HQL
 * aggregates whose counters are summed, one HQL count over bandwidth throttling rules and two
 * native SQL counts of jobs whose execution steps carry a transporter mode bit. Every query is an
 * aggregate without grouping, so each yields a single row, which Hibernate maps into the bean by
 * column alias or returns as one Integer. The parameter values come from static Java lists and
 * enum constants, and the machine queries share one parameter set through withMachineParameters.
 */
package com.company.product.services.productusage.core.dao.queries;

import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vme.constants.VmeConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;

/**
 * Holds only the Session passed to the generated constructor; every query of a run goes through
 * it, and the class opens no transaction of its own.
 */
@RequiredArgsConstructor
public final class CollectJobWithEnabledOptionInfo {

    // === Job-table aggregates ===
    // One row. Columns are counters for jobs that have a feature enabled.
    public static final String JOB_LEVEL = ""
            + "select\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupType\n"
            + "         and jopt.backupFromStorageSnapshotMode > 0\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupJobsEnabledBackupFromStorageSnapshot,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupType\n"
            + "         and (\n"
            + "             jopt.keepImmutableCount > 0\n"
            + "             or exists (\n"
            + "                 select 1\n"
            + "                 from JobScheduleProperties props\n"
            + "                 where props.job = j.id\n"
            + "                   and props.keepImmutableSavepointCount > 0\n"
            + "             )\n"
            + "         )\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupJobsEnabledImmutability,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupCopyType\n"
            + "         and (\n"
            + "             jopt.keepImmutableCount > 0\n"
            + "             or exists (\n"
            + "                 select 1\n"
            + "                 from JobScheduleProperties props\n"
            + "                 where props.job = j.id\n"
            + "                   and props.keepImmutableSavepointCount > 0\n"
            + "             )\n"
            + "         )\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupCopyJobsEnabledImmutability,\n\n"
            + "    cast(count(case\n"
            + "        when j.type in (:recoveryTypes)\n"
            + "         and jopt.scanType is not null\n"
            + "        then 1 end) as int)\n"
            + "        as noOfRecoveryJobsEnabledMalwareDetection,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupType\n"
            + "         and jopt.applicationAwareMode > :appAwareNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupJobsEnabledAppAware,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :replicationType\n"
            + "         and jopt.applicationAwareMode > :appAwareNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfReplicationJobsEnabledAppAware,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupType\n"
            + "         and jopt.vmVerificationType > :vmVerificationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupJobsEnabledVmVerification,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :replicationType\n"
            + "         and jopt.vmVerificationType > :vmVerificationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfReplicationJobsEnabledVmVerification,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupCopyType\n"
            + "         and jopt.vmVerificationType > :vmVerificationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupCopyJobsEnabledVmVerification,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :flashBootType\n"
            + "         and jopt.vmVerificationType > :vmVerificationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfFlashBootJobsEnabledVmVerification,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :backupType\n"
            + "         and jopt.encryptionMode > :encryptionNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfBackupJobsEnabledNetworkEncryption,\n\n"
            + "    cast(count(case\n"
            + "        when j.type = :replicationType\n"
            + "         and jopt.encryptionMode > :encryptionNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfReplicationJobsEnabledNetworkEncryption,\n\n"
            + "    cast(count(case\n"
            + "        when j.hvType in (:hvTypes)\n"
            + "         and jopt.differentialTrackingMode in (:dtModes)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfJobsEnabledNativeChangeTracking,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.exchangeLogTruncationMode > :logTruncationNone\n"
            + "          or jopt.sqlLogTruncationMode > :logTruncationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfJobsEnabledLogTruncation,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipSwapFilesPartitions = :skipSwapEnabled\n"
            + "        then 1 end) as int)\n"
            + "        as noOfJobsEnabledExcludeSwapFilesAndPartitions,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipUnusedBlocks = :skipUnusedEnabled\n"
            + "        then 1 end) as int)\n"
            + "        as noOfJobsEnabledExcludeUnusedBlocks,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.networkAccelerationMode > :networkAccelerationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfJobsEnabledNetworkAcceleration,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.profilingEnabled = true\n"
            + "        then 1 end) as int)\n"
            + "        as noOfJobsEnabledBottleneckDetection\n\n"
            + "from Job j\n"
            + "join JobOptions jopt on j.jobOptions = jopt.id\n";

    // === Machine counters ===
    // Exact JobObject → VM mapping by sourceVid prefix and embedded VM id.
    // Templates are filtered with `vm.isTemplate is null or vm.isTemplate = false`.

    public static final String MACHINE_LEVEL = ""
            + "select\n"
            + "    cast(count(case\n"
            + "        when j.hvType in (:hvTypes)\n"
            + "         and jopt.differentialTrackingMode in (:dtModes)\n"
            + "         and (vm.isTemplate = false or vm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledNativeChangeTracking,\n\n"
            + "    cast(count(case\n"
            + "        when (jopt.exchangeLogTruncationMode > :logTruncationNone\n"
            + "           or jopt.sqlLogTruncationMode > :logTruncationNone)\n"
            + "         and (vm.isTemplate = false or vm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfVmsInJobsEnabledLogTruncation,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipSwapFilesPartitions = :skipSwapEnabled\n"
            + "         and (vm.isTemplate = false or vm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipUnusedBlocks = :skipUnusedEnabled\n"
            + "         and (vm.isTemplate = false or vm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledExcludeUnusedBlocks\n\n"
            + "from Job j\n"
            + "join JobOptions jopt on j.jobOptions = jopt.id\n"
            + "join JobObject jo on j.id = jo.job\n"
            + "left join VmwareVirtualMachine vm\n"
            + "    on vm.id = cast(substring(jo.sourceVid, locate('-', jo.sourceVid) + 1) as long)\n"
            + "where jo.sourceVid like 'VM-%'\n";

    // Proxmox VMs are joined to their asset table by the embedded VM id,
    // so templates can be excluded the same way as for VMware.
    public static final String PROXMOX_MACHINE_LEVEL = ""
            + "select\n"
            + "    cast(count(case\n"
            + "        when j.hvType in (:hvTypes)\n"
            + "         and jopt.differentialTrackingMode in (:dtModes)\n"
            + "         and (pvm.isTemplate = false or pvm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledNativeChangeTracking,\n\n"
            + "    cast(count(case\n"
            + "        when (jopt.exchangeLogTruncationMode > :logTruncationNone\n"
            + "           or jopt.sqlLogTruncationMode > :logTruncationNone)\n"
            + "         and (pvm.isTemplate = false or pvm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfVmsInJobsEnabledLogTruncation,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipSwapFilesPartitions = :skipSwapEnabled\n"
            + "         and (pvm.isTemplate = false or pvm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipUnusedBlocks = :skipUnusedEnabled\n"
            + "         and (pvm.isTemplate = false or pvm.isTemplate is null)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledExcludeUnusedBlocks\n\n"
            + "from Job j\n"
            + "join JobOptions jopt on j.jobOptions = jopt.id\n"
            + "join JobObject jo on j.id = jo.job\n"
            + "left join ProxmoxVirtualMachine pvm\n"
            + "    on pvm.id = cast(substring(jo.sourceVid, locate('-', jo.sourceVid) + 1) as long)\n"
            + "where jo.sourceVid like :proxmoxVmVids\n";

    // Counter columns shared by the machine queries that have no template check.
    private static final String MACHINE_COUNTERS = ""
            + "select\n"
            + "    cast(count(case\n"
            + "        when j.hvType in (:hvTypes)\n"
            + "         and jopt.differentialTrackingMode in (:dtModes)\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledNativeChangeTracking,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.exchangeLogTruncationMode > :logTruncationNone\n"
            + "          or jopt.sqlLogTruncationMode > :logTruncationNone\n"
            + "        then 1 end) as int)\n"
            + "        as noOfVmsInJobsEnabledLogTruncation,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipSwapFilesPartitions = :skipSwapEnabled\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions,\n\n"
            + "    cast(count(case\n"
            + "        when jopt.skipUnusedBlocks = :skipUnusedEnabled\n"
            + "        then 1 end) as int)\n"
            + "        as noOfMachinesInJobsEnabledExcludeUnusedBlocks\n\n";

    // Hypervisor type to the VM sourceVid prefix used for native change tracking.
    static final Map<CommonConstants.HvType, String> NATIVE_CHANGE_TRACKING_VM_TYPES =
            nativeChangeTrackingVmTypes();

    /**
     * The LinkedHashMap keeps insertion order, which fixes the order of SUPPORTED_HV_TYPES and of
     * UNFLAGGED_MACHINE_TYPES; the unmodifiable wrapper keeps the shared static map read-only.
     */
    private static Map<CommonConstants.HvType, String> nativeChangeTrackingVmTypes() {
        final var types = new LinkedHashMap<CommonConstants.HvType, String>();
        // The five keys become the hvTypes parameter of every native change tracking counter, so a
        // hypervisor type left out of this map is never counted as tracking, at job level or at
        // machine level.
        types.put(CommonConstants.HvType.VMWARE, VmwareConstants.TYPE.VM.getTypeName());
        types.put(CommonConstants.HvType.HYPERV, HypervConstants.TYPE.HYPERV_VM.getTypeName());
        types.put(CommonConstants.HvType.NUTANIX, NutanixConstants.TYPE.NUTANIX_VM.getTypeName());
        types.put(CommonConstants.HvType.PROXMOX, ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName());
        types.put(CommonConstants.HvType.VME, VmeConstants.TYPE.VME_VM.getTypeName());
        return Collections.unmodifiableMap(types);
    }
    /**
     * Must stay declared above UNFLAGGED_MACHINE_TYPES: static fields initialise in textual order,
     * and unflaggedMachineTypes reads this list while it is being built.
     */
    static final List<String> OTHER_MACHINE_TYPES = List.of(
            AwsConstants.TYPE.AWS_EC2INSTANCE.getTypeName(),
            VcloudConstants.TYPE.VCLOUD_VM.getTypeName());
    /**
     * Resolves to five prefixes in a fixed order: the three map values left after removing two,
     * then the two OTHER_MACHINE_TYPES entries. Each index names a machineVids parameter, so the
     * query text and the binding loop in collectMachineLevel both depend on this order.
     */
    static final List<String> UNFLAGGED_MACHINE_TYPES = unflaggedMachineTypes();

    private static List<String> unflaggedMachineTypes() {
        // Starts from the map values in insertion order; List.remove(Object) drops only the first
        // equal string, so each call removes a single prefix.
        final var machineTypes = new ArrayList<String>(NATIVE_CHANGE_TRACKING_VM_TYPES.values());
        // VMware and Proxmox track isTemplate, so they are handled by their
        // asset-aware queries. Other supported VM JobObject prefixes do not,
        // so they must be counted by the unflagged query.
        machineTypes.remove(NATIVE_CHANGE_TRACKING_VM_TYPES.get(CommonConstants.HvType.VMWARE));
        machineTypes.remove(NATIVE_CHANGE_TRACKING_VM_TYPES.get(CommonConstants.HvType.PROXMOX));
        // Appended after the remaining map values, so the OTHER_MACHINE_TYPES entries take the
        // last two indices, 3 and 4.
        machineTypes.addAll(OTHER_MACHINE_TYPES);
        // List.copyOf returns an unmodifiable list in the same order, so the indices fixed at
        // class load hold for every query built later.
        return List.copyOf(machineTypes);
    }

    /**
     * Adds one LIKE test per unflagged prefix, numbered from 0. With five prefixes the collector
     * emits " jo.sourceVid like :machineVids0" and then four lines of the form "or jo.sourceVid
     * like :machineVidsN", followed by a newline. The where clause holds nothing but these OR
     * terms, so no precedence issue arises. The text is built once at class load, so editing
     * UNFLAGGED_MACHINE_TYPES also changes the parameter names that collectMachineLevel must bind.
     */
    public static final String UNFLAGGED_MACHINE_LEVEL = MACHINE_COUNTERS
            + "from Job j\n"
            + "join JobOptions jopt on j.jobOptions = jopt.id\n"
            + "join JobObject jo on j.id = jo.job\n"
            + "where"
            + IntStream.range(0, UNFLAGGED_MACHINE_TYPES.size())
            .mapToObj(index -> "jo.sourceVid like :machineVids" + index)
            .collect(Collectors.joining("\n   or ", " ", "\n"));

    // ChildJobObject does not have isTemplate, so vApp child jobs are counted
    // without a template filter.
    public static final String VCLOUD_VAPP_MACHINE_LEVEL = MACHINE_COUNTERS
            + "from Job j\n"
            + "join JobOptions jopt on j.jobOptions = jopt.id\n"
            + "join JobObject jo on j.id = jo.job\n"
            + "join ChildJobObject cjo on cjo.parentJobObject.id = jo.id\n"
            + "where jo.sourceVid like :vappVids\n";

    // === Distinct / repository-join counters ===

    // Count distinct target VIDs referenced by bandwidth throttling rules.
    public static final String BANDWIDTH =
            "select cast(count(distinct targetVid) as int)\n"
                    + "from BandwidthThrottlingRule rule\n"
                    + "join rule.targetVids targetVid\n";

    // Count distinct jobs whose execution steps have the requested transporter
    // mode bit set. H2 uses bitand() instead of the & operator.
    public static final String JOBS_RUN_TRANSPORTER_MODE_H2 =
            "select cast(count(distinct Job) as int)\n"
                    + "from JobExecutionSteps\n"
                    + "where bitand(TransporterModeFlags, :modeFlag) <> 0\n";

    /**
     * Native SQL, so the names refer to a table and its columns, not to entities. The bitwise AND
     * keeps steps whose flags share a bit with modeFlag, and count(distinct Job) counts a job once
     * however many of its steps match. Example: a step with flags 5 matches modeFlag 1 (5 & 1 = 1)
     * and also modeFlag 4 (5 & 4 = 4), so its job adds to both counters.
     */
    public static final String JOBS_RUN_TRANSPORTER_MODE =
            "select cast(count(distinct Job) as int)\n"
                    + "from JobExecutionSteps\n"
                    + "where (TransporterModeFlags & :modeFlag) <> 0\n";

    // === Value lists (kept in Java, not in HQL) ===
    private static final List<CommonConstants.HvType> SUPPORTED_HV_TYPES =
            List.copyOf(NATIVE_CHANGE_TRACKING_VM_TYPES.keySet());

    /**
     * Only these two modes count as native change tracking. The list is bound as dtModes in the
     * job query and in every machine query, so the job and machine counters use the same rule.
     */
    private static final List<JobOptions.DIFFERENTIAL_TRACKING_MODE> NATIVE_CHANGE_TRACKING_MODES =
            List.of(
                    JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR,
                    JobOptions.DIFFERENTIAL_TRACKING_MODE.PROPRIETARY);

    /**
     * collectMachineLevel reads this field directly, while the create methods take a session
     * argument; run passes this same field, so every query runs in one session.
     */
    private final Session session;

    /**
     * Runs the job-level query, the machine-level sum, the bandwidth count and two transporter
     * counts in sequence, then copies all results into a fresh bean. A new bean is returned on
     * each call, so results from earlier calls are never changed.
     */
    public JobWithEnabledOptionInfo run() {
        final var result = new JobWithEnabledOptionInfo();

        // aliasToBean sets each bean property whose name equals a column alias, so every alias in
        // JOB_LEVEL must match a property name of JobWithEnabledOptionInfo.
        final var jobLevel = (JobWithEnabledOptionInfo) createJobLevelQuery(session)
                .setResultTransformer(Transformers.aliasToBean(JobWithEnabledOptionInfo.class))
                .getSingleResult();

        // Returns a separate bean in which only the four summed machine counters are filled.
        final var machineLevel = collectMachineLevel();

        // Counts distinct target VIDs across all rules, so a VID named by two rules counts once;
        // the number is then stored as the bandwidth throttling job counter.
        final var bandwidth = (Integer) session
                .createQuery(BANDWIDTH)
                .getSingleResult();
        // The count for bit value 1 is stored as the SAN counter, and the count for bit value 4
        // below as the hot-add counter; each call builds its own native query.
        final var jobsRunSan = (Integer) createJobsRunTransporterModeQuery(session, 1L)
                .getSingleResult();
        final var jobsRunHotAdd = (Integer) createJobsRunTransporterModeQuery(session, 4L)
                .getSingleResult();

        // The job-level and machine-level beans feed separate sets of fields, so the order of
        // these two merges does not change the result.
        mergeJobLevel(result, jobLevel);
        mergeMachineLevel(result, machineLevel);
        // A null scalar is stored as 0, so these three counters are never left null by this
        // method.
        result.setNoOfJobsEnabledBandwidthThrottling(bandwidth != null ? bandwidth : 0);
        result.setNoOfJobsRunSan(jobsRunSan != null ? jobsRunSan : 0);
        result.setNoOfJobsRunHotAdd(jobsRunHotAdd != null ? jobsRunHotAdd : 0);
        return result;
    }

    /**
     * Package-private so it can be called on its own. It runs the VMware, Proxmox, unflagged and
     * vApp machine queries and adds their four counters column by column. Example: if they report
     * 3, 1, 2 and 0 machines with native tracking, noOfMachinesInJobsEnabledNativeChangeTracking
     * ends at 6.
     */
    JobWithEnabledOptionInfo collectMachineLevel() {
        // The pattern is the Proxmox VM type name followed by "-%", so LIKE matches any sourceVid
        // that starts with that name and a dash.
        final var proxmoxQuery = withMachineParameters(session.createQuery(PROXMOX_MACHINE_LEVEL))
                .setParameter("proxmoxVmVids", ProxmoxConstants.TYPE.PROXMOX_VM.getTypeName() + "-%");
        final var unflaggedQuery = withMachineParameters(session.createQuery(UNFLAGGED_MACHINE_LEVEL));
        // Binds machineVids0 up to machineVidsN-1 from the same list that built the query text.
        // The loop and the string builder must stay in step, or Hibernate reports an unknown or
        // unbound parameter.
        for (int i = 0; i < UNFLAGGED_MACHINE_TYPES.size(); i++) {
            unflaggedQuery.setParameter("machineVids" + i, UNFLAGGED_MACHINE_TYPES.get(i) + "-%");
        }
        // vApp JobObjects are matched by the vApp type name prefix, and the ChildJobObject join
        // yields one row per child, so a vApp with four children adds four to each counter whose
        // option is enabled.
        final var vappQuery = withMachineParameters(session.createQuery(VCLOUD_VAPP_MACHINE_LEVEL))
                .setParameter("vappVids", VcloudConstants.TYPE.VCLOUD_VAPP.getTypeName() + "-%");

        // Sum the counters of each machine query.
        final var result = new JobWithEnabledOptionInfo();
        // The VMware query from createMachineLevelQuery is listed first, but the order does not
        // affect the sums; each query returns one aggregate row.
        for (var query : List.of(
                createMachineLevelQuery(session), proxmoxQuery, unflaggedQuery, vappQuery)) {
            // All four machine queries use the same four aliases, so a single transformer target
            // works for each; a null row is skipped inside addMachineLevel.
            addMachineLevel(result, (JobWithEnabledOptionInfo) query
                    .setResultTransformer(Transformers.aliasToBean(JobWithEnabledOptionInfo.class))
                    .getSingleResult());
        }
        // Only the four machine counters are set on this bean; the job-level fields keep the
        // bean's defaults.
        return result;
    }

    /**
     * Binds every named parameter that JOB_LEVEL uses. recoveryTypes includes FLASH_BOOT, so a
     * flash boot job with a scan type is counted under malware detection as well as in its own VM
     * verification column. The NONE constants are the baselines that the greater-than tests
     * compare against.
     */
    private Query createJobLevelQuery(Session session) {
        return session
                .createQuery(JOB_LEVEL)
                .setParameter("backupType", Job.TYPE.BACKUP)
                .setParameter("backupCopyType", Job.TYPE.BACKUP_COPY)
                .setParameter("replicationType", Job.TYPE.REPLICATION)
                .setParameter("flashBootType", Job.TYPE.FLASH_BOOT)
                .setParameter("recoveryTypes", List.of(Job.TYPE.RECOVERY_VMS, Job.TYPE.FLASH_BOOT))
                .setParameter("appAwareNone", JobOptions.APP_AWARE_MODE.NONE)
                .setParameter("vmVerificationNone", JobOptions.VM_VERIFICATION_TYPE.NONE)
                .setParameter("encryptionNone", JobOptions.ENCRYPTION_MODE.NONE)
                .setParameter("hvTypes", SUPPORTED_HV_TYPES)
                .setParameter("dtModes", NATIVE_CHANGE_TRACKING_MODES)
                .setParameter("logTruncationNone", JobOptions.LOG_TRUNCATION_MODE.NONE)
                .setParameter("skipSwapEnabled", JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED)
                .setParameter("skipUnusedEnabled", JobOptions.SKIP_UNUSED_BLOCKS.ENABLED)
                .setParameter("networkAccelerationNone", JobOptions.NETWORK_ACCELERATION_MODE.NONE);
    }

    /**
     * Chooses the SQL text by dialect and returns a native query with modeFlag bound as a long.
     */
    private Query createJobsRunTransporterModeQuery(Session session, long modeFlag) {
        // The dialect is reached through the session factory's JDBC services, which needs the
        // SessionFactoryImplementor cast.
        final var dialect = ((SessionFactoryImplementor) session.getSessionFactory())
                .getJdbcServices()
                .getDialect();
        // instanceof also matches any subclass of H2Dialect, so those dialects get the bitand()
        // form too.
        final var sql = (Object) dialect instanceof H2Dialect ? JOBS_RUN_TRANSPORTER_MODE_H2 :
                JOBS_RUN_TRANSPORTER_MODE;
        // createNativeQuery sends the SQL text to the database without HQL translation, so the
        // operator syntax has to suit the dialect.
        return session
                .createNativeQuery(sql)
                .setParameter("modeFlag", modeFlag);
    }

    /**
     * MACHINE_LEVEL keeps only sourceVid values matching 'VM-%' and joins the VMware asset by the
     * number after the first dash. For "VM-42", locate returns 3, the substring from position 4 is
     * "42", and the cast gives 42. The left join keeps JobObjects without an asset row; their
     * isTemplate is null, so they are still counted.
     */
    private Query createMachineLevelQuery(Session session) {
        return withMachineParameters(session.createQuery(MACHINE_LEVEL));
    }

    /**
     * Binds the five parameters that every machine query shares, using the same hvTypes and
     * dtModes lists as the job-level query. Prefix parameters are bound separately by the caller,
     * and the same query object is returned so calls can be chained.
     */
    private static Query withMachineParameters(Query query) {
        return query
                .setParameter("hvTypes", SUPPORTED_HV_TYPES)
                .setParameter("dtModes", NATIVE_CHANGE_TRACKING_MODES)
                .setParameter("logTruncationNone", JobOptions.LOG_TRUNCATION_MODE.NONE)
                .setParameter("skipSwapEnabled", JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED)
                .setParameter("skipUnusedEnabled", JobOptions.SKIP_UNUSED_BLOCKS.ENABLED);
    }

    /**
     * Copies all 18 job-level counters from source to target, overwriting rather than adding. A
     * column added to JOB_LEVEL also needs a line here, or run drops its value.
     */
    private static void mergeJobLevel(
            JobWithEnabledOptionInfo target, JobWithEnabledOptionInfo source) {
        // A null source leaves every target counter at its current value.
        if (source == null) {
            return;
        }
        target.setNoOfBackupJobsEnabledBackupFromStorageSnapshot(
                source.getNoOfBackupJobsEnabledBackupFromStorageSnapshot());
        target.setNoOfBackupJobsEnabledImmutability(source.getNoOfBackupJobsEnabledImmutability());
        target.setNoOfBackupCopyJobsEnabledImmutability(source.getNoOfBackupCopyJobsEnabledImmutability());
        target.setNoOfRecoveryJobsEnabledMalwareDetection(source.getNoOfRecoveryJobsEnabledMalwareDetection());
        target.setNoOfBackupJobsEnabledAppAware(source.getNoOfBackupJobsEnabledAppAware());
        target.setNoOfReplicationJobsEnabledAppAware(source.getNoOfReplicationJobsEnabledAppAware());
        target.setNoOfBackupJobsEnabledVmVerification(source.getNoOfBackupJobsEnabledVmVerification());
        target.setNoOfReplicationJobsEnabledVmVerification(source.getNoOfReplicationJobsEnabledVmVerification());
        target.setNoOfBackupCopyJobsEnabledVmVerification(source.getNoOfBackupCopyJobsEnabledVmVerification());
        target.setNoOfFlashBootJobsEnabledVmVerification(source.getNoOfFlashBootJobsEnabledVmVerification());
        target.setNoOfBackupJobsEnabledNetworkEncryption(source.getNoOfBackupJobsEnabledNetworkEncryption());
        target.setNoOfReplicationJobsEnabledNetworkEncryption(source.getNoOfReplicationJobsEnabledNetworkEncryption());
        target.setNoOfJobsEnabledNativeChangeTracking(source.getNoOfJobsEnabledNativeChangeTracking());
        target.setNoOfJobsEnabledLogTruncation(source.getNoOfJobsEnabledLogTruncation());
        target.setNoOfJobsEnabledExcludeSwapFilesAndPartitions(
                source.getNoOfJobsEnabledExcludeSwapFilesAndPartitions());
        target.setNoOfJobsEnabledExcludeUnusedBlocks(source.getNoOfJobsEnabledExcludeUnusedBlocks());
        target.setNoOfJobsEnabledNetworkAcceleration(source.getNoOfJobsEnabledNetworkAcceleration());
        target.setNoOfJobsEnabledBottleneckDetection(source.getNoOfJobsEnabledBottleneckDetection());
    }

    /**
     * Copies the four machine counters, overwriting rather than adding; run depends on these
     * result fields being untouched before this call.
     */
    private static void mergeMachineLevel(
            JobWithEnabledOptionInfo target, JobWithEnabledOptionInfo source) {
        if (source == null) {
            return;
        }
        // The log truncation counter uses a Vms name while the other three use Machines; the alias
        // in each machine query has to match these property names exactly.
        target.setNoOfMachinesInJobsEnabledNativeChangeTracking(
                source.getNoOfMachinesInJobsEnabledNativeChangeTracking());
        target.setNoOfVmsInJobsEnabledLogTruncation(source.getNoOfVmsInJobsEnabledLogTruncation());
        target.setNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions(
                source.getNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions());
        target.setNoOfMachinesInJobsEnabledExcludeUnusedBlocks(
                source.getNoOfMachinesInJobsEnabledExcludeUnusedBlocks());
    }

    /**
     * Unlike mergeMachineLevel, this adds source to target. That is how collectMachineLevel folds
     * the four query rows into one bean; a null source adds nothing.
     */
    private static void addMachineLevel(
            JobWithEnabledOptionInfo target, JobWithEnabledOptionInfo source) {
        if (source == null) {
            return;
        }
        // Each of the four counters is read from target and source and written back as their sum;
        // the job-level counters are never touched here.
        target.setNoOfMachinesInJobsEnabledNativeChangeTracking(
                target.getNoOfMachinesInJobsEnabledNativeChangeTracking()
                        + source.getNoOfMachinesInJobsEnabledNativeChangeTracking());
        target.setNoOfVmsInJobsEnabledLogTruncation(
                target.getNoOfVmsInJobsEnabledLogTruncation()
                        + source.getNoOfVmsInJobsEnabledLogTruncation());
        target.setNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions(
                target.getNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions()
                        + source.getNoOfMachinesInJobsEnabledExcludeSwapFilesAndPartitions());
        target.setNoOfMachinesInJobsEnabledExcludeUnusedBlocks(
                target.getNoOfMachinesInJobsEnabledExcludeUnusedBlocks()
                        + source.getNoOfMachinesInJobsEnabledExcludeUnusedBlocks());
    }
}
