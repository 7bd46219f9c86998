/*
 * Maps one row of vmware_MonitoringReportObjects, which is one entry in a monitoring report. Each
 * entry is keyed by its report's id, ordered by position and names its source by sourceVid. It can
 * also link a discovery item and a parent container. Access is by field, so Hibernate reads and
 * writes the fields directly. Every setter returns this, so a new instance can be filled in one
 * chained expression before it is persisted.
 */
package com.company.product.services.datasecurity.report.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.HasSourceVid;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_MonitoringReportObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class MonitoringReportObject implements Identifiable, HasSourceVid
{
   /**
    * These strings equal the Java field names, not the column or getter names; under field access
    * they are the property names used in Hibernate queries, e.g. isTemplate rather than template.
    */
   public static final String FIELD_REPORT_ID = "reportId";
   public static final String FIELD_SOURCE_VID = "sourceVid";
   public static final String FIELD_IS_TEMPLATE = "isTemplate";
   public static final String FIELD_DISCOVERY_ITEM_ID = "discoveryItemId";
   public static final String FIELD_SOURCE_PARENT = "sourceParent";
   /**
    * The identity column makes the database assign this on insert, so it stays null on a new
    * instance until it is persisted.
    */
   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;
   @Basic
   @Column(name = "ReportId", nullable = false)
   private Long reportId;
   /**
    * Mapped NOT NULL, like reportId, sourceVid and isTemplate, so each must be set before the row
    * is inserted.
    */
   @Basic
   @Column(name = "Position", nullable = false)
   private Integer position;
   @Basic
   @Column(name = "SourceVid", nullable = false)
   private String sourceVid;

   @Basic
   @Column(name = "DiscoveryItemId", nullable = true)
   private Long discoveryItemId;

   /**
    * Loaded eagerly whenever this object is loaded; null when SourceParentId is null.
    */
   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(name = "SourceParentId", nullable = true)
   private MonitoringReportContainer sourceParent;

   /**
    * No nullable attribute, so the JPA default allows null; the named Hibernate type converts the
    * Joda DateTime to and from the stored value.
    */
   @Column(name = "Added")
   @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
   private DateTime added;


   @Basic
   @Column(name = "isTemplate", nullable = false)
   private Boolean isTemplate;

   @Override
   public Long getId()
   {
      return id;
   }

   /**
    * The identifying name is the sourceVid, the same value getSourceVid returns.
    */
   @Override
   public String getName()
   {
      return sourceVid;
   }

   @Override
   public String getSourceVid()
   {
      return sourceVid;
   }

   public MonitoringReportObject setId(Long id)
   {
      this.id = id;
      return this;
   }

   public Long getReportId()
   {
      return reportId;
   }

   public MonitoringReportObject setReportId(Long reportId)
   {
      this.reportId = reportId;
      return this;
   }

   public Integer getPosition()
   {
      return position;
   }

   public MonitoringReportObject setPosition(Integer position)
   {
      this.position = position;
      return this;
   }

   public MonitoringReportObject setSourceVid(String sourceVid)
   {
      this.sourceVid = sourceVid;
      return this;
   }

   public MonitoringReportContainer getSourceParent()
   {
      return sourceParent;
   }

   public MonitoringReportObject setSourceParent(MonitoringReportContainer sourceParent)
   {
      this.sourceParent = sourceParent;
      return this;
   }

   /**
    * Returns the wrapper, so unboxing it throws NullPointerException if the flag was never set.
    */
   public Boolean getTemplate()
   {
      return isTemplate;
   }

   public MonitoringReportObject setTemplate(Boolean template)
   {
      isTemplate = template;
      return this;
   }

   public DateTime getAdded()
   {
      return added;
   }

   public MonitoringReportObject setAdded(DateTime added)
   {
      this.added = added;
      return this;
   }

   public Long getDiscoveryItemId()
   {
      return discoveryItemId;
   }

   public MonitoringReportObject setDiscoveryItemId(Long discoveryItemId)
   {
      this.discoveryItemId = discoveryItemId;
      return this;
   }
}
