/*
 * JPA entity, cached by Hibernate with read-write concurrency, that holds the
 * ransomware-scan-specific data of one activity. It stores the one-to-one link to the generic
 * Activity, the session and operation UUIDs that scan events are matched by, the trigger type, the
 * scan server and content filled in later, and the run request JSON in the details column. Lombok
 * generates the getters, the chained setters that return this, toString and the no-argument
 * constructor.
 */
package com.company.product.services.activity.core.integration.ransomwarescan.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Model object for activity of type Scan for ransomware detection.
 */
@Data

@ToString
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityRansomwareScan")
public class ActivityRansomwareScan implements ActivitySpecific {

    /**
     * This is the entity property name, not the database column name "OperationUUID". Resolver
     * lookups by operation UUID use it, so it must change together with the field name.
     */
    public static final String COLUMN_OPERATION_UUID = "operationUuid";

    @Override
    public String getName() {
        // The name comes from the linked Activity, so this throws a NullPointerException while
        // activity is still null.
        return activity.getName();
    }

    /**
     * The database assigns the id on insert. It stays null until the entity is saved, after which
     * the service's createNew returns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * With CascadeType.ALL, saving or removing a scan row also saves or removes its Activity.
     * Eager fetching loads the Activity together with every scan row.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "SessionUUID", nullable = false)
    private String sessionUuid;

    @Basic
    @Column(name = "OperationUUID", nullable = false)
    private String operationUuid;

    /**
     * Nullable. updateRansomwareActivity sets it only when it is given a non-null value.
     */
    @Basic
    @Column(name = "ScanServerName")
    private String scanServerName;

    @Basic
    @Column(name = "Content")
    private String content;

    /**
     * processRansomwareScanStarted uses this to choose the activity initiator.
     */
    @Basic
    @Column(name = "Type", nullable = false)
    private RansomwareScanConfiguration.SCAN_TRIGGER_TYPE type;

    /**
     * Holds the JSON of the RunRansomwareScanRequest, written when the scan starts and parsed back
     * for start and restart. It is mapped through the custom Hibernate type named in the
     * annotation.
     */
    @Basic
    @Column(name = "Details", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String details;
}
