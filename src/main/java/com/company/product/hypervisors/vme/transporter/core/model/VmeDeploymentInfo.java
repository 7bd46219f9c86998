/*
 * JPA entity recording which VME hosts a transporter was deployed to, stored through a
 * many-to-many join table. The host list is created by the first add and is kept as a set keyed by
 * host id: add skips an id that is already present, and removal deletes by id. The second-level
 * cache uses a read-write strategy.
 */
package com.company.product.hypervisors.vme.transporter.core.model;

import com.company.product.hypervisors.vme.discovery.core.model.VmeHost;
import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.CascadeType;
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "vme_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmeDeploymentInfo implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Only REFRESH cascades, so saving this entity writes join rows but never inserts or deletes
     * VmeHost rows; because the list is LAZY, it must be loaded inside a session.
     */
    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "vme_RemoteNodesDeploymentInfoHosts", joinColumns = @JoinColumn(name = "Id"), inverseJoinColumns = @JoinColumn(name = "HostId"))
    private List<VmeHost> vmeHosts;

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        // The entity has no display name, so the Identifiable name is always null.
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<VmeHost> getVmeHosts() {
        return this.vmeHosts;
    }

    /**
     * Returns this for chaining; e.g. adding hosts with ids 5, 7 and 5 leaves a list holding 5 and
     * 7.
     */
    public VmeDeploymentInfo addVmeHost(final VmeHost vmeHost) {
        if (this.vmeHosts == null) {
            this.vmeHosts = new ArrayList<>();
        }

        if (!contains(this.vmeHosts, vmeHost)) {
            this.vmeHosts.add(vmeHost);
        }

        return this;
    }

    public void removeVmeHosts(final List<VmeHost> candidates) {
        // A list that was never populated has nothing to remove, so the call does nothing.
        if (this.vmeHosts == null) {
            return;
        }

        for (final VmeHost candidate : candidates) {
            remove(this.vmeHosts, candidate);
        }
    }

    private static boolean contains(final List<VmeHost> vmeHosts, VmeHost candidate) {
        for (VmeHost vmeHost : vmeHosts) {
            // Compares by id rather than equals, so a detached copy of a stored host is
            // recognised; both ids must be non-null.
            if (vmeHost.getId().equals(candidate.getId())) {
                return true;
            }
        }
        return false;
    }

    private static void remove(final List<VmeHost> vmeHosts, VmeHost candidate) {
        final Iterator<VmeHost> iterator = vmeHosts.iterator();
        while (iterator.hasNext()) {
            final VmeHost vmeHost = iterator.next();
            if (vmeHost.getId().equals(candidate.getId())) {
                iterator.remove();
                // Stops at the first match, so each candidate removes at most one entry.
                break;
            }
        }
    }

    @Override
    public String toString() {
        return "VmeDeploymentInfo{" + "id=" + this.id + '}';
    }
}
