/*
 * Maps one backed-up item to the BackupObjects table through JPA field access with a read-write
 * second-level cache, and answers hierarchy, savepoint and VM-summary queries from its own loaded
 * state. Savepoints are held oldest first, so the "last savepoint" lookups walk the list from its
 * end and skip savepoints whose check state is federated-invalid. The parent in the hierarchy is
 * the repository when one is set; otherwise it is the tape cartridge of the first tape backup of
 * the last savepoint. Accessibility combines that parent with the object's own condition. Child
 * UUIDs are stored as one comma-joined column and split back into a list on read.
 */
package com.company.product.services.backup.object.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Immutable;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "BackupObjects")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupObject implements Identifiable, HasSavepoints, HypervisorTypeAware,
        VmSummaryProvider, Hierarchical, VmTemplateAware {

    /**
     * Property names for building queries against this entity; the two dotted constants reach the
     * member id through each federated collection, e.g. "federatedMemberLinks.memberId".
     */
    public static final String  FIELD_ID                                = "id";
    public static final String  FIELD_UUID                              = "uuid";
    public static final String  FIELD_SOURCE_TYPE                       = "sourceType";
    public static final String  FIELD_HVTYPE                            = "hvType";
    public static final String  FIELD_REPOSITORY                        = "repository";
    public static final String  FIELD_SAVE_POINTS                       = "savepoints";
    public static final String  FIELD_FEDERATED_REPOSITORY_MEMBER       = "federatedRepositoryMembers";
    public static final String  FIELD_FEDERATED_REPOSITORY_MEMBER_ID    = FIELD_FEDERATED_REPOSITORY_MEMBER + ".id";
    public static final String  FIELD_FEDERATED_MEMBER_LINK             = "federatedMemberLinks";
    public static final String  FIELD_FEDERATED_MEMBER_LINK_MEMBER_ID   = FIELD_FEDERATED_MEMBER_LINK + ".memberId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long                id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String              name;

    @Basic
    @Column(name = "uuid", nullable = false)
    private String              uuid;

    /**
     * Null when the object is not in a repository, in which case getParent, isAccessible and
     * getStorages fall back to tape data taken from savepoints.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "BackupRepositoryId", nullable = true)
    private BackupRepository    repository;

    /**
     * Second, read-only mapping of the same BackupRepositoryId column, so the id can be read or
     * filtered on without loading the lazy repository; setRepository does not change this field,
     * which reflects the column as it was loaded.
     */
    @Column(name = "BackupRepositoryId", insertable = false, updatable = false)
    private Long                backupRepositoryId;

    @Basic
    @Column(name = "EmptyAfterMarkAsFree", nullable = false)
    private boolean             emptyAfterMarkAsFree;

    @Basic
    @Column(name = "SourceType", nullable = false)
    private SOURCE_TYPE         sourceType;

    @Basic
    @Column(name = "HvType", nullable = false)
    private CommonConstants.HvType hvType;

    /**
     * Together with stats and stateInfo, this detail row is loaded eagerly, and CascadeType.ALL
     * makes persisting or deleting this object do the same to the linked row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectVmInfoId", nullable = true)
    private BackupObjectVmInfo   vmInfo;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectStatsId", nullable = true)
    private BackupObjectStats   stats;

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "BackupObjectStateInfoId", nullable = true)
    private BackupObjectStateInfo stateInfo;

    /**
     * Ordered by the created column ascending, which the backward walks in getLastSavepoint and
     * getLastSavepointHasRootDisk depend on; orphanRemoval deletes a savepoint once it is taken
     * out of this list.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "BackupObjectSavepointId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint>     savepoints;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime            updated;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "JobName", nullable = true)
    private String              jobName;

    @Basic
    @Column(name = "JobUuid", nullable = true)
    private String              jobUuid;

    /**
     * Comma-joined child UUIDs, or null when there are none; written by the two
     * setChildBackupObjectUuids overloads and read back by getChildBackupObjectUuidList.
     */
    @Basic
    @Column(name = "ChildBackupObjectUuids", nullable = true)
    private String              childBackupObjectUuids;

    @Basic
    @Column(name = "IsChild", nullable = false)
    private Boolean             isChild;

    /**
     * Nullable column; isVmTemplate and getSubType both treat null as false.
     */
    @Basic
    @Column(name = "IsVmTemplate", nullable = true)
    private Boolean             isVmTemplate;

    /**
     * Join table whose Id column holds this object's id; the same table is mapped row by row by
     * BackupObjectFederatedRepositoryMember.
     */
    @OneToMany(fetch = FetchType.LAZY)
    @JoinTable(name="BackupObjectFederatedRepositoryMembers", joinColumns=@JoinColumn(name="Id"))
    private List<BackupRepository> federatedRepositoryMembers;

    /**
     * Read-only entity view of the same join rows, so a query can filter on memberId (see
     * FIELD_FEDERATED_MEMBER_LINK_MEMBER_ID and
     * BackupObjectFilter.FEDERATED_REPOSITORY_MEMBER_ID).
     */
    @OneToMany(mappedBy="backupObject", fetch = FetchType.LAZY)
    @Immutable
    private Set<BackupObjectFederatedRepositoryMember> federatedMemberLinks;

    /**
     * JPA needs a no-argument constructor; the fields are then filled through the chained setters.
     */
    public BackupObject() {

    }

    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        ONE_DRIVE,
        SHARE_POINT,
        VCLOUD_VAPP,
        VCLOUD_VM,
        O365_GROUP,
        SHARE_POINT_GROUP,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        SHARE_POINT_PERSONAL,
        O365_TEAMS,
        FILE_LEVEL;

        public final static List<BackupObject.SOURCE_TYPE> ALL_EXCEPT_SELF_BACKUP;

        static {
            // Copies every constant into a list and removes SELF_BACKUP, leaving the other
            // thirteen in declaration order.
            ALL_EXCEPT_SELF_BACKUP = Stream.of(values()).collect(Collectors.toList());
            ALL_EXCEPT_SELF_BACKUP.remove(SELF_BACKUP);
        }

        /**
         * True for VM_BACKUP, VCLOUD_VAPP, VCLOUD_VM and FILE_LEVEL; all other source types return
         * false.
         */
        public boolean shouldCheckUncommittedSavepoint() {
            return VM_BACKUP.equals(this)
                    || VCLOUD_VAPP.equals(this)
                    || VCLOUD_VM.equals(this)
                    || FILE_LEVEL.equals(this);
        }
    }

    /**
     * getSubType returns TEMPLATE's name for template objects.
     */
    public enum VM_TYPE {
        VM, TEMPLATE
    }

    public enum REMOVE_ACTION {
        MANUALLY,
        BULK_REMOVE,
        JOB_LEGACY_RETENTION,
        SCHEDULE_RETENTION ,
        REMOVE_LAST_SAVEPOINT ,
        SELF_BACKUP,
        OLD_SAVEPOINT,
        EDIT_JOB,
        REMOVE_JOB,
        VAPP_CLEAN_UP,
        SITE_RECOVERY_CLEAN_UP,
        FAILBACK_CLEAN_UP,
        VOLATILE_OBJECT,
        REAL_TIME_REPLICATION_CLEAN_UP,
        REMOVE_PENDING_REMOVAL;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEmptyAfterMarkAsFree() {
        return emptyAfterMarkAsFree;
    }

    /**
     * Setters return this so they can be chained, e.g. new BackupObject().setName(n).setUuid(u).
     */
    public BackupObject setEmptyAfterMarkAsFree(boolean emptyAfterMarkAsFree) {
        this.emptyAfterMarkAsFree = emptyAfterMarkAsFree;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public BackupObject setName(String name) {
        this.name = name;
        return this;
    }


    @Override
    public String getUuid() {
        return uuid;
    }

    public BackupObjectStats getStats() {
        return stats;
    }

    public BackupObject setStats(BackupObjectStats stats) {
        this.stats = stats;
        return this;
    }

    public BackupObject setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getChildBackupObjectUuids() {
        return childBackupObjectUuids;
    }

    /**
     * The list must not be null; an empty list stores null rather than an empty string, and
     * ["a","b"] is stored as "a,b".
     */
    public BackupObject setChildBackupObjectUuids(List<String> childBackupObjectUuids) {
        this.childBackupObjectUuids = childBackupObjectUuids.isEmpty() ? null : String.join(",", childBackupObjectUuids);
        return this;
    }

    /**
     * Stores the value unchanged, so callers must pass the comma-joined form that
     * getChildBackupObjectUuidList splits.
     */
    public BackupObject setChildBackupObjectUuids(String childBackupObjectUuids) {
        this.childBackupObjectUuids = childBackupObjectUuids;
        return this;
    }

    /**
     * Splits the stored value on commas into a new mutable list, so "a,b" gives [a, b]; when
     * StringUtils.isEmpty is true for it, an immutable empty list is returned, which callers must
     * not add to.
     */
    public List<String> getChildBackupObjectUuidList() {
        List<String> uuidList;
        if (!StringUtils.isEmpty(childBackupObjectUuids)) {
            uuidList = new ArrayList<>(Arrays.asList(childBackupObjectUuids.split(",")));
        } else {
            uuidList = Collections.emptyList();
        }
        return uuidList;
    }

    /**
     * Returns the wrapper as stored, so a caller unboxing it must handle null.
     */
    public Boolean isChild() {
        return isChild;
    }

    public BackupObject setIsChild(Boolean isChild) {
        this.isChild = isChild;
        return this;
    }

    public SOURCE_TYPE getSourceType() {
        return sourceType;
    }

    public BackupObject setSourceType(SOURCE_TYPE sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return hvType;
    }

    public BackupObject setHvType(CommonConstants.HvType hvType) {
        this.hvType = hvType;
        return this;
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public BackupObject setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public BackupObject setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public BackupObjectVmInfo getVmInfo() {
        return vmInfo;
    }

    public BackupObject setVmInfo(BackupObjectVmInfo vmInfo) {
        this.vmInfo = vmInfo;
        return this;
    }

    public BackupObjectStateInfo getStateInfo() {
        return stateInfo;
    }

    public BackupObject setStateInfo(BackupObjectStateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public BackupRepository getRepository() {
        return repository;
    }

    /**
     * Reflects the column as last loaded, not a repository set since then.
     */
    public Long getBackupRepositoryId() {
        return backupRepositoryId;
    }

    public BackupObject setRepository(BackupRepository repository) {
        this.repository = repository;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public BackupObject setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getJobUuid() {
        return this.jobUuid;
    }

    public BackupObject setJobUuid(String jobUuid) {
        this.jobUuid = jobUuid;
        return this;
    }

    @Override
    public boolean isVmTemplate() {
        // A null flag counts as not a template.
        return this.isVmTemplate != null && this.isVmTemplate;
    }

    public BackupObject setVmTemplate(Boolean vmTemplate) {
        this.isVmTemplate = vmTemplate;
        return this;
    }

    /**
     * Sums the consumed size of every savepoint, counting a null size as 0; a null or empty list
     * gives 0. Example: sizes 10, null and 5 give 15.
     */
    public long getTotalSavepointConsumedSize() {
        if (savepoints == null || savepoints.isEmpty()) {
            return 0L;
        }
        return savepoints.stream().mapToLong(sp -> sp.getConsumed() == null ? 0L : sp.getConsumed()).sum();
    }

    /**
     * Adds the consumed size of each tape backup of each savepoint, a null size counting as 0;
     * each savepoint's tape backup list is iterated directly.
     */
    public long getTotalTapeSavepointConsumedSize() {
        long total = 0L;
        if (getSavepoints() == null || getSavepoints().size() <= 0) {
            return 0L;
        }
        for (Savepoint sp : getSavepoints()) {
            List<TapeBackup> tapeBackups = sp.getTapeBackups();
            for (TapeBackup tapeBackup : tapeBackups) {
                total += (tapeBackup.getConsumedSize() == null ? 0L : tapeBackup.getConsumedSize());
            }
        }
        return total;
    }

    public List<BackupRepository> getFederatedRepositoryMembers() {
        return federatedRepositoryMembers;
    }

    public BackupObject setFederatedRepositoryMembers(List<BackupRepository> federatedRepositoryMembers) {
        this.federatedRepositoryMembers = federatedRepositoryMembers;
        return this;
    }

    @Override
    @Deprecated
    public String getLastSavepointUuid() {
        // Null when getLastSavepoint finds no qualifying savepoint.
        Savepoint sp = getLastSavepoint();
        if (sp == null) {
            return null;
        }
        return sp.getUuid();
    }

    @Override
    @Deprecated
    public Savepoint getLastSavepoint() {
        if (savepoints != null && !savepoints.isEmpty()) {
            // Walks from the newest savepoint backwards and returns the first that is neither
            // federated-invalid nor pending removal. Example: for [A, B, C] with C pending
            // removal, B is returned.
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint savepoint = savepoints.get(i);
                if (!savepoint.getCheckState().isFederatedRepositoryInvalidState() && !savepoint.isPendingRemoval()) {
                    return savepoint;
                }
            }
        }
        return null;
    }

    @Override
    public String getLastSavepointHasRootDiskUuid() {
        Savepoint hasRootDiskSavepoint = getLastSavepointHasRootDisk();
        return hasRootDiskSavepoint != null ? hasRootDiskSavepoint.getUuid() : null;
    }

    @Override
    public Savepoint getLastSavepointHasRootDisk() {
        if (savepoints != null && !savepoints.isEmpty()) {
            // Same backward walk as getLastSavepoint, but it requires a root disk and does not
            // skip savepoints pending removal.
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                Savepoint savepoint = savepoints.get(i);
                if (savepoint.hasRootDisk() && !savepoint.getCheckState().isFederatedRepositoryInvalidState()) {
                    return savepoint;
                }
            }
        }
        return null;
    }

    @Override
    public Hierarchical getParent() {
        // A repository takes priority; otherwise the parent is the cartridge of the first tape
        // backup of the last qualifying savepoint, and null when there is no such savepoint or it
        // has no tape backups.
        if (repository != null) return repository;
        Savepoint lastSavepoint = getLastSavepoint();

        List<TapeBackup> tapeBackups = lastSavepoint == null ? null : lastSavepoint.getTapeBackups();
        if (tapeBackups != null && !tapeBackups.isEmpty()) {
            return tapeBackups.get(0).getTapeCartridge();
        }
        return null;
    }

    @Override
    public boolean isAccessible() {
        if (repository != null) { //boIsInRepo
            // An object in a repository depends only on its own condition and that repository.
            return condition.isNormal() && repository.isAccessible();
        }

        // Outside a repository, getParent yields the tape cartridge, and a missing parent makes
        // the object inaccessible.
        Hierarchical parent = getParent();
        return condition.isNormal() && (parent != null && parent.isAccessible());
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Long getCapacityKb() {
        return BackupObjectService.getBackupObjectDiskCapacityKb(this);
    }

    @Override
    public Long getAllocatedKb() {
        // No allocated size is tracked, so the NO_DATA marker is returned as a long.
        return (long) CommonConstants.NO_DATA;
    }

    @Override
    public POWER_STATE getPowerState() {
        return POWER_STATE.UNKNOWN;
    }

    @Override
    public Collection<String> getStorages() {
        // The repository name wins; otherwise the name of the first tape backup of the oldest
        // savepoint is used, unlike getParent, which looks at the last savepoint.
        if (this.getRepository() != null) {
            return CollectionUtils.arl(this.getRepository().getName());
        }
        if (savepoints != null && !savepoints.isEmpty()) {
            return CollectionUtils.arl(savepoints.get(0).getTapeBackups().get(0).getName());
        }
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getNetworks() {
        return Collections.emptyList();
    }

    @Override
    public String getSubType() {
        // Templates report TEMPLATE; other objects report the OS of the last qualifying savepoint,
        // or null when there is none.
        if (isVmTemplate != null && isVmTemplate ){
            return VM_TYPE.TEMPLATE.toString();
        }
        //Otherwise the OS of the last savepoint is returned; there may be no savepoint
        Savepoint sp = getLastSavepoint();
        if (sp != null) {
            return sp.getOs();
        }
        return null;
    }

    @Override
    public boolean hasRootDisk() {
        boolean hasRootDisk = false;

        // Only AWS objects are checked, and the result is true as soon as any savepoint has a root
        // disk, whatever its check or removal state.
        if (supportsRootDisk() && null != savepoints) {
            for (Savepoint savepoint : savepoints) {
                if (savepoint.hasRootDisk()) {
                    hasRootDisk = true;
                    break;
                }
            }
        }

        return hasRootDisk;
    }

    @Override
    public boolean supportsRootDisk() {
        return (hvType == CommonConstants.HvType.AWS);
    }

    /**
     * Checks whether this object, when it is not stored in a repository, is accessible through the given cartridge.
     *
     * @param cartridge cartridge to check
     *
     * @return false if the object belongs to a repository, otherwise whether its condition is normal
     *         and the cartridge is accessible
     */
    public boolean isAccessibleBoInTape(TapeCartridge cartridge) {
        // Unlike isAccessible, the cartridge is supplied by the caller rather than taken from the
        // last savepoint.
        return this.repository == null
                ? this.condition.isNormal() && cartridge.isAccessible()
                : false;
    }

    @Override
    public String toString() {
        return "BackupObject{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }

    /**
     * Adds the scalar fields to toString's output but leaves out the repository, savepoints,
     * federated members and eager detail objects.
     */
    public String toFullString() {
        return "BackupObject{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", sourceType=" + sourceType +
                ", hvType=" + hvType +
                ", updated=" + updated +
                ", condition=" + condition +
                ", jobName='" + jobName + '\'' +
                ", jobUuid='" + jobUuid + '\'' +
                ", childBackupObjectUuids='" + childBackupObjectUuids + '\'' +
                ", isChild=" + isChild +
                ", isVmTemplate=" + isVmTemplate +
                '}';
    }
}
