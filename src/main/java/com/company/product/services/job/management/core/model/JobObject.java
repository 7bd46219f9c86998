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
        NONE
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job", insertable = false, updatable = false)
    private Job job;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentContainer")
    private JobContainer parentContainer;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "JobObjectId")
    private List<JobObjectComponentMapping> componentMappings = new ArrayList<>();

    @OneToMany(mappedBy = "parentJobObject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ChildJobObject> children = new ArrayList<>();


    @Override
    public Map<String, ComponentMapping> getComponentVidToMapping() {
        Map<String, ComponentMapping> result = new HashMap<>();
        componentMappings.forEach(mapping -> result.put(mapping.getSourceVid(), mapping));
        return result;
    }

    public Map<String, ComponentMapping> getComponentIdentifierToMapping() {
        Map<String, ComponentMapping> result = new HashMap<>();
        componentMappings.forEach(mapping -> result.put(mapping.getSourceIdentifier(), mapping));
        return result;
    }

    /**
     * Replaces the component mappings by the given ones (job object mappings, or mappings a failback
     * action set up), which then belong to this object.
     */
    @Override
    public JobObject updateComponentMappings(List<?> mappings) {
        componentMappings.clear();
        for (Object mapping : mappings) {
            componentMappings.add(mapping instanceof SiteRecoveryFailbackActionDetailsObjectComponentMapping
                    ? ((SiteRecoveryFailbackActionDetailsObjectComponentMapping) mapping).toJobObjectComponentMapping()
                    : (JobObjectComponentMapping) mapping);
        }
        return this;
    }

    @Override
    public JobObject setParentContainer(SourceContainer container) {
        this.parentContainer = (JobContainer) container;
        return this;
    }

    @Override
    public JobObject addNewComponentMapping(String componentVid, ComponentMapping.MAPPING_TYPE type, String targetVid,
                                            String target, String sourceIdentifier) {
        JobObjectComponentMapping mapping = new JobObjectComponentMapping();
        mapping.setSourceVid(componentVid);
        mapping.setSourceIdentifier(sourceIdentifier);
        mapping.setType(type);
        mapping.setTargetVid(targetVid);
        mapping.setTarget(target);
        mapping.applyEditChanges();
        componentMappings.add(mapping);
        return this;
    }
}
