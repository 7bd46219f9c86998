package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.annotations.Type;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTimeZone;

/**
 * A job: what it processes (objects, containers or site recovery actions), its options and
 * schedules. The type and the target storage type tell the kind of job.
 */
@Entity
@Table(name = "Jobs")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class Job implements Hierarchical, Comparable<Job> {

    /**
     * Also stored by ordinal, so only append new types.
     */
    public enum TYPE {
        BACKUP,
        REPLICATION,
        RECOVERY_VMS,
        FLASH_BOOT,
        BACKUP_COPY,
        SITE_RECOVERY,
        REPLICA_FAILOVER,
        REPLICA_FAILBACK,
        RECOVERY_BACKUPS_FROM_TAPE,
        RECOVERY_VMS_FROM_TAPE,
        REAL_TIME_REPLICATION,
        REAL_TIME_REPLICA_FAILOVER,
        RECOVERY_ORACLE_DATABASE,
        FILE_LEVEL
    }

    public enum TARGET_STORAGE_TYPE {
        DISK,
        NEW_VM,
        TAPE
    }

    public enum STATUS {
        OK,
        RUNNING,
        STOPPED,
        FAILED
    }

    /**
     * Why a job is disabled: by a user, automatically, or with its tenant.
     */
    public enum DISABLE_REASON {
        NONE,
        USER,
        AUTO,
        TENANT_DISABLE,
        TENANT_ENABLE
    }

    public enum FI_MODE {
        NONE,
        FI_MODE
    }

    /**
     * Which jobs a dependency check looks at: those that use an item as a source, as a target, or both.
     */
    public enum FILTER_TYPE {
        ALL,
        SOURCES,
        TARGETS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "jobOptions")
    private JobOptions jobOptions;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "statistics")
    private JobStatistics statistics;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "job")
    @OrderBy("position")
    private List<JobObject> objects = new ArrayList<>();

    @OneToMany(mappedBy = "parentJob", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ChildJobObject> childJobObjects = new ArrayList<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "job")
    @OrderBy("position")
    private List<JobContainer> containers = new ArrayList<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "job")
    @OrderBy("position")
    private List<SiteRecoveryAction> actions = new ArrayList<>();

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "job")
    private List<JobScheduleProperties> jobSchedules = new ArrayList<>();

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "groupId")
    private Group group;

    private String name;

    private Job.TYPE type;

    private HvType hvType;

    private Job.STATUS status;

    private Boolean scheduleRetention;

    private Job.TARGET_STORAGE_TYPE targetStorageType;

    private Boolean prioritySchedule;

    private String fiJobUuid;

    private String uuid;

    private Boolean fromBackup;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    private Boolean licensed;

    private Boolean edited;

    private Boolean hasAzurePageBlobRepository;

    private Boolean enabled;

    private String mergeJobSlot;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "policyRuleGroup")
    private PolicyRuleGroup policyRuleGroup;

    private String saveSlot;

    private Boolean hasChangedSavepointRetentionSettingSinceLastRun;

    private Boolean originalLocations;

    private String lastBackupObjectStorageVid;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime enabledSince;

    private String timezone;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastAttempt;

    private Job.DISABLE_REASON disableReason;

    private Job.FI_MODE fiMode;

    public Job addObject(JobObject object) {
        objects.add(object.setJob(this));
        return this;
    }

    public Job addChildJobObject(ChildJobObject child) {
        childJobObjects.add(child.setParentJob(this));
        return this;
    }

    /**
     * Whether the job is enabled, as enabling or disabling it sets it.
     */
    public Boolean getEnabledState() {
        return enabled;
    }

    /**
     * A disabled job is neither scheduled nor run; neither is one that is not licensed.
     */
    public Boolean getEnabledForProcessing() {
        return Boolean.TRUE.equals(enabled) && !Boolean.FALSE.equals(licensed);
    }

    /**
     * Forgets the next runs of the schedules, so that they are worked out again.
     */
    public Job resetSchedules() {
        jobSchedules.forEach(schedule -> schedule.setPreviousNextRun(null).setNextRun(null).setNextTriggeredRun(null));
        return this;
    }

    public boolean hasEnabledSchedules() {
        return jobSchedules.stream().anyMatch(schedule -> Boolean.TRUE.equals(schedule.getEnabled()));
    }

    /**
     * The time zone of the first schedule that names one, else the server's.
     */
    public String resolveTimezone() {
        return jobSchedules.stream()
                .map(JobScheduleProperties::getTimezone)
                .filter(zone -> zone != null && !zone.isEmpty())
                .findFirst()
                .orElse(DateTimeZone.getDefault().getID());
    }

    public DateTime getCurrentTimeInJobTz() {
        return DateTime.now(DateTimeZone.forID(resolveTimezone()));
    }

    public Integer resolveRunCount() {
        return statistics == null || statistics.getRunCount() == null ? 0 : statistics.getRunCount();
    }

    public boolean isFiMode() {
        return fiMode == FI_MODE.FI_MODE;
    }

    /**
     * Savepoints follow the job's retention settings unless the job keeps them by schedule.
     */
    public boolean isUseJobRetention() {
        return !Boolean.TRUE.equals(scheduleRetention);
    }

    public boolean isBackupJob() {
        return type == TYPE.BACKUP;
    }

    public boolean isReplicationJob() {
        return type == TYPE.REPLICATION || type == TYPE.REAL_TIME_REPLICATION;
    }

    public boolean isSiteRecovery() {
        return type == TYPE.SITE_RECOVERY;
    }

    public boolean isRecoveryJob() {
        return type == TYPE.RECOVERY_VMS || type == TYPE.FLASH_BOOT || type == TYPE.RECOVERY_VMS_FROM_TAPE
                || type == TYPE.RECOVERY_BACKUPS_FROM_TAPE || type == TYPE.RECOVERY_ORACLE_DATABASE;
    }

    public boolean isBackupCopyToTape() {
        return type == TYPE.BACKUP_COPY && targetStorageType == TARGET_STORAGE_TYPE.TAPE;
    }

    public boolean isBackupCopyRepositoryToTape() {
        return isBackupCopyToTape();
    }

    public boolean isBackupCopyRepositoryToRepository() {
        return type == TYPE.BACKUP_COPY && targetStorageType != TARGET_STORAGE_TYPE.TAPE;
    }

    public boolean isRecoveryTapeBackupToRepository() {
        return type == TYPE.RECOVERY_BACKUPS_FROM_TAPE;
    }

    public boolean isRecoveryTapeBackupToVm() {
        return type == TYPE.RECOVERY_VMS_FROM_TAPE;
    }

    public boolean isRecoveryTapeBackup() {
        return isRecoveryTapeBackupToRepository() || isRecoveryTapeBackupToVm();
    }

    public boolean isTapeBackupRelated() {
        return isBackupCopyToTape() || isRecoveryTapeBackup();
    }

    @Override
    public String toString() {
        return "Job{id=" + id + ", name='" + name + "', type=" + type + ", hvType=" + hvType + '}';
    }

    /** Jobs sit in the inventory tree under their group; their condition is not stored. */
    @Transient
    private Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return condition == null || condition.isNormal();
    }

    /**
     * By name, ignoring case.
     */
    @Override
    public int compareTo(Job other) {
        return String.CASE_INSENSITIVE_ORDER.compare(getName() == null ? "" : getName(), other.getName() == null ? "" : other.getName());
    }
}
