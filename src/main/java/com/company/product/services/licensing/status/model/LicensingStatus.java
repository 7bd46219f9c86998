package com.company.product.services.licensing.status.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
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
 * The persisted licensing state of a tenant: which licence it runs under, since when, how long
 * the product has worked under it and the restore counter. One row per tenant database.
 */
@Entity
@Table(name = "LicensingStatus")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class LicensingStatus {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "LicenseUuid")
    private String licenseUuid;

    @Column(name = "InstallDate")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime installDate;

    @Column(name = "TimeWorked", nullable = false)
    private long timeWorked;

    @Column(name = "RestoreCounter", nullable = false)
    private int restoreCounter;

    @Column(name = "LimitedMode", nullable = false)
    private boolean limitedMode;
}
