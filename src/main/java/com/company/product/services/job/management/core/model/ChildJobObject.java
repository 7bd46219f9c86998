package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An item found under a job object (a VM of a container, say) that the job processes on its own.
 * It keeps the job it belongs to in parentJob.
 */
@Entity
@Table(name = "ChildJobObjects")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class ChildJobObject extends SourceObject {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentJob")
    private Job parentJob;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parentJobObject")
    private JobObject parentJobObject;


    @Override
    public Job getJob() {
        return parentJob;
    }

    @Override
    public List<ChildJobObject> getChildren() {
        return Collections.emptyList();
    }

    /**
     * A child object keeps no component mappings of its own, so there is nothing to replace.
     */
    @Override
    public ChildJobObject updateComponentMappings(List<?> mappings) {
        return this;
    }

    @Override
    public SourceContainer getParentContainer() {
        return parentJobObject == null ? null : parentJobObject.getParentContainer();
    }

    @Override
    public List<JobObjectComponentMapping> getComponentMappings() {
        return Collections.emptyList();
    }

    @Override
    public Map<String, ComponentMapping> getComponentVidToMapping() {
        return Collections.emptyMap();
    }
}
