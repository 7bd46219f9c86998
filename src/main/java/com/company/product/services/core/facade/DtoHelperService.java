/*
 * Converts between internal domain models and API DTOs for schedules, retention policies, data
 * filters, policy rule groups, journal recovery points, lock reasons, Office 365 permission grants
 * and transporter capabilities. Most conversions copy fields one by one through fluent setters.
 * Enums are translated by constant name through the convertTo overloads, so each pair of enums
 * must share constant names. The schedule conversions share normalization rules: a missing
 * schedule type is derived from the retention type, monthly tiers store month 0, and a missing
 * recurrence multiplier becomes 1 for recurring kinds. Policy rule groups are merged in place,
 * with rules matched by id.
 */
package com.company.product.services.core.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.constants.ApiConstants.LOCK_REASON;
import com.company.product.api.constants.ApiConstants.TRANSPORTER_CAPABILITY_TYPE;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsRequestDto;
import com.company.product.api.hypervisors.office365.discovery.dto.GrantPermissionsResponseDto;
import com.company.product.api.plugin.features.olr.office365.call.Office365TeamsRecoveryParameters;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.job.management.dto.PolicyRuleDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsRequest.OFFICE365_DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.call.GrantPermissionsResponse;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRule;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.ScheduleRetentionType;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanScheduleProperties;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleConstants.EveryType;
import com.company.product.services.util.schedule.ScheduleConstants.MonthlyEveryType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerRunType;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.TimeZoneIds;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service; most converters are static and need no bean, while the operation-check builders
 * use the injected inventory service.
 */
@Service
public class DtoHelperService {

    /**
     * Turns domain items into inventory nodes for the operation-check responses.
     */
    @Autowired
    private InventoryNodeService inventoryNodeService;
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService     settingsService;
    @Autowired
    protected BackupService       backupService;

    /**
     * Builds an internal schedule from a job's schedule properties. When the properties carry no
     * explicit type, the type is derived from the retention type through
     * convertJobScheduleRetentionTypeToScheduleType, which switches on it, so at least one of the
     * two must be set or the switch throws NullPointerException. The month goes through
     * resolveScheduleMonth, so a monthly tier stores 0 whatever month was configured. Uuid, name
     * and reference time come from the caller, not from the properties.
     */
    public static Schedule createFromJobSchedule(final String uuid, final String name,
                                                 final DateTime referenceTime, final JobScheduleProperties jsp) {
        final ScheduleType scheduleType = jsp.getType() != null ? jsp.getType()
                : DtoHelperService.convertJobScheduleRetentionTypeToScheduleType(jsp.getScheduleRetentionType());

        return new Schedule()
                .setUuid(uuid)
                .setName(name)
                .setType(scheduleType)
                .setStartTime(jsp.getStartTime())
                .setEndTime(jsp.getEndTime())
                .setEveryType(jsp.getEveryType())
                .setEvery(jsp.getEvery())
                .setTimezone(jsp.resolveTimezone())
                .setOn(jsp.getOn())
                .setReferenceTime(referenceTime)
                .setMonthlyEveryType(jsp.getMonthlyEveryType())
                .setDayOfMonth(jsp.getDayOfMonth())
                .setDayOfWeek(jsp.getDayOfWeek())
                .setMonth(resolveScheduleMonth(jsp))
                .setEffectiveDate(jsp.getEffectiveDate())
                .setTriggerRunType(jsp.getTriggerRunType())
                .setTriggerEvents(jsp.getTriggerEvents())
                .setTriggerItem(jsp.getTriggerItem())
                .setTriggerItemSchedule(jsp.getTriggerItemSchedule());
    }

    /**
     * Maps an internal schedule to its API form, or returns null for null input. Enums are
     * translated by constant name, so a constant missing from the API enum makes Enum.valueOf
     * throw IllegalArgumentException. The schedule counts as enabled unless its type is null or
     * NONE, and next run is always left null here.
     */
    public static ScheduleDto create(final Schedule schedule) {
        if (schedule == null) {
            return null;
        }

        final String zoneName = schedule.resolveTimezone();
        // The offset is the zone's raw offset in milliseconds, taken from the same resolved zone
        // name that is stored on the DTO, so the name and the offset stay consistent.
        int offsetMs = TimeZoneIds.toTimeZone(zoneName).getRawOffset();

        return new ScheduleDto()
                .setEnabled(schedule.getType() != null && !schedule.getType().equals(ScheduleType.NONE))
                .setUuid(schedule.getUuid())
                .setName(schedule.getName())
                .setType(DtoHelperService.convertTo(ApiConstants.ScheduleType.class, schedule.getType()))
                .setOn(schedule.getOn())
                .setTimezone(zoneName)
                .setTimezoneOffsetMs(offsetMs)
                .setStartTime(schedule.getStartTime())
                .setEndTime(schedule.getEndTime())
                .setEveryType(DtoHelperService.convertTo(ApiConstants.EveryType.class, schedule.getEveryType()))
                .setEvery(schedule.getEvery())
                .setMonthlyEveryType(DtoHelperService.convertTo(ApiConstants.MonthlyEveryType.class, schedule.getMonthlyEveryType()))
                .setDayOfMonth(schedule.getDayOfMonth())
                .setDayOfWeek(schedule.getDayOfWeek())
                .setMonth(schedule.getMonth())
                .setNextRun(null)
                .setReferenceTime(schedule.getReferenceTime())
                .setEffectiveDate(schedule.getEffectiveDate() != null ? schedule.getEffectiveDate() : null)
                .setTriggerRunType(DtoHelperService.convertTo(ApiConstants.TriggerRunType.class, schedule.getTriggerRunType()))
                .setTriggerEvents(DtoHelperService.convertTo(ApiConstants.TriggerEvent.class, schedule.getTriggerEvents()))
                .setTriggerItem(schedule.getTriggerItem())
                .setTriggerItemSchedule(schedule.getTriggerItemSchedule());
    }

    /**
     * Maps job schedule properties straight to an API DTO, keeping both the schedule type and the
     * retention type rather than deriving one from the other. Unlike the Schedule-based mapper, it
     * copies id, enabled, next run, position and the savepoint-keeping counters, and it leaves
     * uuid and reference time null.
     */
    public static ScheduleDto createFromJobSchedule(final JobScheduleProperties jsp, boolean exactGivenTimezone) {
        // With exactGivenTimezone set, ScheduleUtils resolves the zone from the type and the
        // stored timezone; otherwise the properties resolve it themselves. Only the offset uses
        // this resolved zone: the timezone field set below is the normalized stored value, so the
        // name and the offset can come from different resolutions.
        final String zoneName = exactGivenTimezone ?
                ScheduleUtils.resolveTimezone(jsp.getType(), jsp.getTimezone()) :
                jsp.resolveTimezone();
        final int offsetMs = TimeZoneIds.toTimeZone(zoneName).getRawOffset();

        return new ScheduleDto()
                .setId(jsp.getId())
                .setEnabled(jsp.getEnabled())
                .setUuid(null)
                .setName(jsp.getScheduleName())
                .setType(DtoHelperService.convertTo(ApiConstants.ScheduleType.class, jsp.getType()))
                .setScheduleRetentionType(DtoHelperService.convertTo(ApiConstants.ScheduleRetentionType.class, jsp.getScheduleRetentionType()))
                .setMonthlyEveryType(DtoHelperService.convertTo(ApiConstants.MonthlyEveryType.class, jsp.getMonthlyEveryType()))
                .setDayOfWeek(jsp.getDayOfWeek())
                .setDayOfMonth(jsp.getDayOfMonth())
                .setMonth(resolveScheduleMonth(jsp))
                .setStartTime(jsp.getStartTime())
                .setEndTime(jsp.getEndTime())
                .setEveryType(DtoHelperService.convertTo(ApiConstants.EveryType.class, jsp.getEveryType()))
                .setTimezone(TimeZoneIds.normalize(jsp.getTimezone()))
                .setOn(jsp.getOn())
                .setEvery(jsp.getEvery())
                .setNextRun(jsp.getNextRun())
                .setReferenceTime(null)
                .setTimezoneOffsetMs(offsetMs)
                .setEffectiveDate(jsp.getEffectiveDate() != null ? jsp.getEffectiveDate() : null)
                .setCustomKeepSavepointCount(jsp.getCustomKeepSavepointCount())
                .setCustomKeepSavepointType(DtoHelperService.convertTo(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.class, jsp.getCustomKeepSavepointType()))
                .setKeepImmutableSavepointCount(jsp.getKeepImmutableSavepointCount())
                .setTriggerRunType(DtoHelperService.convertTo(ApiConstants.TriggerRunType.class, jsp.getTriggerRunType()))
                .setTriggerEvents(DtoHelperService.convertTo(ApiConstants.TriggerEvent.class, jsp.getTriggerEvents()))
                .setTriggerItem(jsp.getTriggerItem())
                .setTriggerItemSchedule(jsp.getTriggerItemSchedule())
                .setPosition(jsp.getPosition())
                .setCopyOneLatestOnly(jsp.getCopyOneLatestOnly());
    }

    /**
     * Maps an API DTO back to an internal schedule, or returns null for null input. The schedule
     * type is looked up by name. When it is absent, the retention type is converted and mapped
     * through convertJobScheduleRetentionTypeToScheduleType; for example, retention RUN_AFTER_JOB
     * becomes TRIGGER and PERIODIC becomes PERIODICALLY. When neither is set, the type stays null.
     */
    public static Schedule create(final ScheduleDto dto) {
        if (dto == null) {
            return null;
        }

        ScheduleType scheduleType = convertTo(ScheduleType.class, dto.getType());
        if (scheduleType == null && dto.getScheduleRetentionType() != null) {
            final ScheduleRetentionType scheduleRetentionType = convertTo(ScheduleRetentionType.class, dto.getScheduleRetentionType());
            // The outer convertTo maps a ScheduleType onto the same enum by name, so it only
            // passes the value through.
            scheduleType = convertTo(ScheduleType.class, convertJobScheduleRetentionTypeToScheduleType(scheduleRetentionType));
        }

        return new Schedule()
                .setUuid(dto.getUuid())
                .setName(dto.getName())
                .setType(scheduleType)
                .setOn(dto.getOn())
                .setTimezone(dto.getTimezone())
                .setStartTime(dto.getStartTime())
                .setEndTime(dto.getEndTime())
                .setEveryType(convertTo(EveryType.class, dto.getEveryType()))
                // A missing recurrence multiplier defaults to 1 for daily, weekly and monthly schedules.
                .setEvery(DtoHelperService.resolveRecurrence(dto))
                .setMonthlyEveryType(convertTo(MonthlyEveryType.class, dto.getMonthlyEveryType()))
                .setDayOfMonth(dto.getDayOfMonth())
                .setDayOfWeek(dto.getDayOfWeek())
                .setMonth(resolveScheduleMonth(dto))
                .setEffectiveDate(dto.getEffectiveDate() != null ? dto.getEffectiveDate().toDateTime() : null)
                .setReferenceTime(dto.getReferenceTime())
                .setTriggerRunType(convertTo(TriggerRunType.class, dto.getTriggerRunType()))
                .setTriggerEvents(convertTo(TriggerEvent.class, dto.getTriggerEvents()))
                .setTriggerItem(dto.getTriggerItem())
                .setTriggerItemSchedule(dto.getTriggerItemSchedule());
    }

    /**
     * Returns the DTO's every value, but substitutes 1 when it is missing and the DTO is daily,
     * weekly or monthly by type, or weekly or monthly by retention type. Type and retention type
     * are tested independently here, whereas in usesRecurrenceMultiplier an explicit type decides
     * alone. For example, type PERIODICALLY with retention WEEKLY and no every value yields 1
     * here, while usesRecurrenceMultiplier returns false. Any other missing value stays null.
     */
    public static Integer resolveRecurrence(final ScheduleDto dto) {
        final boolean usesRecurrence = ApiConstants.ScheduleType.DAILY == dto.getType()
                || ApiConstants.ScheduleType.WEEKLY == dto.getType()
                || ApiConstants.ScheduleType.MONTHLY == dto.getType()
                || ApiConstants.ScheduleRetentionType.WEEKLY == dto.getScheduleRetentionType()
                || ApiConstants.ScheduleRetentionType.MONTHLY == dto.getScheduleRetentionType();

        if (usesRecurrence && dto.getEvery() == null) {
            return 1;
        }

        return dto.getEvery();
    }

    /**
     * Copies the job's retention settings into a policy DTO; the retention mode enum is mapped by
     * constant name, and a null mode stays null.
     */
    public static RetentionPolicyDto create(JobOptions jobOptions) {
        final ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode =
                DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode());
        return new RetentionPolicyDto()
                .setRetentionMode(savepointRetentionMode)
                .setMaxCount(jobOptions.getMaxSavepointCount())
                .setKeepDayCount(jobOptions.getKeepDayCount())
                .setKeepWeekCount(jobOptions.getKeepWeekCount())
                .setKeepMonthCount(jobOptions.getKeepMonthCount())
                .setKeepYearCount(jobOptions.getKeepYearCount())
                .setKeepImmutableCount(jobOptions.getKeepImmutableCount())
                .setCopyOneLatestOnly(jobOptions.getCopyOneLatestOnly());
    }

    /**
     * Builds the capability map for a transporter from its reported runtime info. A null host
     * gives an immutable empty map. A host without runtime info gives an empty mutable map, so
     * callers see no capability entries at all rather than false values.
     */
    public Map<TRANSPORTER_CAPABILITY_TYPE, Boolean> getTransporterCapsMap(TransporterHost th) {
        if (th == null) {
            return Collections.emptyMap();
        }

        Map<TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps = new HashMap<>();

        final RuntimeInfo runtimeInfo = th.getRuntimeInfo();

        // The allow flags count as permitted when null, so only an explicit false suppresses a
        // capability. Example: allow-vSphere null with the runtime reporting vSphere support gives
        // true; allow-vSphere false gives false for both vSphere entries, whatever the runtime
        // reports.
        final boolean allowRepositoryManagementCapability = th.getAllowRepositoryManagementCapability() == null || th.getAllowRepositoryManagementCapability();
        final boolean allowVmwarevSphereCapability = th.getAllowVmwarevSphereCapability() == null || th.getAllowVmwarevSphereCapability();

        if (runtimeInfo != null) {
            // Only the two vSphere entries and repository management are gated by the allow flags;
            // every other entry mirrors the runtime info directly.
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_SUPPORT, allowVmwarevSphereCapability && runtimeInfo.isVmwarevSphereSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_PRE55_SUPPORT, allowVmwarevSphereCapability && runtimeInfo.isVmwarevSpherePre55Support());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.MS_HYPERV_SUPPORT, runtimeInfo.isMsHypervSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.NUTANIX_SUPPORT, runtimeInfo.isNutanixSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.AWS_EC2_SUPPORT, runtimeInfo.isAwsEc2Support());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_MANAGEMENT_SUPPORT, allowRepositoryManagementCapability && runtimeInfo.isRepositoryManagementSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_ENCRYPTION_SUPPORT, runtimeInfo.isRepositoryEncryptionSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.CIFS_SHARE_SUPPORT, runtimeInfo.isCifsShareSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.NFS_SHARE_SUPPORT, runtimeInfo.isNfsShareSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.WINDOWS_GUESTS_RECOVERY_SUPPORT, runtimeInfo.isWindowsGuestsRecoverySupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.LINUX_GUESTS_RECOVERY_SUPPORT, runtimeInfo.isLinuxGuestsRecoverySupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.AIX_GUESTS_RECOVERY_SUPPORT, runtimeInfo.isAixGuestsRecoverySupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.FLASH_VM_BOOT_SUPPORT, runtimeInfo.isFlashVmBootSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.SAAS_REPOSITORY_SUPPORT, runtimeInfo.isSaaSRepositorySupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.OLR_SUPPORT, runtimeInfo.isOlrSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.AWS_S3_SUPPORT, runtimeInfo.isAwsS3Support());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.AZURE_BLOB_SUPPORT, runtimeInfo.isAzureBlobSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.HPE_STOREONCE_CATALYST_SUPPORT, runtimeInfo.isHpeStoreOnceCatalystSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.DIRECT_CONNECT_SUPPORT, runtimeInfo.isDirectConnectSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.VMWARE_JOURNAL_SERVICE_SUPPORT, runtimeInfo.isJournalServiceSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.TAPE_MANAGEMENT_SUPPORT, runtimeInfo.isTapeManagementSupport());
            transporterCaps.put(TRANSPORTER_CAPABILITY_TYPE.SUPPORTS_BOTTLENECK_DETECTION, runtimeInfo.isSupportsBottleneckDetection());
        }

        return transporterCaps;
    }

    /**
     * Convenience form for a check with no specific checked item, so the response's checked item
     * is null.
     */
    public OperationCheckResponseDto create(final List<? extends Identifiable> blockingItems, final Job owningJob)
            throws InventoryCollectorException {
        return create(null, blockingItems, owningJob);
    }

    /**
     * Builds an operation-check response by resolving the blocking items, the owning job and the
     * optional checked item into inventory nodes. All three may be null. An empty or null blocking
     * list becomes an empty array without calling the inventory service, and a null job or checked
     * item becomes a null node. Failures of the inventory lookup propagate as
     * InventoryCollectorException.
     */
    public OperationCheckResponseDto create(@N final Identifiable checkedItem,
                                            final List<? extends Identifiable> blockingItems, final Job owningJob)
            throws InventoryCollectorException {

        final InventoryNode[] blockingDtos = blockingItems != null && !blockingItems.isEmpty()
                ? inventoryNodeService.get(false, blockingItems) : new InventoryNode[0];
        final InventoryNode owningJobDto = owningJob == null ?
                null : inventoryNodeService.get(false, owningJob);
        final InventoryNode checkedItemDto = checkedItem == null ?
                null : inventoryNodeService.get(false, checkedItem);
        return new OperationCheckResponseDto(blockingDtos, owningJobDto).setCheckedItem(checkedItemDto);
    }

    /**
     * Copies a data filter and rebuilds the criterion tree through the private recursive create,
     * so the copy holds new criterion objects at every level. Paging and sort values are copied as
     * they are, and a null criteria list stays null rather than becoming empty.
     */
    public static DataFilter create(final DataFilter apiFilter) {
        final DataFilter filter = new DataFilter();

        filter
                .setCount(apiFilter.getCount())
                .setSort(apiFilter.getSort())
                .setSortAsc(apiFilter.getSortAsc())
                .setStart(apiFilter.getStart());

        if (apiFilter.getCriteria() != null) {
            final List<DataFilterCriterion> criteria = new ArrayList<>(apiFilter.getCriteria().size());

            for (DataFilterCriterion apiCriterion : apiFilter.getCriteria()) {
                criteria.add(create(apiCriterion));
            }

            filter.setCriteria(criteria);
        }

        return filter;
    }

    /**
     * Copies one criterion and recurses into its children; the recursion is as deep as the input
     * tree, and each child list is sized to its source list. The type is mapped onto the same enum
     * by name, which passes it through.
     */
    private static DataFilterCriterion create(final DataFilterCriterion apiCriterion) {
        final DataFilterCriterion criterion = new DataFilterCriterion();

        criterion
                .setName(apiCriterion.getName())
                .setType(DtoHelperService.convertTo(DataFilterCriterion.TYPE.class, apiCriterion.getType()))
                .setValue(apiCriterion.getValue())
                .setValues(apiCriterion.getValues());
        if (apiCriterion.getCriteria() != null) {
            final List<DataFilterCriterion> criteria = new ArrayList<>(apiCriterion.getCriteria().size());

            for (DataFilterCriterion apiChildCriterion : apiCriterion.getCriteria()) {
                criteria.add(create(apiChildCriterion));
            }

            criterion.setCriteria(criteria);
        }

        return criterion;
    }

    /**
     * Maps the API Teams recovery parameters to the plugin's parameter object by copying the three
     * flags; null input gives null.
     */
    public static Office365TeamsRecoveryParameters create(
            com.company.product.api.services.activity.dto.recovery.Office365TeamsRecoveryParameters parameters) {
        Office365TeamsRecoveryParameters result = null;
        if (parameters != null) {
            result =
                    new Office365TeamsRecoveryParameters()
                            .setRestoreTeamMemberPermissions(parameters.isRestoreTeamMemberPermissions())
                            .setRestoreTeamSettings(parameters.isRestoreTeamSettings())
                            .setRenameDeletedChannels(parameters.isRenameDeletedChannels());
        }
        return result;
    }


    /**
     * Translates an enum constant to the constant with the same name in another enum type. Null
     * gives null. A name missing from toType makes Enum.valueOf throw IllegalArgumentException, so
     * paired enums must keep matching constant names. Example: ApiConstants.ScheduleType.WEEKLY
     * becomes ScheduleConstants.ScheduleType.WEEKLY.
     */
    public static <E extends Enum> E convertTo(final Class<E> toType, final Enum value) {
        return value == null ? null : (E) Enum.valueOf(toType, String.valueOf(value));
    }

    /**
     * Variant that treats one sentinel value as absent: when value is the same instance as
     * defaultValue it returns null; otherwise it translates by name like the two-argument form.
     */
    public static <E extends Enum> E convertTo(final Class<E> toType, final Enum value, Enum defaultValue) {
        return value == defaultValue ? null : (E) Enum.valueOf(toType, String.valueOf(value));
    }

    /**
     * Array form. The result array is created with Array.newInstance, so its runtime component
     * type is toType, which keeps the unchecked cast to E[] valid. Null gives null, an empty input
     * gives a new zero-length array, and element order is kept.
     */
    @SuppressWarnings({"unchecked", "SuspiciousSystemArraycopy"})
    public static <E extends Enum> E[] convertTo(final Class<E> toType, final Enum[] value) {
        if (value == null) {
            return null;
        }

        if (value.length == 0) {
            return (E[]) Array.newInstance(toType, 0);
        }

        final E[] result = (E[]) Array.newInstance(toType, value.length);

        for (int i = 0, valueLength = value.length; i < valueLength; i++) {
            result[i] = (E) Enum.valueOf(toType, String.valueOf(value[i]));
        }

        return result;
    }

    /**
     * List form: order is kept and each element is translated by name. An empty input returns
     * Collections.emptyList(), which is immutable, so callers must not add to the result in that
     * case; a non-empty result is a fresh ArrayList.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum> List<E> convertTo(final Class<E> toType, final List<? extends Enum> value) {
        if (value == null) {
            return null;
        }

        if (value.isEmpty()) {
            return Collections.emptyList();
        }

        final List<E> result = new ArrayList<>(value.size());
        for (Enum e : value) {
            result.add((E) Enum.valueOf(toType, String.valueOf(e)));
        }

        return result;
    }

    /**
     * Set form: the result is a HashSet, so iteration order is not preserved, and an empty input
     * returns the immutable Collections.emptySet().
     */
    @SuppressWarnings("unchecked")
    public static <E extends Enum> Set<E> convertTo(final Class<E> toType, final Set<? extends Enum> value) {
        if (value == null) {
            return null;
        }

        if (value.isEmpty()) {
            return Collections.emptySet();
        }

        final Set<E> result = new HashSet<>(value.size());
        for (Enum e : value) {
            result.add((E) Enum.valueOf(toType, String.valueOf(e)));
        }

        return result;
    }

    /**
     * Looks up a constant by its exact, case-sensitive name; null gives null, and an unknown name
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    public static <E extends Enum> E convertTo(final Class<E> toType, final String value) {
        return value == null ? null : (E) Enum.valueOf(toType, value);
    }

    /**
     * Creates an empty group and fills it through updatePolicyRuleGroup, so every DTO rule becomes
     * a new rule under the same merge rules.
     */
    public static PolicyRuleGroup createPolicyRuleGroup(PolicyRuleGroupDto policyRuleGroupDto) {
        PolicyRuleGroup policyRuleGroup = new PolicyRuleGroup();
        return updatePolicyRuleGroup(policyRuleGroup, policyRuleGroupDto);
    }

    /**
     * Maps a rule group to its DTO, converting each rule into an array in list order; the group's
     * rule list must be non-null. The condition is read from getCondition_2 and mapped by name.
     */
    public static PolicyRuleGroupDto createPolicyRuleGroupDto(PolicyRuleGroup policyRuleGroup) {
        PolicyRuleGroupDto policyRuleGroupDto = new PolicyRuleGroupDto();
        List<PolicyRuleDto> policyRuleDtos = new ArrayList<>();
        for (PolicyRule policyRule: policyRuleGroup.getPolicyRules()) {
            policyRuleDtos.add(createPolicyRuleDto(policyRule));
        }
        policyRuleGroupDto.setId(policyRuleGroup.getId())
                .setCondition(convertTo(PolicyRuleGroupDto.CONDITION.class,policyRuleGroup.getCondition_2()))
                .setPolicyRules(policyRuleDtos.toArray(new PolicyRuleDto[policyRuleDtos.size()]));
        return policyRuleGroupDto;
    }

    /**
     * Maps journal recovery points to DTOs one to one, in input order; the input list must not be
     * null.
     */
    public static List<RealtimeRecoveryPointDto> createRealtimeRecoveryPointDtos(
                                          List<JournalRecoveryPoint> journalRecoveryPoints) {
        List<RealtimeRecoveryPointDto> realtimeRecoveryPointDtos = new ArrayList<>();
        for (JournalRecoveryPoint journalRecoveryPoint : journalRecoveryPoints) {
            realtimeRecoveryPointDtos.add(createRealtimeRecoveryPointDto(journalRecoveryPoint));
        }
        return realtimeRecoveryPointDtos;
    }

    /**
     * Copies the time, extent id and app-aware flag, and builds a display name from the time with
     * the pattern hh:mm:ss a, which is a 12-hour clock with seconds and an AM/PM marker.
     */
    private static RealtimeRecoveryPointDto createRealtimeRecoveryPointDto(
                                            JournalRecoveryPoint journalRecoveryPoint) {

        RealtimeRecoveryPointDto dto = new RealtimeRecoveryPointDto();
        String name = RenderingUtils.prettyDate(new DateTime(journalRecoveryPoint.getTime()), "hh:mm:ss a");
        dto.setTime(journalRecoveryPoint.getTime())
                .setJournalExtentId(journalRecoveryPoint.getJournalExtentId())
                .setAppAware(journalRecoveryPoint.getAppAware())
                .setName(name);
        return dto;
    }

    /**
     * Merges the DTO's rules into an existing group by id. A DTO rule whose id matches an existing
     * rule updates that rule in place. Any other DTO rule, including one with an unknown id, is
     * created new and appended without its id. Example: existing ids 1, 2 and 3 with DTO rules 2,
     * null and 9 leave rule 2 updated and two rules appended, and rules 1 and 3 are then removed.
     */
    public static PolicyRuleGroup updatePolicyRuleGroup(PolicyRuleGroup existingPolicyRuleGroup, PolicyRuleGroupDto policyRuleGroupDto) {
        List<PolicyRule> existingPolicyRules = existingPolicyRuleGroup.getPolicyRules();
        // A group without a rule list gets a fresh list, which setPolicyRules attaches to the
        // group at the end.
        if(existingPolicyRules == null) {
            existingPolicyRules = new ArrayList<>();
        }
        // Rules are indexed by id for the lookups below. If two existing rules share an id, the
        // map keeps only the last one, so only that instance gets updated.
        Map<Long, PolicyRule> existingMap = new HashMap<>(existingPolicyRules.size());
        for (PolicyRule existing: existingPolicyRules) {
            existingMap.put(existing.getId(), existing);
        }

        // Collects the ids of matched rules; the removal step uses it to decide which persisted
        // rules to keep.
        List<Long> updatedList = new ArrayList<>();
        for (PolicyRuleDto dto : policyRuleGroupDto.getPolicyRules()) {
            if(dto.getId() != null && existingMap.containsKey(dto.getId())) {
                PolicyRule policyRule = existingMap.get(dto.getId());
                updatePolicyRule(policyRule, dto);
                updatedList.add(dto.getId());
            } else {
                PolicyRule policyRule = createPolicyRule(dto);
                existingPolicyRules.add(policyRule);
            }
        }

        // Must run after the loop, because updatedList is only complete there; running it earlier
        // would drop every persisted rule. Rules with a null id are kept, so newly appended rules
        // survive as long as they have no id yet.
        existingPolicyRules.removeIf(obj -> obj.getId() != null && !updatedList.contains(obj.getId()));

        // The condition is mapped by name; the returned group is the same instance that was passed
        // in.
        existingPolicyRuleGroup.setCondition(convertTo(PolicyRuleGroup.CONDITION.class, policyRuleGroupDto.getCondition()))
                .setPolicyRules(existingPolicyRules);
        return existingPolicyRuleGroup;
    }

    /**
     * The new rule is filled by updatePolicyRule and its id is left unset, so the DTO's id is
     * never copied.
     */
    private static PolicyRule createPolicyRule(PolicyRuleDto policyRuleDto) {
        PolicyRule policyRule = new PolicyRule();
        updatePolicyRule(policyRule, policyRuleDto);
        return policyRule;
    }

    /**
     * Overwrites every mapped field from the DTO, nulls included, and translates each enum by
     * name. The rule's id is never touched, so matching by id stays stable across merges.
     */
    private static void updatePolicyRule(PolicyRule existingPolicyRule, PolicyRuleDto policyRuleDto) {
        existingPolicyRule
                .setType(convertTo(PolicyRule.SEARCH_TYPE.class, policyRuleDto.getType()))
                .setCondition(convertTo(PolicyRule.SEARCH_CONDITION.class, policyRuleDto.getCondition()))
                .setSizeType(convertTo(PolicyRule.SEARCH_SIZE_TYPE.class, policyRuleDto.getSizeType()))
                .setSize(policyRuleDto.getSize())
                .setLocationType(convertTo(PolicyRule.LOCATION_TYPE.class, policyRuleDto.getLocationType()))
                .setLocationTargetVid(policyRuleDto.getLocationTargetVid())
                .setPowerState(convertTo(PolicyRule.POWER_STATE.class, policyRuleDto.getPowerState()))
                .setCriteria(policyRuleDto.getCriteria())
                .setPosition(policyRuleDto.getPosition())
                .setSecondCondition(convertTo(PolicyRule.SEARCH_CONDITION.class, policyRuleDto.getSecondCondition()))
                .setSecondCriteria(policyRuleDto.getSecondCriteria());
    }

    /**
     * Reverse of updatePolicyRule that also copies the id, so a later merge can match the rule;
     * the primary condition is read through getCondition_2.
     */
    private static PolicyRuleDto createPolicyRuleDto(PolicyRule policyRule) {
        PolicyRuleDto policyRuleDto = new PolicyRuleDto();
        policyRuleDto
                .setId(policyRule.getId())
                .setType(convertTo(PolicyRuleDto.SEARCH_TYPE.class, policyRule.getType()))
                .setCondition(convertTo(PolicyRuleDto.SEARCH_CONDITION.class, policyRule.getCondition_2()))
                .setSizeType(convertTo(PolicyRuleDto.SEARCH_SIZE_TYPE.class, policyRule.getSizeType()))
                .setSize(policyRule.getSize())
                .setLocationType(convertTo(PolicyRuleDto.LOCATION_TYPE.class, policyRule.getLocationType()))
                .setLocationTargetVid(policyRule.getLocationTargetVid())
                .setPowerState(convertTo(PolicyRuleDto.POWER_STATE.class, policyRule.getPowerState()))
                .setCriteria(policyRule.getCriteria())
                .setPosition(policyRule.getPosition())
                .setSecondCondition(convertTo(PolicyRuleDto.SEARCH_CONDITION.class, policyRule.getSecondCondition()))
                .setSecondCriteria(policyRule.getSecondCriteria())
        ;
        return policyRuleDto;
    }

    /**
     * Returns the lock reasons as API constants, but only while the status is exclusively or
     * shared locked; an unlocked status yields an empty set even if it lists reasons. Reasons are
     * mapped by name into a set, so the result has no duplicates. The status itself must not be
     * null.
     */
    public Collection<LOCK_REASON> getLockReasons(LockedStatus lockedStatus) {
        boolean locked = lockedStatus.isExclusive() || lockedStatus.isShared();
        Collection<LockingConstants.LOCK_REASON> lockReasons =
                locked ? lockedStatus.getLockReasons() : Collections.emptySet();
        return lockReasons.stream()
                .map(item -> convertTo(LOCK_REASON.class, item))
                .collect(Collectors.toSet());
    }

    /**
     * Builds the permission-grant request for discovery from the API DTO, copying credentials and
     * identifiers and mapping the auth type by name. The discovery services list is mapped element
     * by element in order and must be non-null, because stream() is called on it directly.
     */
    public GrantPermissionsRequest create(final GrantPermissionsRequestDto requestDto) {
        GrantPermissionsRequest request = new GrantPermissionsRequest();
        request
                .setAccessToken(requestDto.getAccessToken())
                .setClientId(requestDto.getClientId())
                .setAuthType(convertTo(GrantPermissionsRequest.OFFICE365_AUTH_TYPE.class, requestDto.getAuthType()))
                .setClientSecret(requestDto.getClientSecret())
                .setClientCertificateVid(requestDto.getClientCertificateVid())
                .setTenantId(requestDto.getTenantId())
                .setName(requestDto.getName())
                .setVid(requestDto.getVid());

        List<OFFICE365_DISCOVERY_SERVICE> services = requestDto
                .getDiscoveryServices()
                .stream()
                .map(service -> convertTo(OFFICE365_DISCOVERY_SERVICE.class, service))
                .collect(Collectors.toList());

        request.setDiscoveryServices(services);
        return request;
    }


    /**
     * Copies the grant result back into the API DTO, including the success flag and the error
     * message; no enum mapping is needed here.
     */
    public GrantPermissionsResponseDto create(GrantPermissionsResponse response) {
        return new GrantPermissionsResponseDto()
                .setClientId(response.getClientId())
                .setClientSecret(response.getClientSecret())
                .setClientCertificateVid(response.getClientCertificateVid())
                .setClientCertificateName(response.getClientCertificateName())
                .setName(response.getName())
                .setTenantId(response.getTenantId())
                .setSuccessful(response.isSuccessful())
                .setErrorMessage(response.getErrorMessage());
    }

    /**
     * Derives an internal schedule type from a retention type. WEEKLY, MONTHLY and YEARLY keep
     * their names, PERIODIC becomes PERIODICALLY, RUN_AFTER_JOB becomes TRIGGER, and every other
     * constant maps to NONE. The argument must not be null, because a switch on a null enum throws
     * NullPointerException.
     */
    public static ScheduleConstants.ScheduleType convertJobScheduleRetentionTypeToScheduleType(ScheduleRetentionType scheduleRetentionType) {
        switch (scheduleRetentionType) {
            case WEEKLY :
                return ScheduleConstants.ScheduleType.WEEKLY;
            case MONTHLY:
                return ScheduleConstants.ScheduleType.MONTHLY;
            case YEARLY:
                return ScheduleConstants.ScheduleType.YEARLY;
            case PERIODIC:
                return ScheduleConstants.ScheduleType.PERIODICALLY;
            case RUN_AFTER_JOB:
                return ScheduleConstants.ScheduleType.TRIGGER;
            default:
                return ScheduleConstants.ScheduleType.NONE;
        }
    }

    /**
     * A schedule is a monthly tier when its type is MONTHLY, or when it has no type and its
     * retention type is MONTHLY. An explicit non-monthly type wins: type WEEKLY with retention
     * MONTHLY is not monthly.
     */
    public static boolean isMonthlyTier(@N final ScheduleType type, @N final ScheduleRetentionType retentionType) {
        return ScheduleType.MONTHLY == type
                || (type == null && ScheduleRetentionType.MONTHLY == retentionType);
    }

    /**
     * Applies the same rule to the API enums, so DTOs can be tested without converting them first.
     */
    public static boolean isMonthlyTier(@N final ApiConstants.ScheduleType type, @N final ApiConstants.ScheduleRetentionType retentionType) {
        return ApiConstants.ScheduleType.MONTHLY == type
                || (type == null && ApiConstants.ScheduleRetentionType.MONTHLY == retentionType);
    }

    /**
     * Returns the month that can be stored on the underlying schedule.
     * For monthly schedule tiers the month is normalized to {@code 0}.
     */
    public static Integer resolveScheduleMonth(@N final ScheduleType type,
                                               @N final ScheduleRetentionType retentionType,
                                               @N final Integer month) {
        // Example: no type, retention MONTHLY and month 5 give 0; type YEARLY with month 5 keeps
        // 5; a non-monthly tier with a null month stays null.
        return isMonthlyTier(type, retentionType) ? Integer.valueOf(0) : month;
    }

    /**
     * Indicates whether a monthly schedule tier still carries a pinned calendar month, i.e. a month other than {@code 0}.
     */
    public static boolean hasPinnedMonth(@N final ScheduleType type,
                                         @N final ScheduleRetentionType retentionType,
                                         @N final Integer month) {
        // A null month counts as pinned here, because Objects.equals(null, 0) is false. Example: a
        // monthly tier with month 5 or null gives true, a monthly tier with month 0 gives false,
        // and any non-monthly tier gives false.
        return isMonthlyTier(type, retentionType) && !Objects.equals(month, 0);
    }

    /**
     * Normalizes the schedule month of the given job schedule properties.
     */
    public static Integer resolveScheduleMonth(@N final JobScheduleProperties jsp) {
        // Null properties give null; otherwise the internal type and retention type decide, so the
        // result matches the month that createFromJobSchedule stores.
        return jsp == null ? null : resolveScheduleMonth(jsp.getType(), jsp.getScheduleRetentionType(), jsp.getMonth());
    }

    /**
     * Normalizes the schedule month of the given API DTO.
     */
    public static Integer resolveScheduleMonth(@N final ScheduleDto dto) {
        if (dto == null) {
            return null;
        }
        // Applies the same rule as the internal overload through the API-enum isMonthlyTier, which
        // avoids a name conversion of the DTO's enums.
        return isMonthlyTier(dto.getType(), dto.getScheduleRetentionType()) ? Integer.valueOf(0) : dto.getMonth();
    }

    /**
     * Indicates whether the schedule uses period values.
     * Only periodic schedules and delayed-trigger schedules do.
     */
    public static boolean usesSchedulePeriod(@N final ScheduleDto schedule) {
        if (schedule == null) {
            return false;
        }

        // Delayed triggers also use period values. When the type is set it decides alone, and the
        // retention type is consulted only without it. Example: type TRIGGER with DELAYED gives
        // true, TRIGGER with any other run type gives false, and no type with retention
        // RUN_AFTER_JOB and DELAYED gives true.
        final boolean delayedTrigger = ApiConstants.TriggerRunType.DELAYED == schedule.getTriggerRunType();
        if (schedule.getType() != null) {
            return ApiConstants.ScheduleType.PERIODICALLY == schedule.getType()
                    || (ApiConstants.ScheduleType.TRIGGER == schedule.getType() && delayedTrigger);
        }

        return ApiConstants.ScheduleRetentionType.PERIODIC == schedule.getScheduleRetentionType()
                || (ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB == schedule.getScheduleRetentionType() && delayedTrigger);
    }

    /**
     * Indicates whether the "every" multiplier applies to the schedule.
     * Recurrence multipliers apply to daily/weekly/monthly schedule behaviors.
     */
    public static boolean usesRecurrenceMultiplier(@N final ScheduleDto schedule) {
        if (schedule == null) {
            return false;
        }

        // An explicit type decides alone; without one, only the WEEKLY and MONTHLY retention types
        // count.
        if (schedule.getType() != null) {
            return ApiConstants.ScheduleType.DAILY == schedule.getType()
                    || ApiConstants.ScheduleType.WEEKLY == schedule.getType()
                    || ApiConstants.ScheduleType.MONTHLY == schedule.getType();
        }

        return ApiConstants.ScheduleRetentionType.WEEKLY == schedule.getScheduleRetentionType()
                || ApiConstants.ScheduleRetentionType.MONTHLY == schedule.getScheduleRetentionType();
    }

    /**
     * Resolves the effective schedule type, falling back to the retention type when no schedule type is set.
     */
    public static ScheduleType resolveEffectiveScheduleType(@N final ScheduleDto schedule) {
        if (schedule == null) {
            return null;
        }

        // The API type is mapped by name. The fallback goes through the same retention mapping as
        // create(ScheduleDto), so both give the same type for the same DTO. With neither type set,
        // the result is null.
        final ScheduleType type = convertTo(ScheduleType.class, schedule.getType());
        if (type == null && schedule.getScheduleRetentionType() != null) {
            return convertJobScheduleRetentionTypeToScheduleType(convertTo(ScheduleRetentionType.class, schedule.getScheduleRetentionType()));
        }

        return type;
    }

    /**
     * Builds an internal schedule from ransomware scan settings. No end time or trigger fields are
     * set, and the effective date is cleared. The month is normalized with a null retention type,
     * so only a MONTHLY schedule type forces month 0.
     */
    public static Schedule createFromRansomwareScanSchedule(final String uuid, final String name,
                                                 final DateTime referenceTime, final RansomwareScanScheduleProperties scheduleProperties) {
        return new Schedule()
                .setUuid(uuid)
                .setName(name)
                .setType(scheduleProperties.getScheduleType())
                .setStartTime(scheduleProperties.getStartTime())
                .setEveryType(scheduleProperties.getEveryType())
                .setEvery(scheduleProperties.getEvery())
                .setTimezone(scheduleProperties.getTimezone())
                .setOn(scheduleProperties.getOn())
                .setReferenceTime(referenceTime)
                .setEffectiveDate(null)
                .setMonthlyEveryType(scheduleProperties.getMonthlyEveryType())
                .setDayOfMonth(scheduleProperties.getDayOfMonth())
                .setDayOfWeek(scheduleProperties.getDayOfWeek())
                .setMonth(resolveScheduleMonth(scheduleProperties.getScheduleType(), null, scheduleProperties.getMonth()));
    }
}
