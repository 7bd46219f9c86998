package com.company.product.hypervisors.vmware.monitoring.metric.core.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A summary of a monitoring report kept for a discovery item (by vid), by the kind of report.
 */
@Entity
@Table(name = "vmware_MonitoringMetricSummaries")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringMetricSummary {

    /**
     * The report a summary belongs to.
     */
    public enum REPORT_TYPE {
        PHYSICAL_CPU,
        PHYSICAL_MEMORY,
        HOST_USAGE,
        VM_USAGE,
        DATASTORE_USAGE,
        DATASTORE_CAPACITY
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(name = "Type", nullable = false)
    private REPORT_TYPE type;

    @Basic
    @Column(name = "DiscoveryItemVid", nullable = false)
    private String discoveryItemVid;
}
