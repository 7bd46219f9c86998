/*
 * JPA entity holding one report's summary figures in five generic nullable Double columns. What
 * each column means depends on the enum used to access it. Infrastructure counts use value1 to
 * value5, datastore figures use value1 to value3, and protection VM counts use value3 and value4,
 * so a row's values only make sense through the view that wrote them. Infrastructure and datastore
 * values accumulate through NumberUtils.add, while protection values are overwritten. Any type
 * without a slot throws FeatureNotSupportedException.
 */
package com.company.product.hypervisors.vmware.monitoring.report.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.NumberUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * CacheConcurrencyStrategy.NONE leaves summaries without a second-level cache strategy, unlike the
 * read-write schedule entity.
 */
@Entity
@Table(name = "vmware_MonitoringReportSummaries")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportSummary implements Identifiable {

    public enum INFRAS_VALUE_TYPE {VC_COUNT, DC_COUNT, CLUSTER_COUNT, HOST_COUNT, VM_COUNT}

    public enum DS_VALUE_TYPE {DS_COUNT, DS_CAPACITY, DS_VM_COUNT}

    /**
     * Only PROTECTED_VMS and UNPROTECTED_VMS have slots below; the two license constants throw
     * FeatureNotSupportedException when read or set.
     */
    public enum PROTECTION_VALUE_TYPE {
        USED_LICENSES, AVAILABLE_LICENSES,
        PROTECTED_VMS, UNPROTECTED_VMS
    }

    public static final String FIELD_REPORT_ID = "reportId";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "ReportId", nullable = false)
    private Long reportId;

    /**
     * Value1 to Value5 are shared slots. For example, setProtectionValue(PROTECTED_VMS, 12.0)
     * writes value3, and on the same row getDsCapacityValue(DS_VM_COUNT) and
     * getInfrastructureValue(CLUSTER_COUNT) would also return 12.0.
     */
    @Basic
    @Column(name = "Value1", nullable = true)
    private Double value1;

    @Basic
    @Column(name = "Value2", nullable = true)
    private Double value2;

    @Basic
    @Column(name = "Value3", nullable = true)
    private Double value3;

    @Basic
    @Column(name = "Value4", nullable = true)
    private Double value4;

    @Basic
    @Column(name = "Value5", nullable = true)
    private Double value5;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return null;
    }

    public Long getReportId() {
        return reportId;
    }

    public MonitoringReportSummary setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    // Factory
    public static MonitoringReportSummary create(Long reportId) {
        MonitoringReportSummary summary = new MonitoringReportSummary();
        summary.reportId = reportId;
        return summary;
    }

    /**
     * Maps the five infrastructure counts to value1 to value5 in declaration order, returning null
     * for a slot that was never added to.
     */
    public Double getInfrastructureValue(INFRAS_VALUE_TYPE type) {
        switch (type) {
            case VC_COUNT:
                return value1;
            case DC_COUNT:
                return value2;
            case CLUSTER_COUNT:
                return value3;
            case HOST_COUNT:
                return value4;
            case VM_COUNT:
                return value5;
        }
        // Every current constant returns above, so this throw is reached only by a constant added
        // without a case. A null type fails earlier with NullPointerException at the switch.
        throw new FeatureNotSupportedException("Unsupported value type: " + type);
    }

    /**
     * Adds to the existing slot instead of replacing it, so repeated calls sum. For example,
     * adding HOST_COUNT 3 and then HOST_COUNT 2 leaves value4 as the NumberUtils.add result of
     * both.
     */
    public MonitoringReportSummary addInfrastructureValue(INFRAS_VALUE_TYPE type, Number value) {
        switch (type) {
            case VC_COUNT:
                value1 = NumberUtils.add(value1, value);
                break;
            case DC_COUNT:
                value2 = NumberUtils.add(value2, value);
                break;
            case CLUSTER_COUNT:
                value3 = NumberUtils.add(value3, value);
                break;
            case HOST_COUNT:
                value4 = NumberUtils.add(value4, value);
                break;
            case VM_COUNT:
                value5 = NumberUtils.add(value5, value);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
        return this;
    }

    /**
     * DS_COUNT, DS_CAPACITY and DS_VM_COUNT map to value1, value2 and value3; value4 and value5
     * are not part of this view.
     */
    public Double getDsCapacityValue(DS_VALUE_TYPE type) {
        switch (type) {
            case DS_COUNT:
                return value1;
            case DS_CAPACITY:
                return value2;
            case DS_VM_COUNT:
                return value3;
        }
        throw new FeatureNotSupportedException("Unsupported value type: " + type);
    }

    /**
     * Accumulates in the same way as addInfrastructureValue, through the datastore slot mapping.
     */
    public MonitoringReportSummary addDsCapacityValue(DS_VALUE_TYPE type, Number value) {
        switch (type) {
            case DS_COUNT:
                value1 = NumberUtils.add(value1, value);
                break;
            case DS_CAPACITY:
                value2 = NumberUtils.add(value2, value);
                break;
            case DS_VM_COUNT:
                value3 = NumberUtils.add(value3, value);
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
        return this;
    }

    /**
     * Reads value3 and value4 for the VM protection counts; a license type falls through to the
     * throw.
     */
    public Double getProtectionValue(PROTECTION_VALUE_TYPE type) {
        switch (type) {
            case PROTECTED_VMS:
                return value3;
            case UNPROTECTED_VMS:
                return value4;
        }
        throw new FeatureNotSupportedException("Unsupported value type: " + type);
    }

    /**
     * Replaces the slot rather than summing, unlike the add methods. Passing null clears the slot.
     */
    public MonitoringReportSummary setProtectionValue(PROTECTION_VALUE_TYPE type, Double value) {
        switch (type) {
            case PROTECTED_VMS:
                value3 = value;
                break;
            case UNPROTECTED_VMS:
                value4 = value;
                break;
            default:
                throw new FeatureNotSupportedException("Unsupported value type: " + type);
        }
        return this;
    }

}
