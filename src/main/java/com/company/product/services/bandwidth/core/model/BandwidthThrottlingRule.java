package com.company.product.services.bandwidth.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A limit on the data rate of jobs: one rule for all jobs (GLOBAL) or for the jobs it targets (PERJOB), always in
 * force, disabled, or in force while its schedule is.
 */
@Entity
@Table(name = "BandwidthThrottlingRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BandwidthThrottlingRule implements Identifiable {

    public enum TYPE {
        PERJOB, GLOBAL
    }

    public enum STATE {
        ACTIVE, DISABLED, WAITING_ON_SCHEDULE
    }

    public enum LIMIT_UNIT {
        MBITPS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "LimitNumber", nullable = false)
    private Integer limitNumber;

    @Basic
    @Column(name = "LimitUnit", nullable = false)
    private LIMIT_UNIT limitUnit;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * The vids of the jobs that a PERJOB rule limits.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "BandwidthThrottlingRuleTargets", joinColumns = @JoinColumn(name = "RuleId"))
    @Column(name = "TargetVid")
    private Set<String> targetVids = new HashSet<>();

    /**
     * The schedule of a WAITING_ON_SCHEDULE rule, kept as a daily schedule string.
     */
    @Basic
    @Column(name = "Schedule")
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    private String schedule;

    public Schedule getSchedule() {
        return schedule == null ? null : ScheduleUtils.fromDailyScheduleString(schedule);
    }

    public BandwidthThrottlingRule setSchedule(Schedule schedule) {
        this.schedule = schedule == null ? null : ScheduleUtils.toDailyScheduleString(schedule);
        return this;
    }
}
