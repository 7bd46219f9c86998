package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A rule of an alert template: a metric compared, by a condition, with a value in a unit. A state
 * metric is compared with the unit itself (a power state, or not responding).
 */
@Entity
@Table(name = "vmware_AlertRules")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertRule {

    /**
     * How the collected value is compared with the rule's value.
     */
    public enum CONDITION {
        IS,
        IS_NOT,
        ABOVE,
        LESS_THAN
    }

    /**
     * The unit of the rule's value; for a state metric, the state itself, as vSphere names it.
     */
    public enum METRIC_UNIT {
        PERCENT("percent"),
        COUNT("count"),
        MB("MB"),
        MBS("MB/s"),
        GB("GB"),
        TB("TB"),
        HOUR("hour"),
        POWERED_ON("poweredOn"),
        POWERED_OFF("poweredOff"),
        SUSPENDED("suspended"),
        NOT_RESPONDING("notResponding");

        private final String value;

        METRIC_UNIT(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AlertTemplateId", nullable = false)
    private AlertTemplate alertTemplate;

    @Enumerated(EnumType.STRING)
    @Column(name = "Metric", nullable = false)
    private VmwareMntConstants.METRIC metric;

    @Enumerated(EnumType.STRING)
    @Column(name = "Condition2", nullable = false)
    private CONDITION condition_2;

    @Basic
    @Column(name = "ConditionVal")
    private Double conditionVal;

    @Enumerated(EnumType.STRING)
    @Column(name = "MetricUnit", nullable = false)
    private METRIC_UNIT metricUnit;
}
