package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.hibernate.annotations.Type;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An item a job or a site recovery action processes: the source item, where its copy goes, and the
 * options of its processing. Each editable target field keeps its pending value and a "Current"
 * value that was last applied.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public abstract class SourceObject implements Identifiable, HasSourceVid {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Made with the object, so that the runs of a flash boot job can record the state of its VM.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "jobObjectRuntimeInfo")
    private JobObjectRuntimeInfo jobObjectRuntimeInfo = new JobObjectRuntimeInfo();

    private String targetCurrentName;

    private String targetStorageVid;

    private String sourceVid;

    private byte[] customState;

    private String savepointVid;

    private String targetName;

    private String targetInstanceType;

    private String targetKeyPairVid;

    private String targetLuVid;

    private String targetVid;

    private String isolatedNetworkIdentifier;

    private Boolean dataConsistencyCheckEnabled;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime removeBoDatetime;

    private String credentialVid;

    private String targetStoragePath;

    private Boolean fileIndexingEnabled;

    private String fileIndexingCredentialVid;

    private String name;

    private String exchangeLogTruncationCredentialVid;

    private String sqlLogTruncationCredentialVid;

    private String fileSystemStructureCredentialVid;

    private Boolean appAwareEnabled;

    private String targetLuCurrentVid;

    private String targetStorageCurrentVid;

    private String targetPoolVid;

    private String reipCredentialVid;

    private Boolean reipEnabled;

    private Integer position;

    private String targetStorageCurrentPath;

    private Boolean launchIntoEc2Classic;

    private String targetPoolCurrentVid;

    private Boolean exchangeLogTruncationEnabled;

    private String transporterHostVid;

    private Long encryptionPasswordId;

    private String targetVmFolderVid;

    private Integer numberOfCpus;

    private Integer numberOfCores;

    private Long memorySize;

    private Boolean driverAndToolEnabled;

    private String targetVappVid;

    private String targetGroupVid;

    private Long flags;

    private String[] excludedItems;

    private Boolean fileSystemStructureEnabled;

    private Boolean sqlLogTruncationEnabled;

    private String driverAndToolCredentialVid;

    private JobObject.VM_AGENT_STATUS vmAgentStatus;

    private String targetVpcVid;

    private String targetVmFolderCurrentVid;

    private RealtimeRecoveryPoint selectedRealtimeRecoveryPoint;

    private Boolean powerOnSourceVm;

    public abstract Job getJob();

    public abstract List<ChildJobObject> getChildren();

    public abstract SourceContainer getParentContainer();

    /**
     * Moves the object under another container of the job. Child objects always follow their
     * parent and cannot be moved on their own.
     */
    public SourceObject setParentContainer(SourceContainer container) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " follows the container of its parent");
    }

    /**
     * Adds a mapping for a component (disk or NIC) that the source item gained. Only job objects
     * keep mappings of their own.
     */
    public SourceObject addNewComponentMapping(String componentVid, ComponentMapping.MAPPING_TYPE type, String targetVid,
                                               String target, String sourceIdentifier) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " has no component mappings of its own");
    }

    public abstract List<? extends ComponentMapping> getComponentMappings();

    public abstract Map<String, ComponentMapping> getComponentVidToMapping();

    /**
     * Replaces the component mappings by the given ones, which then belong to this object.
     */
    public abstract SourceObject updateComponentMappings(List<?> mappings);

    public boolean hasFlag(long flag) {
        return flags != null && (flags & flag) == flag;
    }

    public SourceObject setFlag(long flag, boolean value) {
        long current = flags == null ? 0L : flags;
        flags = value ? current | flag : current & ~flag;
        return this;
    }

    public boolean hasTarget() {
        return targetVid != null;
    }

    public boolean isSameParent(SourceContainer container) {
        SourceContainer parent = getParentContainer();
        return parent != null && container != null && Objects.equals(parent.getSourceVid(), container.getSourceVid());
    }

    /**
     * Whether a pending target value differs from the one last applied.
     */
    public boolean hasEditChanges() {
        return !Objects.equals(targetLuVid, targetLuCurrentVid)
                || !Objects.equals(targetStorageVid, targetStorageCurrentVid)
                || !Objects.equals(targetStoragePath, targetStorageCurrentPath)
                || !Objects.equals(targetName, targetCurrentName)
                || !Objects.equals(targetPoolVid, targetPoolCurrentVid)
                || !Objects.equals(targetVmFolderVid, targetVmFolderCurrentVid)
                || getComponentMappings().stream().anyMatch(ComponentMapping::hasEditChanges);
    }

    /**
     * Makes the pending target values the applied ones, for the object and its component mappings.
     */
    public void applyEditChanges() {
        targetLuCurrentVid = targetLuVid;
        targetStorageCurrentVid = targetStorageVid;
        targetStorageCurrentPath = targetStoragePath;
        targetCurrentName = targetName;
        targetPoolCurrentVid = targetPoolVid;
        targetVmFolderCurrentVid = targetVmFolderVid;
        getComponentMappings().forEach(ComponentMapping::applyEditChanges);
    }
}
