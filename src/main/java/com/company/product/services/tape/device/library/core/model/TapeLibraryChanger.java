package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.core.model.Identifiable;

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
 * A media changer (robot) of a tape library.
 */
@Entity
@Table(name = "TapeLibraryChangers")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class TapeLibraryChanger implements Identifiable {

    /**
     * Entity field names for queries.
     */
    public static final String LIBRARY_FIELD = "library";
    public static final String DESIRED_FIELD = "desired";
    public static final String PATH_FIELD = "path";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TapeLibraryId", nullable = false)
    private TapeLibrary library;

    @Basic
    @Column(name = "Name")
    private String name;

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;

    @Basic
    @Column(name = "Address")
    private String address;

    @Basic
    @Column(name = "Desired", nullable = false)
    private Boolean desired = false;
}
