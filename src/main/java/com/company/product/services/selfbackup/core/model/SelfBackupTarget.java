package com.company.product.services.selfbackup.core.model;

import com.company.product.services.backup.repository.model.BackupRepository;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A backup repository chosen as a target of the product's backup of itself.
 */
@Entity
@Table(name = "SelfBackupTargets")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SelfBackupTarget {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "RepositoryId", nullable = false)
    private BackupRepository repository;

    /**
     * Whether the self-backups in the repository are destroyed when it stops being a target.
     */
    @Basic
    @Column(name = "DestroyBackupsOnRemove")
    private Boolean destroyBackupsOnRemove;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;
}
