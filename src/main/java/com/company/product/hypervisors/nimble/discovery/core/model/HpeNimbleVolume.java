package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
 * A volume of an HPE Nimble array, known by its API id.
 */
@Entity
@Table(name = "nimble_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HpeNimbleVolume implements Identifiable, DiscoveryItemAware<HpeNimbleDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private HpeNimbleDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "ApiVolumeId")
    private String apiVolumeId;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;

    @Basic
    @Column(name = "SnapshotCount")
    private Integer snapshotCount;
}
