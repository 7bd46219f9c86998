package com.company.product.services.aptare.core.integration;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.JobOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders the job options that the hypervisor integrations list in their job option summaries, each as
 * "name: value". A helper returns null for an option that is not set or not in use, so that the summary leaves it out.
 */
public abstract class AbstractHypervisorCollectorServiceIntegration implements HypervisorCollectorServiceIntegration {

    /**
     * The protection source type of a hypervisor server (a manager or a host).
     */
    protected static final String VM_SERVER = "VMServer";

    @Autowired
    private GenericResolver gr;

    /**
     * A stable protection source id for an inventory item: a name-based UUID of the tenant, the
     * item's vid and the time it was added, so that an item removed and added again gets a new id.
     */
    protected String convertToAptareId(String vid, String tid, DateTime added) {
        String key = (tid == null ? "" : tid) + "|" + vid + "|" + (added == null ? "" : String.valueOf(added.getMillis()));
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    protected String getDisplayJobPriority(Integer jobPriority) {
        return jobPriority == null ? null : option("aptare.joboption.jobpriority", String.valueOf(jobPriority));
    }

    protected String getDisplayAppAwareMode(Enum<?> mode) {
        return enumOption("aptare.joboption.appaware", mode);
    }

    /**
     * @param nameKey the key of the hypervisor's own name for changed block tracking
     */
    protected String getDisplayDifferentialTrackingMode(Enum<?> mode, String nameKey) {
        return mode == null ? null : option(nameKey, readable(mode));
    }

    protected String getDisplayNetworkAccelerationMode(Enum<?> mode) {
        return enumOption("aptare.joboption.networkacceleration", mode);
    }

    protected String getDisplayNetworkEncryptionMode(Enum<?> mode) {
        return enumOption("aptare.joboption.networkencryption", mode);
    }

    protected String getDisplayBackupEncryptionMode(Enum<?> mode) {
        return enumOption("aptare.joboption.backupencryption", mode);
    }

    protected String getDisplayVmVerificationType(Enum<?> type) {
        return enumOption("aptare.joboption.vmverification", type);
    }

    protected String getExcludeSwapFilesPartitions(JobOptions.SKIP_SWAP_FILES_PARTITIONS exclude) {
        return flagOption("aptare.joboption.excludeswap",
                exclude == null ? null : JobOptions.SKIP_SWAP_FILES_PARTITIONS.ENABLED.equals(exclude));
    }

    protected String getExcludeUnusedBlocks(JobOptions.SKIP_UNUSED_BLOCKS exclude) {
        return flagOption("aptare.joboption.excludeunusedblocks",
                exclude == null ? null : JobOptions.SKIP_UNUSED_BLOCKS.ENABLED.equals(exclude));
    }

    /**
     * When a full backup is created: the settings type, then the day of the week, the day of the month or the count of
     * job runs that it uses.
     */
    protected String getCreateFullBackup(Enum<?> settingsType, Integer dayOfWeek, Integer dayOfMonth, Integer everyJobRuns) {
        if (settingsType == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        parts.add(readable(settingsType));
        for (Integer value : new Integer[]{dayOfWeek, dayOfMonth, everyJobRuns}) {
            if (value != null) {
                parts.add(String.valueOf(value));
            }
        }
        return option("aptare.joboption.createfullbackup", String.join(" ", parts));
    }

    protected String getFullBackupMode(Enum<?> mode) {
        return enumOption("aptare.joboption.fullbackupmode", mode);
    }

    protected String getRunFullOnPreFullFailed(Boolean run) {
        return flagOption("aptare.joboption.runfullonfailed", run);
    }

    protected String getDisplaySendJobRunReportOption(Boolean sendReports, String recipientList) {
        if (!Boolean.TRUE.equals(sendReports)) {
            return null;
        }
        return option("aptare.joboption.sendreports", StringUtils.defaultString(recipientList));
    }

    protected String getDisplayFileIndexing(Boolean fileIndexing) {
        return flagOption("aptare.joboption.fileindexing", fileIndexing);
    }

    /**
     * The script run before the job ({@code pre}) or after it, with its path; null when none runs.
     */
    protected String getDisplayScriptExecution(boolean pre, JobOptions jobOptions) {
        Enum<?> mode = pre ? jobOptions.getPreScriptExecutionMode() : jobOptions.getPostScriptExecutionMode();
        String path = pre ? jobOptions.getPreScriptExecutionPath() : jobOptions.getPostScriptExecutionPath();
        if (mode == null || StringUtils.isEmpty(path)) {
            return null;
        }
        return option(pre ? "aptare.joboption.prescript" : "aptare.joboption.postscript", readable(mode) + " " + path);
    }

    protected String getDisplayLimitTransporterOption(JobOptions jobOptions) {
        if (!Boolean.TRUE.equals(jobOptions.getEnabledLimitedTransporterLoad())) {
            return null;
        }
        return option("aptare.joboption.limittransporterload", String.valueOf(jobOptions.getLimitedTransporterLoad()));
    }

    /**
     * The names of the rules in force, not disabled, that limit the job: the global ones and those that target it.
     */
    protected String getDisplayBandwidthThrottling(String jobVid) {
        List<String> names = new ArrayList<>();
        List<BandwidthThrottlingRule> rules = gr.getAll(BandwidthThrottlingRule.class);
        for (BandwidthThrottlingRule rule : rules) {
            boolean applies = BandwidthThrottlingRule.TYPE.GLOBAL.equals(rule.getType()) || rule.getTargetVids().contains(jobVid);
            if (applies && !BandwidthThrottlingRule.STATE.DISABLED.equals(rule.getState())) {
                names.add(rule.getName());
            }
        }
        return names.isEmpty() ? null : option("aptare.joboption.bandwidththrottling", String.join(", ", names));
    }

    protected String getDisplayBottleneckDetection(Boolean enabled) {
        return flagOption("aptare.joboption.bottleneckdetection", enabled);
    }

    /**
     * @param itemKey    the key of the name of the recovered items, such as VMs
     * @param namingKeys the key of the text of each naming type
     */
    protected <T extends Enum<T>> String getDisplayRecoveredVmNames(T namingType, String itemKey, Map<T, String> namingKeys) {
        if (namingType == null || !namingKeys.containsKey(namingType)) {
            return null;
        }
        return option("aptare.joboption.recoverednames", Lang.get(itemKey), Lang.get(namingKeys.get(namingType)));
    }

    protected String getDisplayVmPowerOn(Boolean powerOn, String itemKey) {
        return powerOn == null ? null : option("aptare.joboption.poweron", Lang.get(itemKey), yesNo(powerOn));
    }

    protected String getDisplayVmMacAddresses(Boolean generateMac) {
        return flagOption("aptare.joboption.generatemac", generateMac);
    }

    private String enumOption(String key, Enum<?> value) {
        return value == null ? null : option(key, readable(value));
    }

    private String flagOption(String key, Boolean value) {
        return value == null ? null : option(key, yesNo(value));
    }

    private String option(String key, Object... args) {
        return Lang.get(key, args);
    }

    private String yesNo(boolean value) {
        return Lang.get(value ? "common.yes" : "common.no");
    }

    /**
     * NETWORK_ACCELERATION becomes "Network acceleration".
     */
    private String readable(Enum<?> value) {
        return StringUtils.capitalize(value.name().toLowerCase().replace('_', ' '));
    }
}
