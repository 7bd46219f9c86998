package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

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

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An alert raised when an item met all the rules of an alert template. It stays listed until it is
 * dismissed, and is mailed once when the template asks for mail.
 */
@Entity
@Table(name = "vmware_AlertHistories")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AlertTemplateId", nullable = false)
    private Long alertTemplateId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "SourceVid", nullable = false)
    private String sourceVid;

    @Basic
    @Column(name = "SourceName")
    private String sourceName;

    @Basic
    @Column(name = "Description", length = 4000)
    private String description;

    @Basic
    @Column(name = "Severity", nullable = false)
    private AlertTemplate.SEVERITY_TYPE severity;

    @Column(name = "Triggered", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime triggered;

    @Basic
    @Column(name = "Dismissed", nullable = false)
    private boolean dismissed;

    @Basic
    @Column(name = "MailPending", nullable = false)
    private boolean mailPending;
}
