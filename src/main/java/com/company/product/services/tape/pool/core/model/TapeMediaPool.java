package com.company.product.services.tape.pool.core.model;

import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A named group of tape cartridges that jobs can write to.
 */
@Entity
@Table(name = "TapeMediaPools")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeMediaPool implements TargetTapeBackupStorage {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * When true, jobs writing to the pool may take free cartridges that belong to no pool.
     */
    @Basic
    @Column(name = "AutoAddFreeTapes", nullable = false)
    private Boolean autoAddFreeTapes = false;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DefaultOfflineLocationId")
    private TapeLocation defaultOfflineLocation;
}
