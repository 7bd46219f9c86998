package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An inventory container (a host, cluster, datastore container ...) chosen for monitoring, with
 * its place in the user's selection.
 */
@Entity
@Table(name = "vmware_MonitoringContainers")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringContainer {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The id part of the source vid.
     */
    @Basic
    @Column(name = "SourceId", nullable = false)
    private Long sourceId;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    /**
     * The VMware type value of the source.
     */
    @Basic
    @Column(name = "SourceType", nullable = false)
    private String sourceType;

    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    @Basic
    @Column(name = "Monitored", nullable = false)
    private Boolean monitored;

    @Basic
    @Column(name = "DiscoveryItemId")
    private Long discoveryItemId;

    @Basic
    @Column(name = "ExcludeChildren", nullable = false)
    private Boolean excludeChildren;
}
