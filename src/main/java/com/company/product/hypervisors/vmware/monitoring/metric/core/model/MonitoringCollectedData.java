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
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * One value of a monitored counter of an inventory item (by vid) at a point in time. Values are
 * collected per minute into hour points and aggregated into coarser points; the aggregate counter
 * tells where a point stands in the block that the next coarser point is made from.
 */
@Entity
@Table(name = "vmware_MonitoringCollectedData")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class MonitoringCollectedData {

    /**
     * The counter a value is of.
     */
    public enum COUNTER_TYPE {
        CPU_USAGE_AVERAGE,
        MEMORY_USAGE_AVERAGE,
        DISK_USAGE_AVERAGE,
        CPU_USAGEMHZ_AVERAGE
    }

    /**
     * The span of the chart a point belongs to, from the finest to the coarsest.
     */
    public enum DATA_POINT_TYPE {
        ONE_HOUR,
        ONE_DAY,
        ONE_WEEK,
        ONE_MONTH,
        ONE_YEAR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Enumerated(EnumType.STRING)
    @Column(name = "CounterType", nullable = false)
    private COUNTER_TYPE counterType;

    @Enumerated(EnumType.STRING)
    @Column(name = "DataPointType", nullable = false)
    private DATA_POINT_TYPE dataPointType;

    /**
     * The counter's value, e.g. a usage in percent.
     */
    @Basic
    @Column(name = "Value")
    private Double value;

    /**
     * The absolute amount behind the value, kept for disk and memory usage only.
     */
    @Basic
    @Column(name = "Value1")
    private Long value1;

    @Column(name = "CollectedDate", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime collectedDate;

    @Column(name = "Created", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Basic
    @Column(name = "AggregateCounter")
    private Integer aggregateCounter;

    /**
     * Whether the point was already taken into a coarser point.
     */
    @Basic
    @Column(name = "Aggregated", nullable = false)
    private Boolean aggregated;
}
