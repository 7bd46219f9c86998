/*
 * Holds one tenant's collected license figures: used and allocated workloads, VMs, sockets, EC2
 * instances, physical machines, Oracle databases, Microsoft 365 users and NAS sizes. It also holds
 * Rtr variants, unlimited flags, license type and limit mode. Lombok generates getters and setters
 * that return this, so several values can be set in one chained expression. invalid() tells
 * whether type or mode is missing, and toString lists every field.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.call;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msptenantdata.shared.dto.CollectedDtoInterface;
import com.company.product.services.msptenantdata.core.integration.call.TenantDataCollectedSingle;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class TenantLicenseCollectedData implements TenantDataCollectedSingle, CollectedDtoInterface {
        /**
         * The counts are boxed, so a field can hold null as distinct from zero.
         */
        private Integer usedWorkloads;
        private Integer allocatedWorkloads;
        private Integer usedMicrosoft365Users;
        private Integer allocatedMicrosoft365Users;
        private Integer usedSockets;

        private Integer usedVms;
        private Integer usedEC2Instances;
        private Integer usedPhysicalServers;
        private Integer usedPhysicalWorkstations;
        private Integer usedOracleDatabases;
        /**
         * NAS sizes are Long, so they can go beyond the int range used by the counts.
         */
        private Long usedTotalNasSize;
        private Integer usedSocketsForRtr;
        private Integer usedVmsForRtr;
        private Integer allocated;
        private Integer allocatedProtectedVms;
        private Integer allocatedEc2Instances;
        private Integer allocatedPhysicalServers;
        private Integer allocatedPhysicalWorkstations;
        private Integer allocatedOracleDatabases;
        private Integer allocatedMonitoring;
        private Long allocatedTotalNasSize;
        private Long allocatedTotalNasSizeSubscription;
        private Integer allocatedWorkloadsForRtr;
        private Integer allocatedProtectedVmsForRtr;
        /**
         * These flags are Boolean and may be null, so a reader that unboxes them must handle null.
         */
        private Boolean unlimitedMicrosoft365Users;
        private Boolean unlimitedNasSizeSubscription;
        private LicensingConstants.TYPE licenseType;
        private LicensingConstants.LIMIT_MODE limitMode;

        /**
         * True when either licenseType or limitMode is null; every other field, including all
         * counts, may be null without making the record invalid.
         */
        public boolean invalid() {
                return licenseType == null || limitMode == null;
        }

        @Override
        public String toString() {
                // Fields are listed by hand in declaration order, and nulls print as "null"; a
                // newly added field is left out of the output until it is added here.
                return "TenantLicenseCollectedData{usedWorkloads=" + usedWorkloads + ", allocatedWorkloads="
                        + allocatedWorkloads + ", usedMicrosoft365Users=" + usedMicrosoft365Users
                        + ", allocatedMicrosoft365Users=" + allocatedMicrosoft365Users + ", usedSockets=" + usedSockets
                        + ", usedVms=" + usedVms + ", usedEC2Instances=" + usedEC2Instances + ", usedPhysicalServers="
                        + usedPhysicalServers + ", usedPhysicalWorkstations=" + usedPhysicalWorkstations
                        + ", usedOracleDatabases=" + usedOracleDatabases + ", usedTotalNasSize=" + usedTotalNasSize
                        + ", usedSocketsForRtr=" + usedSocketsForRtr + ", usedVmsForRtr=" + usedVmsForRtr + ", allocated="
                        + allocated + ", allocatedProtectedVms=" + allocatedProtectedVms + ", allocatedEc2Instances="
                        + allocatedEc2Instances + ", allocatedPhysicalServers=" + allocatedPhysicalServers
                        + ", allocatedPhysicalWorkstations=" + allocatedPhysicalWorkstations + ", allocatedOracleDatabases="
                        + allocatedOracleDatabases + ", allocatedMonitoring=" + allocatedMonitoring + ", allocatedTotalNasSize="
                        + allocatedTotalNasSize + ", allocatedTotalNasSizeSubscription=" + allocatedTotalNasSizeSubscription
                        + ", allocatedWorkloadsForRtr=" + allocatedWorkloadsForRtr + ", allocatedProtectedVmsForRtr="
                        + allocatedProtectedVmsForRtr + ", unlimitedMicrosoft365Users=" + unlimitedMicrosoft365Users
                        + ", unlimitedNasSizeSubscription=" + unlimitedNasSizeSubscription + ", licenseType=" + licenseType
                        + ", limitMode=" + limitMode + "}";
        }
}
