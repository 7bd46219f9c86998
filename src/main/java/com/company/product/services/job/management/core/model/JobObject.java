package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * An object of a job: the source item the job processes and where its copy goes.
 */
@Entity
@Table(name = "JobObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Getter
@Setter
@Accessors(chain = true)
public class JobObject extends SourceObject {

    public enum VM_AGENT_STATUS {
        
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job")
    private Job job;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentContainer")
    private JobContainer parentContainer;

    @OneToMany(mappedBy = "jobObject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<JobObjectComponentMapping> componentMappings = new ArrayList<>();

    @OneToMany(mappedBy = "parentJobObject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ChildJobObject> children = new ArrayList<>();

    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @JoinColumn(name = "jobObjectRuntimeInfo")
    private JobObjectRuntimeInfo jobObjectRuntimeInfo;

    private String targetVid;

    private String targetStorageVid;

    private String targetName;

    private String targetLuVid;

    private String customState;

    private Boolean appAwareEnabled;

    private String savepointVid;

    private Boolean exchangeLogTruncationEnabled;

    private String transporterHostVid;

    private String targetStoragePath;

    private String credentialVid;

    private Long encryptionPasswordId;

    private String targetVmFolderVid;

    private Integer numberOfCpus;

    private Integer numberOfCores;

    private Long memorySize;

    private String targetPoolVid;

    private String name;

    private Boolean driverAndToolEnabled;

    private String targetVappVid;

    private String targetGroupVid;

    private Boolean dataConsistencyCheckEnabled;

    private Integer position;

    private Long flags;

    private String[] excludedItems;

    private String exchangeLogTruncationCredentialVid;

    private String sqlLogTruncationCredentialVid;

    private String fileIndexingCredentialVid;

    private Boolean fileIndexingEnabled;

    private String fileSystemStructureCredentialVid;

    private Boolean fileSystemStructureEnabled;

    private Boolean sqlLogTruncationEnabled;

    private Boolean reipEnabled;

    private String reipCredentialVid;

    private String targetInstanceType;

    private String targetCurrentName;

    private String driverAndToolCredentialVid;

    private String targetKeyPairVid;

    private String isolatedNetworkIdentifier;

    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime removeBoDatetime;

    private String targetLuCurrentVid;

    private String targetStorageCurrentVid;

    private String targetStorageCurrentPath;

    @Override
    public Map<String, JobObjectComponentMapping> getComponentVidToMapping() {
        Map<String, JobObjectComponentMapping> result = new HashMap<>();
        componentMappings.forEach(mapping -> result.put(mapping.getSourceVid(), mapping));
        return result;
    }

    public Map<String, JobObjectComponentMapping> getComponentIdentifierToMapping() {
        Map<String, JobObjectComponentMapping> result = new HashMap<>();
        componentMappings.forEach(mapping -> result.put(mapping.getSourceIdentifier(), mapping));
        return result;
    }

    /**
     * Replaces the component mappings by the given ones, which then belong to this object.
     */
    public JobObject updateComponentMappings(List<JobObjectComponentMapping> mappings) {
        componentMappings.clear();
        mappings.forEach(mapping -> componentMappings.add(mapping.setJobObject(this)));
        return this;
    }
}
