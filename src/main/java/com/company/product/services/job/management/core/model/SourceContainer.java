package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OrderColumn;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A container (a host, a cluster, a folder) selected as a whole as the source of a job or an action:
 * every item under it is processed.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public abstract class SourceContainer implements Identifiable, HasSourceVid {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The targets by their index (host, storage, network, ...): an empty one keeps its place.
     */
    @ElementCollection
    @OrderColumn(name = "position")
    @Column(name = "targetVid")
    private List<String> targetVid;

    private String sourceVid;

    private String targetStorageVid;

    private String name;
}
