package com.company.product.hypervisors.netapp.discovery.core.model;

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
 * A LUN of a NetApp storage system, known by its API id.
 */
@Entity
@Table(name = "netapp_Luns")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NetAppLun implements Identifiable, DiscoveryItemAware<NetAppDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private NetAppDiscoveryItem discoveryItem;

    @Basic
    @Column(name = "ApiLunId")
    private String apiLunId;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "SvmId")
    private String svmId;

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;
}
