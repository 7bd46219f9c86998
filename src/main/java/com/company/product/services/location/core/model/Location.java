package com.company.product.services.location.core.model;

import com.company.product.services.core.model.Identifiable;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A place on the map that backup repositories are located at. A location that the master tenant
 * manages for a tenant refers to the master's location.
 */
@Entity
@Table(name = "Locations")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class Location implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type")
    private String type;

    @Basic
    @Column(name = "Address")
    private String address;

    @Basic
    @Column(name = "Latitude", nullable = false)
    private double latitude;

    @Basic
    @Column(name = "Longitude", nullable = false)
    private double longitude;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * The id of the master tenant's location that this one stands for, or null for a location of
     * the tenant's own.
     */
    @Basic
    @Column(name = "MasterLocationId")
    private Long masterLocationId;

    public boolean isManagedByMaster() {
        return masterLocationId != null;
    }

    /**
     * A new location with the same name, type, address, coordinates and master location; it has
     * no id yet and is added now.
     */
    public Location cloneInstance() {
        DateTime now = DateTime.now();
        return new Location()
                .setName(name)
                .setType(type)
                .setAddress(address)
                .setLatitude(latitude)
                .setLongitude(longitude)
                .setMasterLocationId(masterLocationId)
                .setAdded(now)
                .setUpdated(now);
    }
}
