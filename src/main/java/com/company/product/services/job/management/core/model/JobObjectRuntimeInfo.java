package com.company.product.services.job.management.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Entity
@Table(name = "JobObjectRuntimeInfos")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class JobObjectRuntimeInfo implements Identifiable {

    public enum STATUS {
        DISCARDED,
        DISCARDING,
        FAILED,
        RUNNING_VM,
        STARTING
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    private JobObjectRuntimeInfo.STATUS status;

    private String isolatedNetworkIdentifier;

    /**
     * It carries no name of its own; its id stands for one.
     */
    @Override
    public String getName() {
        return String.valueOf(id);
    }
}
