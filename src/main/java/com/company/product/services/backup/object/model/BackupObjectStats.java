package com.company.product.services.backup.object.model;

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

/**
 * The statistics of a backup object: the space its savepoints consume and how many of them are
 * corrupted or missing.
 */
@Entity
@Table(name = "BackupObjectStats")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectStats {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Consumed", nullable = true)
    private Long consumed;

    @Basic
    @Column(name = "Corrupted", nullable = true)
    private Integer corrupted;

    @Basic
    @Column(name = "NotFound", nullable = true)
    private Integer notFound;
}
