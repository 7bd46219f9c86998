/*
 * Maps one row per remote tenant, recording the address it was last reached at, its reported build
 * version and capability string, whether MSP license override is allowed, and two timestamps.
 * Callers compare a newly reported version and capabilities against the stored ones through
 * hasVerCompatibleInfoChanged. supportsLicenseAllocation hands the stored pair to
 * MspCapabilityUtils.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.msp.shared.capability.MspCapabilityUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entity that holds all the contained information that is relevant for storing per remote tenant.
 */
@Entity
@Table(name = "RemoteTenantInfo")
@Access(value = AccessType.FIELD)
public class RemoteTenantInfo implements Identifiable {

   /** The property name within this class. */
   public static String ST_UUID_FIELD = "stUuid";

   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   @Getter
   @Setter
   private Long id;

   @Column(name = "StUuid")
   @Getter
   @Setter
   private String stUuid;

   /**
    * updatable = false keeps this column out of JPA UPDATE statements, so a value set after insert
    * is not written through this entity; lastDisconnected and allocationLastInactive behave the
    * same way.
    */
   @Column(name = "LastUsedAddress", updatable = false)
   @Getter
   @Setter
   private String lastUsedAddress;

   @Column(name = "Version")
   @Getter
   @Setter
   private String version;

   @Column(name = "Capabilities")
   @Getter
   @Setter
   private String capabilities;

   /**
    * Defaults to TRUE both for new Java instances and in the column definition for rows inserted
    * without this column.
    */
   @Getter
   @Setter
   @Column(name = "AllowMspLicenseOverride", nullable = false, columnDefinition = "BOOLEAN NOT NULL DEFAULT TRUE")
   private Boolean allowMspLicenseOverride = Boolean.TRUE;

   @Column(name = "LastDisconnected", updatable = false)
   @Getter
   @Setter
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime lastDisconnected;

   @Getter
   @Setter
   @Column(name = "AllocationLastInactive", updatable = false)
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime allocationLastInactive;

   @Override
   public String getName() {
      // A null id yields the text "null", because String.valueOf on a null object reference
      // returns that string.
      return String.valueOf(id);
   }

   @Override
   public Long getId() {
      return id;
   }

   public boolean hasVerCompatibleInfoChanged(final String newBuildVersion) {
      // A stored null version always counts as changed, even when newBuildVersion is also null.
      return getVersion() == null || !getVersion().equals(newBuildVersion);
   }

   public boolean hasVerCompatibleInfoChanged(final String newBuildVersion, final String newCapabilities) {
      // Objects.equals treats two null capability strings as equal, so with both absent only the
      // version check can report a change.
      return hasVerCompatibleInfoChanged(newBuildVersion) || !Objects.equals(getCapabilities(), newCapabilities);
   }

   public boolean supportsLicenseAllocation() {
      return MspCapabilityUtils.supportsLicenseAllocation(getVersion(), getCapabilities());
   }
}
