/*
 * Maps one row of RansomwareMonitoringReportSummary, which holds three counts for one report:
 * infected, no threat detected and clean. Lombok generates the accessors, equals, hashCode and
 * toString, and its setters return this for chaining.
 */
package com.company.product.services.datasecurity.report.core.model.ransomware;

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

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "RansomwareMonitoringReportSummary")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
@Data
@EqualsAndHashCode
@Accessors(chain = true)
public class RansomwareMonitoringReportSummary implements Identifiable
{
   /**
    * Equals the Java field name reportId, which is the property name under field access.
    */
   public static final String FIELD_REPORT_ID = "reportId";

   @Id
   @GeneratedValue(strategy = GenerationType.IDENTITY)
   @Column(name = "Id")
   private Long id;
   @Basic
   @Column(name = "ReportId", nullable = false)
   private Long reportId;
   /**
    * All three counts are mapped NOT NULL, and as Integer wrappers they start as null, so each
    * must be set before insert.
    */
   @Basic
   @Column(name = "InfectedCount", nullable = false)
   private Integer infectedCount;
   @Basic
   @Column(name = "NoThreatDetectedCount", nullable = false)
   private Integer noThreatDetectedCount;
   @Basic
   @Column(name = "CleanCount", nullable = false)
   private Integer cleanCount;

   @Override
   public Long getId()
   {
      return null;
   }

   @Override
   public String getName()
   {
      return null;
   }
}
