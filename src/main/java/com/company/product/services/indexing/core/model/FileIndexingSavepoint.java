package com.company.product.services.indexing.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The file index of a recovery point: the job and VM it was made for, and where its index files
 * are kept (by repository, backup and recovery point).
 */
@Entity
@Table(name = "FileIndexingSavepoints")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class FileIndexingSavepoint implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "SavepointId", nullable = false)
    private Long savepointId;

    @Basic
    @Column(name = "SavepointCreated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime savepointCreated;

    @Basic
    @Column(name = "JobId")
    private Long jobId;

    @Basic
    @Column(name = "JobName")
    private String jobName;

    @Basic
    @Column(name = "VmName")
    private String vmName;

    @Basic
    @Column(name = "BackupObjectUuid")
    private String backupObjectUuid;

    @Basic
    @Column(name = "BackupRepositoryUuid")
    private String backupRepositoryUuid;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Override
    public String getName() {
        return vmName;
    }
}
