package com.company.product.hypervisors.oraclerman.transporter.core.model;

import com.company.product.hypervisors.oraclerman.constants.OracleRmanConstants;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Links a transporter deployed by the product to the Oracle RMAN discovery items it serves.
 */
@Entity
@Table(name = OracleRmanConstants.TABLE_RNODES_DEPLOYMENT_INFO)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class OracleRmanDeploymentInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = OracleRmanConstants.TABLE_RNODES_DEPLOYMENT_INFO_DISCOVERY_ITEMS,
            joinColumns = @JoinColumn(name = "DeploymentInfoId"),
            inverseJoinColumns = @JoinColumn(name = "DiscoveryItemId"))
    private List<OracleRmanDiscoveryItem> discoveryItems = new ArrayList<>();

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        // Deployment records have no name.
        return null;
    }

    public List<OracleRmanDiscoveryItem> getDiscoveryItems() {
        return discoveryItems;
    }

    public OracleRmanDeploymentInfo setDiscoveryItems(List<OracleRmanDiscoveryItem> discoveryItems) {
        this.discoveryItems = discoveryItems;
        return this;
    }

    /** Adds the item unless it is already linked. */
    public OracleRmanDeploymentInfo addDiscoveryItem(OracleRmanDiscoveryItem discoveryItem) {
        if (!discoveryItems.contains(discoveryItem)) {
            discoveryItems.add(discoveryItem);
        }
        return this;
    }

    @Override
    public String toString() {
        // Only the id, so printing does not load the lazy items.
        return "OracleRmanDeploymentInfo{id=" + id + '}';
    }
}
