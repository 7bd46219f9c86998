package com.company.product.services.multitenancy.tenant.model;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Alarm counts of a tenant: errors and warnings raised inside the tenant and about it outside.
 */
@Entity
@Table(name = "TenantStatsInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class StatsInfo {

    public enum ALARM_STATE {
        OK
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlarmState", nullable = false)
    private ALARM_STATE alarmState;

    @Basic
    @Column(name = "InsideErrors", nullable = false)
    private Long insideErrors;

    @Basic
    @Column(name = "InsideWarnings", nullable = false)
    private Long insideWarnings;

    @Basic
    @Column(name = "OutsideErrors", nullable = false)
    private Long outsideErrors;

    @Basic
    @Column(name = "OutsideWarnings", nullable = false)
    private Long outsideWarnings;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
