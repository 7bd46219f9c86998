/*
 * JPA entity for one ransomware scan result of a savepoint, stored in SavepointRansomwareScans
 * with a database-generated id and held in Hibernate's read-write second-level cache. Lombok
 * supplies chainable accessors and the Fields name constants used for query paths.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.experimental.FieldNameConstants;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
@FieldNameConstants
@Entity
@Table(name = "SavepointRansomwareScans")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SavepointRansomwareScan implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    @Basic
    @Column(name = "ScanStatus", nullable = false)
    private SCAN_STATUS scanStatus;

    @Basic
    @Column(name = "ScanMethod")
    private RansomwareScanConfiguration.SCAN_METHOD scanMethod;

    /**
     * Converted by the named custom Hibernate type rather than by a default mapping.
     */
    @Column(name = "Created", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    public enum SCAN_STATUS {NOT_SCANNED, CLEAN, NO_THREAT_DETECTED, INFECTED}

    public static final String FIELD_SCAN_STATUS = Fields.scanStatus;
    /**
     * Resolves to "savepoint.id", a property path through the association for queries by savepoint
     * id.
     */
    public static final String FIELD_SAVEPOINT_ID = Fields.savepoint + ".id";

    /**
     * Always empty, because the entity has no name of its own to give Identifiable.
     */
    @Override
    public String getName(){
        return "";
    }
}
