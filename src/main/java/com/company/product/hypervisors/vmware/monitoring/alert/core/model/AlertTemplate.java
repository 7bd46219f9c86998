package com.company.product.hypervisors.vmware.monitoring.alert.core.model;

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
 * A monitoring alert template: what kind of item it watches, how severe its alerts are, and whom
 * they are mailed to. Its rules say when an alert is raised.
 */
@Entity
@Table(name = "vmware_AlertTemplates")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class AlertTemplate {

    /**
     * The kind of inventory item a template watches.
     */
    public enum ALERT_TYPE {
        VM,
        HOST,
        DATASTORE
    }

    public enum SEVERITY_TYPE {
        INFO,
        WARNING,
        ERROR
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Description")
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "Type", nullable = false)
    private ALERT_TYPE type;

    @Enumerated(EnumType.STRING)
    @Column(name = "Severity", nullable = false)
    private SEVERITY_TYPE severity;

    @Basic
    @Column(name = "EmailAddress")
    private String emailAddress;

    @Basic
    @Column(name = "SentMail", nullable = false)
    private boolean sentMail;

    @Basic
    @Column(name = "Enabled", nullable = false)
    private boolean enabled = true;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
