/*
 * JPA entity holding one row per ransomware scan log, keyed by a unique scan log id and tied to a
 * repository, backup object and savepoint. It stores the scan's result type, scan method,
 * antivirus name, infected file count and where the log lives. Lombok generates getters, chained
 * setters that return this, toString and equals/hashCode over every field, and Hibernate caches
 * rows read-write. getName exposes the scan log id as the Identifiable name.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.ransomware.scanserver.core.call.ScanDiskResponse;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "SavepointRansomwareScanLogMetadata")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@NoArgsConstructor
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class SavepointRansomwareScanLogMetadata implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Setter
    private Long id;

    /**
     * The unique constraint allows at most one row per scan log id, so saving a second row with
     * the same id fails in the database when flushed.
     */
    @Basic
    @Setter
    @Column(name = "ScanLogId", nullable = false, unique = true, length = 64)
    private String scanLogId;

    /**
     * Nullable, unlike the repository, backup object and savepoint references that follow.
     */
    @Basic
    @Setter
    @Column(name = "TenantId")
    private String tenantId;

    @Basic
    @Setter
    @Column(name = "RepositoryUuid", nullable = false, length = 128)
    private String repositoryUuid;

    @Basic
    @Setter
    @Column(name = "BackupObjectId", nullable = false)
    private Long backupObjectId;

    @Basic
    @Setter
    @Column(name = "SavepointId", nullable = false)
    private Long savepointId;

    /**
     * EnumType.STRING stores the constant's name, so renaming a constant leaves existing rows
     * unreadable, and a name may not exceed 32 characters.
     */
    @Basic
    @Setter
    @Enumerated(EnumType.STRING)
    @Column(name = "ScanResultType", length = 32)
    private ScanDiskResponse.SCAN_RESULT_TYPE scanResultType;

    /**
     * Stored by name under the same 32-character limit, and nullable, so a row can lack a recorded
     * method.
     */
    @Basic
    @Setter
    @Enumerated(EnumType.STRING)
    @Column(name = "ScanMethod", length = 32)
    private RansomwareScanConfiguration.SCAN_METHOD scanMethod;

    /**
     * Required, and converted by the custom Hibernate type named in the annotation.
     */
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Column(name = "CreatedTime", nullable = false)
    @Setter
    private DateTime createdTime;

    @Basic
    @Setter
    @Column(name = "AntivirusName", length = 256)
    private String antivirusName;

    /**
     * Boxed and nullable, so a missing count stays distinct from a count of zero.
     */
    @Basic
    @Setter
    @Column(name = "InfectedFileCount")
    private Long infectedFileCount;

    /**
     * Required, and capped at 1024 characters by the column length.
     */
    @Basic
    @Setter
    @Column(name = "ScanLogPath", nullable = false, length = 1024)
    private String scanLogPath;

    /**
     * Returns the scan log id, which is null until set.
     */
    @Override
    public String getName() {
        return scanLogId;
    }
}
