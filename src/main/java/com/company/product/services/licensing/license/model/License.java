package com.company.product.services.licensing.license.model;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.core.model.Identifiable;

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
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An installed licence: the signed licence as issued, whether it is the active one, and the time
 * the product has worked under it.
 */
@Entity
@Table(name = "Licenses")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class License implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Enumerated(EnumType.STRING)
    @Column(name = "Type")
    private LicensingConstants.TYPE type;

    @Column(name = "Active", nullable = false)
    private Boolean active;

    /**
     * Milliseconds the product has worked under this licence.
     */
    @Column(name = "TimeWorked")
    private Long timeWorked;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * The serialized, signed licence.
     */
    @Lob
    @Basic(fetch = FetchType.LAZY)
    @Column(name = "FullLicense")
    private byte[] fullLicense;

    @Override
    public String getName() {
        return uuid;
    }
}
