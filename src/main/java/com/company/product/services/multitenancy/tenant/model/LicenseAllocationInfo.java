/*
 * Persists a tenant's license allocation as pairs of values: for each counted resource there is an
 * applied field and a matching '*Desired' field, plus two pairs of Long NAS size fields. Edits are
 * staged by writing the desired fields through the fluent setters, and hasChanges reports whether
 * any pair still differs. applyEditChanges copies every desired value onto its applied twin, and
 * rollbackEditChanges copies every applied value back onto its desired twin. Neither copy writes
 * to the database, so the caller must save the entity for the result to reach the table. The
 * entity is held in Hibernate's second-level cache with read-write concurrency.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.utils.ObjectUtils;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Entity that holds all the contained license allocation information.
 */
@Entity
@Table(name = "TenantLicenseAllocationInfo")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class LicenseAllocationInfo {

   /**
    * Assigned by the database identity column on insert, so it is null on a new instance until
    * then.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;

   /**
    * Applied value currently in effect, while allocatedDesired holds the staged value. The two
    * stay apart until applyEditChanges or rollbackEditChanges makes them equal. Like every
    * allocation column here it is declared nullable = false.
    */
   @Column(name = "Allocated", nullable = false)
   private Integer allocated;

   /**
    * Staged counterpart of allocated: writing it alone changes nothing in effect, it only makes
    * hasChanges return true while it differs from allocated.
    */
   @Column(name = "AllocatedDesired", nullable = false)
   private Integer allocatedDesired;

   /**
    * Each remaining Integer field follows the same pattern: the unsuffixed field is the value in
    * effect, and the field after it with the 'Desired' suffix is the staged one.
    */
   @Column(name = "AllocatedForRtr", nullable = false)
   private Integer allocatedForRtr;

   @Column(name = "AllocatedForRtrDesired", nullable = false)
   private Integer allocatedForRtrDesired;

   @Column(name = "AllocatedProtectedVms", nullable = false)
   private Integer allocatedProtectedVms;

   @Column(name = "AllocatedProtectedVmsDesired", nullable = false)
   private Integer allocatedProtectedVmsDesired;

   @Column(name = "AllocatedProtectedVmsForRtr", nullable = false)
   private Integer allocatedProtectedVmsForRtr;

   @Column(name = "AllocatedProtectedVmsForRtrDesired", nullable = false)
   private Integer allocatedProtectedVmsForRtrDesired;

   @Column(name = "AllocatedEc2Instances", nullable = false)
   private Integer allocatedEc2Instances;

   @Column(name = "AllocatedEc2InstancesDesired", nullable = false)
   private Integer allocatedEc2InstancesDesired;

   @Column(name = "AllocatedPhysicalServers", nullable = false)
   private Integer allocatedPhysicalServers;

   @Column(name = "AllocatedPhysicalServersDesired", nullable = false)
   private Integer allocatedPhysicalServersDesired;

   @Column(name = "AllocatedPhysicalWorkstations", nullable = false)
   private Integer allocatedPhysicalWorkstations;

   @Column(name = "AllocatedPhysicalWorkstationsDesired", nullable = false)
   private Integer allocatedPhysicalWorkstationsDesired;

   @Column(name = "AllocatedOffice365Users", nullable = false)
   private Integer allocatedOffice365Users;

   @Column(name = "AllocatedOffice365UsersDesired", nullable = false)
   private Integer allocatedOffice365UsersDesired;

   @Column(name = "AllocatedOracleDatabases", nullable = false)
   private Integer allocatedOracleDatabases;

   @Column(name = "AllocatedOracleDatabasesDesired", nullable = false)
   private Integer allocatedOracleDatabasesDesired;

   /** The allocated total NAS size. */
   @Column(name = "AllocatedTotalNasSize", nullable = false)
   private Long allocatedTotalNasSize;

   /** The desired allocated total NAS size, applied through {@link #applyEditChanges()}. */
   @Column(name = "AllocatedTotalNasSizeDesired", nullable = false)
   private Long allocatedTotalNasSizeDesired;

   /** The allocated total NAS size via subscriptions. */
   @Column(name = "AllocatedTotalNasSizeSubscription", nullable = false)
   private Long allocatedTotalNasSizeSubscription;

   /** The desired allocated total NAS size via subscriptions, applied through {@link #applyEditChanges()}. */
   @Column(name = "AllocatedTotalNasSizeSubscriptionDesired", nullable = false)
   private Long allocatedTotalNasSizeSubscriptionDesired;

   public Long getId() {
      return id;
   }

   /**
    * Unlike every other setter here this one returns void, so it cannot be chained.
    */
   public void setId(final Long id) {
      this.id = id;
   }

   public Integer getAllocated() {
      return allocated;
   }

   /**
    * Setters return this so calls can be chained, e.g.
    * info.setAllocated(5).setAllocatedDesired(5). Because the entity uses field access, JPA reads
    * and writes the fields directly and does not go through these methods.
    */
   public LicenseAllocationInfo setAllocated(final Integer allocated) {
      this.allocated = allocated;
      return this;
   }

   public Integer getAllocatedDesired() {
      return allocatedDesired;
   }

   /**
    * Staging an edit: setting this to 8 while allocated is 5 leaves allocated at 5 until
    * applyEditChanges runs.
    */
   public LicenseAllocationInfo setAllocatedDesired(final Integer allocatedDesired) {
      this.allocatedDesired = allocatedDesired;
      return this;
   }

   public Integer getAllocatedForRtr() {
      return allocatedForRtr;
   }

   public LicenseAllocationInfo setAllocatedForRtr(final Integer allocatedForRtr) {
      this.allocatedForRtr = allocatedForRtr;
      return this;
   }

   public Integer getAllocatedForRtrDesired() {
      return allocatedForRtrDesired;
   }

   public LicenseAllocationInfo setAllocatedForRtrDesired(final Integer allocatedForRtrDesired) {
      this.allocatedForRtrDesired = allocatedForRtrDesired;
      return this;
   }

   public Integer getAllocatedProtectedVms() {
      return allocatedProtectedVms;
   }

   public LicenseAllocationInfo setAllocatedProtectedVms(final Integer allocatedProtectedVms) {
      this.allocatedProtectedVms = allocatedProtectedVms;
      return this;
   }

   public Integer getAllocatedProtectedVmsDesired() {
      return allocatedProtectedVmsDesired;
   }

   public LicenseAllocationInfo setAllocatedProtectedVmsDesired(final Integer allocatedProtectedVmsDesired) {
      this.allocatedProtectedVmsDesired = allocatedProtectedVmsDesired;
      return this;
   }

   public Integer getAllocatedProtectedVmsForRtr() {
      return allocatedProtectedVmsForRtr;
   }

   public LicenseAllocationInfo setAllocatedProtectedVmsForRtr(final Integer allocatedProtectedVmsForRtr) {
      this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
      return this;
   }

   public Integer getAllocatedProtectedVmsForRtrDesired() {
      return allocatedProtectedVmsForRtrDesired;
   }

   public LicenseAllocationInfo setAllocatedProtectedVmsForRtrDesired(final Integer allocatedProtectedVmsForRtrDesired) {
      this.allocatedProtectedVmsForRtrDesired = allocatedProtectedVmsForRtrDesired;
      return this;
   }

   public Integer getAllocatedEc2Instances() {
      return allocatedEc2Instances;
   }

   public LicenseAllocationInfo setAllocatedEc2Instances(final Integer allocatedEc2Instances) {
      this.allocatedEc2Instances = allocatedEc2Instances;
      return this;
   }

   public Integer getAllocatedEc2InstancesDesired() {
      return allocatedEc2InstancesDesired;
   }

   public LicenseAllocationInfo setAllocatedEc2InstancesDesired(final Integer allocatedEc2InstancesDesired) {
      this.allocatedEc2InstancesDesired = allocatedEc2InstancesDesired;
      return this;
   }

   public Integer getAllocatedPhysicalServers() {
      return allocatedPhysicalServers;
   }

   public LicenseAllocationInfo setAllocatedPhysicalServers(final Integer allocatedPhysicalServers) {
      this.allocatedPhysicalServers = allocatedPhysicalServers;
      return this;
   }

   public Integer getAllocatedPhysicalServersDesired() {
      return allocatedPhysicalServersDesired;
   }

   public LicenseAllocationInfo setAllocatedPhysicalServersDesired(final Integer allocatedPhysicalServersDesired) {
      this.allocatedPhysicalServersDesired = allocatedPhysicalServersDesired;
      return this;
   }

   public Integer getAllocatedPhysicalWorkstations() {
      return allocatedPhysicalWorkstations;
   }

   public LicenseAllocationInfo setAllocatedPhysicalWorkstations(final Integer allocatedPhysicalWorkstations) {
      this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
      return this;
   }

   public Integer getAllocatedPhysicalWorkstationsDesired() {
      return allocatedPhysicalWorkstationsDesired;
   }

   public LicenseAllocationInfo setAllocatedPhysicalWorkstationsDesired(final Integer allocatedPhysicalWorkstationsDesired) {
      this.allocatedPhysicalWorkstationsDesired = allocatedPhysicalWorkstationsDesired;
      return this;
   }

   public Integer getAllocatedOffice365Users() {
      return allocatedOffice365Users;
   }

   public LicenseAllocationInfo setAllocatedOffice365Users(final Integer allocatedOffice365Users) {
      this.allocatedOffice365Users = allocatedOffice365Users;
      return this;
   }

   public Integer getAllocatedOffice365UsersDesired() {
      return allocatedOffice365UsersDesired;
   }

   public LicenseAllocationInfo setAllocatedOffice365UsersDesired(final Integer allocatedOffice365UsersDesired) {
      this.allocatedOffice365UsersDesired = allocatedOffice365UsersDesired;
      return this;
   }

   public Integer getAllocatedOracleDatabases() {
      return allocatedOracleDatabases;
   }

   public LicenseAllocationInfo setAllocatedOracleDatabases(final Integer allocatedOracleDatabases) {
      this.allocatedOracleDatabases = allocatedOracleDatabases;
      return this;
   }

   public Integer getAllocatedOracleDatabasesDesired() {
      return allocatedOracleDatabasesDesired;
   }

   public LicenseAllocationInfo setAllocatedOracleDatabasesDesired(final Integer allocatedOracleDatabasesDesired) {
      this.allocatedOracleDatabasesDesired = allocatedOracleDatabasesDesired;
      return this;
   }

   public Long getAllocatedTotalNasSize() {
      return allocatedTotalNasSize;
   }

   public LicenseAllocationInfo setAllocatedTotalNasSize(final Long allocatedTotalNasSize) {
      this.allocatedTotalNasSize = allocatedTotalNasSize;
      return this;
   }

   public Long getAllocatedTotalNasSizeDesired() {
      return allocatedTotalNasSizeDesired;
   }

   public LicenseAllocationInfo setAllocatedTotalNasSizeDesired(final Long allocatedTotalNasSizeDesired) {
      this.allocatedTotalNasSizeDesired = allocatedTotalNasSizeDesired;
      return this;
   }

   public Long getAllocatedTotalNasSizeSubscription() {
      return allocatedTotalNasSizeSubscription;
   }

   public LicenseAllocationInfo setAllocatedTotalNasSizeSubscription(Long allocatedTotalNasSizeSubscription) {
      this.allocatedTotalNasSizeSubscription = allocatedTotalNasSizeSubscription;
      return this;
   }

   public Long getAllocatedTotalNasSizeSubscriptionDesired() {
      return allocatedTotalNasSizeSubscriptionDesired;
   }

   public LicenseAllocationInfo setAllocatedTotalNasSizeSubscriptionDesired(Long allocatedTotalNasSizeSubscriptionDesired) {
      this.allocatedTotalNasSizeSubscriptionDesired = allocatedTotalNasSizeSubscriptionDesired;
      return this;
   }

   /**
    * Checks if there are changes that has not yet been applied through calling {@link #applyEditChanges()}
    */
   public boolean hasChanges() {
      // Checks the eleven applied/desired pairs through ObjectUtils.safeEquals in field order and
      // stops at the first pair that differs. Example: allocated = 5 and allocatedDesired = 8
      // makes the first comparison differ, so true is returned without looking at the rest. After
      // applyEditChanges both hold 8, and if every other pair matches, false is returned. A new
      // pair added to the entity must be added here as well as to both copy methods, or its edits
      // go unnoticed.
      return !ObjectUtils.safeEquals(getAllocated(), getAllocatedDesired())
         || !ObjectUtils.safeEquals(getAllocatedForRtr(), getAllocatedForRtrDesired())
         || !ObjectUtils.safeEquals(getAllocatedProtectedVms(), getAllocatedProtectedVmsDesired())
         || !ObjectUtils.safeEquals(getAllocatedProtectedVmsForRtr(), getAllocatedProtectedVmsForRtrDesired())
         || !ObjectUtils.safeEquals(getAllocatedEc2Instances(), getAllocatedEc2InstancesDesired())
         || !ObjectUtils.safeEquals(getAllocatedPhysicalServers(), getAllocatedPhysicalServersDesired())
         || !ObjectUtils.safeEquals(getAllocatedPhysicalWorkstations(), getAllocatedPhysicalWorkstationsDesired())
         || !ObjectUtils.safeEquals(getAllocatedOffice365Users(), getAllocatedOffice365UsersDesired())
         || !ObjectUtils.safeEquals(getAllocatedOracleDatabases(), getAllocatedOracleDatabasesDesired())
         || !ObjectUtils.safeEquals(getAllocatedTotalNasSize(), getAllocatedTotalNasSizeDesired())
         || !ObjectUtils.safeEquals(getAllocatedTotalNasSizeSubscription(), getAllocatedTotalNasSizeSubscriptionDesired());
   }

   /**
    * Gives the license allocation in its desired state, basically making all the '*Desired' value fields being the
    * actual applied values, aka their unsuffixed version. Important: This does not persist it.
    */
   public LicenseAllocationInfo applyEditChanges() {
      // Each step writes only an applied field from its own desired twin, so the order of the
      // eleven steps does not matter and the desired fields are left unchanged. With
      // allocatedDesired = 8 and allocated = 5, allocated becomes 8 and allocatedDesired stays 8.
      setAllocated(getAllocatedDesired());
      setAllocatedForRtr(getAllocatedForRtrDesired());
      setAllocatedProtectedVms(getAllocatedProtectedVmsDesired());
      setAllocatedProtectedVmsForRtr(getAllocatedProtectedVmsForRtrDesired());
      setAllocatedEc2Instances(getAllocatedEc2InstancesDesired());
      setAllocatedPhysicalServers(getAllocatedPhysicalServersDesired());
      setAllocatedPhysicalWorkstations(getAllocatedPhysicalWorkstationsDesired());
      setAllocatedOffice365Users(getAllocatedOffice365UsersDesired());
      setAllocatedOracleDatabases(getAllocatedOracleDatabasesDesired());
      setAllocatedTotalNasSize(getAllocatedTotalNasSizeDesired());
      setAllocatedTotalNasSizeSubscription(getAllocatedTotalNasSizeSubscriptionDesired());
      // Returns the same instance, not a copy, so the object the caller holds now carries the
      // applied values.
      return this;
   }

   /**
    * Makes the desired license allocation being in its actual applied state, aka rolling back the changes. Important:
    * This does not persist it.
    */
   public LicenseAllocationInfo rollbackEditChanges() {
      // Mirror of applyEditChanges in the opposite direction: each desired field is overwritten by
      // its applied twin, discarding staged edits. With allocated = 5 and allocatedDesired = 8,
      // allocatedDesired goes back to 5, and hasChanges then sees that pair as equal.
      setAllocatedDesired(getAllocated());
      setAllocatedForRtrDesired(getAllocatedForRtr());
      setAllocatedProtectedVmsDesired(getAllocatedProtectedVms());
      setAllocatedProtectedVmsForRtrDesired(getAllocatedProtectedVmsForRtr());
      setAllocatedEc2InstancesDesired(getAllocatedEc2Instances());
      setAllocatedPhysicalServersDesired(getAllocatedPhysicalServers());
      setAllocatedPhysicalWorkstationsDesired(getAllocatedPhysicalWorkstations());
      setAllocatedOffice365UsersDesired(getAllocatedOffice365Users());
      setAllocatedOracleDatabasesDesired(getAllocatedOracleDatabases());
      setAllocatedTotalNasSizeDesired(getAllocatedTotalNasSize());
      setAllocatedTotalNasSizeSubscriptionDesired(getAllocatedTotalNasSizeSubscription());
      // Same instance returned; the method itself performs no database write.
      return this;
   }
}
