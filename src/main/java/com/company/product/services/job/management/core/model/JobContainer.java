package com.company.product.services.job.management.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "JobContainers")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobContainer extends SourceContainer {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job", insertable = false, updatable = false)
    private Job job;

    private Integer position;

    private String targetInstanceType;

    private Boolean launchIntoEc2Classic;

    private String targetPath;
}
