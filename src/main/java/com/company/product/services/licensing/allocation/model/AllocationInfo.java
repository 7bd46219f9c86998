/*
 * Holds allocated license counts, each of which may be null or negative, and derives workload
 * totals and error reporting from them. The workload getters clamp each count to zero or more
 * through toNonNegative. They convert physical workstations and NAS size through LicensingUtils,
 * then sum in long before capping to int. getNegativeDimensions finds negative counts,
 * getNegativeDimensionsNotIn drops those whose value matches a stored allocation, and
 * getNegativeValueMessage turns a dimension into a localized message through getUnitNameKey.
 * Instances are immutable, and withoutNegativeValues returns a new copy with negatives set to
 * zero.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.i18n.Lang;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Lombok generates a getter for every field; the workload methods below read counts through those
 * getters.
 */
@Getter
public class AllocationInfo {
    /**
     * Counts may be null or negative; null counts are skipped by the negative checks and read as
     * zero by the workload sums.
     */
    private final Integer allocated;
    private final Integer allocatedProtectedVms;

    /**
     * The RTR counts are kept apart and are not part of getAllocatedWorkloadsLong.
     */
    private final Integer allocatedForRtr;
    private final Integer allocatedProtectedVmsForRtr;

    private final Integer allocatedEc2Instances;
    private final Integer allocatedPhysicalServers;
    private final Integer allocatedPhysicalWorkstations;
    private final Integer allocatedOffice365Users;
    private final Integer allocatedOracleDatabases;
    /**
     * NAS sizes are Long, unlike the other counts, so the helpers below have both Integer and Long
     * overloads.
     */
    private final Long allocatedTotalNasSize;
    private final Long allocatedTotalNasSizeSubscription;

    /**
     * Parameters come in a different order from the fields: the two RTR counts follow the NAS size
     * and precede the NAS subscription size, so callers must match this order, as
     * withoutNegativeValues does.
     */
    public AllocationInfo(
        Integer allocated,
        Integer allocatedProtectedVms,
        Integer allocatedEc2Instances,
        Integer allocatedPhysicalServers,
        Integer allocatedPhysicalWorkstations,
        Integer allocatedOffice365Users,
        Integer allocatedOracleDatabases,
        Long allocatedTotalNasSize,
        Integer allocatedForRtr,
        Integer allocatedProtectedVmsForRtr,
        Long allocatedTotalNasSizeSubscription) {
        this.allocated = allocated;
        this.allocatedProtectedVms = allocatedProtectedVms;
        this.allocatedEc2Instances = allocatedEc2Instances;
        this.allocatedPhysicalServers = allocatedPhysicalServers;
        this.allocatedPhysicalWorkstations = allocatedPhysicalWorkstations;
        this.allocatedOffice365Users = allocatedOffice365Users;
        this.allocatedOracleDatabases = allocatedOracleDatabases;
        this.allocatedTotalNasSize = allocatedTotalNasSize;
        this.allocatedForRtr = allocatedForRtr;
        this.allocatedProtectedVmsForRtr = allocatedProtectedVmsForRtr;
        this.allocatedTotalNasSizeSubscription = allocatedTotalNasSizeSubscription;
    }

    public enum UNIT_TYPE {
        VM,
        SOCKET,
        EC2_INSTANCES,
        PHYSICAL_SERVERS,
        PHYSICAL_WORKSTATIONS,
        WORKLOAD,
        OFFICE365_USERS,
        ORACLE_DATABASES,
        TOTAL_NAS_SIZE,
        VM_FOR_RTR,
        SOCKET_FOR_RTR,
        WORKLOAD_FOR_RTR;
    }
    /**
     * Each constant is mapped to one field by getValue and to one message key by getUnitNameKey; a
     * constant added here without a case in both switches makes them throw
     * IllegalArgumentException.
     */
    public enum ALLOCATION_DIMENSION {
        SHARED,
        SHARED_FOR_RTR,
        PROTECTED_VMS,
        PROTECTED_VMS_FOR_RTR,
        EC2_INSTANCES,
        PHYSICAL_SERVERS,
        PHYSICAL_WORKSTATIONS,
        OFFICE365_USERS,
        ORACLE_DATABASES,
        TOTAL_NAS_SIZE, 
        TOTAL_NAS_SIZE_SUBSCRIPTION,
    }


    public Integer getAllocatedWorkloadsForPhysicalWorkstations() {
        // A null or negative workstation count becomes 0 before conversion.
        return LicensingUtils.convertPhysicalWorkstationsToWorkloads(toNonNegative(getAllocatedPhysicalWorkstations()));
    }

    public Integer getAllocatedWorkloadsForNas() {
        return LicensingUtils.convertNasToWorkloads(toNonNegative(getAllocatedTotalNasSize()), false);
    }

    public Integer getAllocatedWorkloads() {
        return toSaturatedInt(getAllocatedWorkloadsLong());
    }

    /**
     * Summing in long keeps six int-sized terms from wrapping. With allocated at 2,000,000,000 and
     * 500,000,000 EC2 instances the result is 2,500,000,000, which getAllocatedWorkloads caps to
     * Integer.MAX_VALUE. Office 365 users and the RTR counts are not included.
     */
    public long getAllocatedWorkloadsLong() {
        long vmAllocated = toNonNegative(getAllocated());
        long ec2InstancesAllocated = toNonNegative(getAllocatedEc2Instances());
        long physicalServerAllocated = toNonNegative(getAllocatedPhysicalServers());
        long oracleDatabaseAllocated = toNonNegative(getAllocatedOracleDatabases());
        long workloadsForPhysicalWorkstationsAllocated = getAllocatedWorkloadsForPhysicalWorkstations().intValue();
        long workloadsForNasAllocated = getAllocatedWorkloadsForNas().intValue();
        return vmAllocated + ec2InstancesAllocated +
            physicalServerAllocated + oracleDatabaseAllocated +
            workloadsForPhysicalWorkstationsAllocated + workloadsForNasAllocated;
    }

    /**
     * Only the shared RTR count is used, so null or negative gives 0.
     */
    public Integer getAllocatedWorkloadsForRtr() {
        return toNonNegative(getAllocatedForRtr());
    }

    /**
     * Dimensions are checked in enum order, so the list keeps that order, and a null count is
     * never reported. Example: allocated -2 and allocatedTotalNasSize -1 give [SHARED,
     * TOTAL_NAS_SIZE].
     */
    public List<ALLOCATION_DIMENSION> getNegativeDimensions() {
        List<ALLOCATION_DIMENSION> negativeDimensions = new ArrayList<>();
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.SHARED, allocated);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.SHARED_FOR_RTR, allocatedForRtr);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.PROTECTED_VMS, allocatedProtectedVms);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.PROTECTED_VMS_FOR_RTR, allocatedProtectedVmsForRtr);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.EC2_INSTANCES, allocatedEc2Instances);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.PHYSICAL_SERVERS, allocatedPhysicalServers);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.PHYSICAL_WORKSTATIONS, allocatedPhysicalWorkstations);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.OFFICE365_USERS, allocatedOffice365Users);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.ORACLE_DATABASES, allocatedOracleDatabases);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.TOTAL_NAS_SIZE, allocatedTotalNasSize);
        addIfNegative(negativeDimensions, ALLOCATION_DIMENSION.TOTAL_NAS_SIZE_SUBSCRIPTION, allocatedTotalNasSizeSubscription);
        return negativeDimensions;
    }

    /**
     * A negative dimension is kept only if no stored allocation holds the exact same value for it.
     * Example: if the current SHARED is -3, a stored allocation with SHARED -3 drops it, while one
     * with -2 keeps it. With no stored allocations, every negative dimension is returned.
     */
    public List<ALLOCATION_DIMENSION> getNegativeDimensionsNotIn(AllocationInfo... storedAllocations) {
        List<ALLOCATION_DIMENSION> newNegativeDimensions = new ArrayList<>();
        for (ALLOCATION_DIMENSION dimension : getNegativeDimensions()) {
            if (!isValueHeldByAny(dimension, storedAllocations)) {
                newNegativeDimensions.add(dimension);
            }
        }
        return newNegativeDimensions;
    }

    /**
     * Negative counts become 0 while null counts stay null, so the copy still tells absent values
     * apart from zero.
     */
    public AllocationInfo withoutNegativeValues() {
        return new AllocationInfo(
            zeroIfNegative(allocated),
            zeroIfNegative(allocatedProtectedVms),
            zeroIfNegative(allocatedEc2Instances),
            zeroIfNegative(allocatedPhysicalServers),
            zeroIfNegative(allocatedPhysicalWorkstations),
            zeroIfNegative(allocatedOffice365Users),
            zeroIfNegative(allocatedOracleDatabases),
            zeroIfNegative(allocatedTotalNasSize),
            zeroIfNegative(allocatedForRtr),
            zeroIfNegative(allocatedProtectedVmsForRtr),
            zeroIfNegative(allocatedTotalNasSizeSubscription));
    }

    /**
     * Returns a message key, not text. For SHARED and SHARED_FOR_RTR, workloadLicense is checked
     * first, so (SHARED, true, true) gives the workloads key; socketLicense chooses sockets over
     * VMs only when workloadLicense is false.
     */
    public static String getUnitNameKey(ALLOCATION_DIMENSION dimension, boolean workloadLicense, boolean socketLicense) {
        switch (dimension) {
            case SHARED:
                if (workloadLicense) {
                    return "services.licensing.allocation.unit.workloads";
                }
                return socketLicense ? "services.licensing.allocation.unit.sockets" : "services.licensing.allocation.unit.vms";
            case SHARED_FOR_RTR:
                if (workloadLicense) {
                    return "services.licensing.allocation.unit.workloads.rtr";
                }
                return socketLicense ? "services.licensing.allocation.unit.sockets.rtr" : "services.licensing.allocation.unit.vms.rtr";
            case PROTECTED_VMS:
                return "services.licensing.allocation.unit.protected.vms";
            case PROTECTED_VMS_FOR_RTR:
                return "services.licensing.allocation.unit.protected.vms.rtr";
            case EC2_INSTANCES:
                return "services.licensing.allocation.unit.ec2.instances";
            case PHYSICAL_SERVERS:
                return "services.licensing.allocation.unit.physical.servers";
            case PHYSICAL_WORKSTATIONS:
                return "services.licensing.allocation.unit.physical.workstations";
            case OFFICE365_USERS:
                return "services.licensing.allocation.unit.office365.users";
            case ORACLE_DATABASES:
                return "services.licensing.allocation.unit.oracle.databases";
            case TOTAL_NAS_SIZE:
                return "services.licensing.allocation.unit.file.shares";
            case TOTAL_NAS_SIZE_SUBSCRIPTION:
                return "services.licensing.allocation.unit.file.shares.subscription";
            default:
                throw new IllegalArgumentException("Unsupported allocation dimension: " + dimension);
        }
    }

    /**
     * The unit name is resolved first and passed as the single argument of the negative-value
     * message.
     */
    public static String getNegativeValueMessage(ALLOCATION_DIMENSION dimension, boolean workloadLicense, boolean socketLicense) {
        return Lang.get(
            "services.licensing.allocation.negative.value",
            new Object[]{Lang.get(getUnitNameKey(dimension, workloadLicense, socketLicense), new Object[0])});
    }

    /**
     * Null, zero and negative values all map to 0; positive values pass through.
     */
    public static int toNonNegative(Integer value) {
        return (value == null || value <= 0) ? 0 : value;
    }

    public static long toNonNegative(Long value) {
        return (value == null || value <= 0) ? 0 : value;
    }

    /**
     * With non-negative operands, a sum past Long.MAX_VALUE wraps to a negative number, which is
     * replaced by Long.MAX_VALUE.
     */
    public static long addSaturated(long left, long right) {
        long sum = left + right;
        return sum < 0 ? Long.MAX_VALUE : sum;
    }

    /**
     * Example: 3,000,000,000 gives 2,147,483,647, while 42 stays 42.
     */
    public static int toSaturatedInt(long value) {
        return (int) Math.min(value, Integer.MAX_VALUE);
    }

    /**
     * Called only for dimensions that getNegativeDimensions found non-null, so getValue does not
     * return null here. Comparing longValue lets Integer and Long counts match by value alone.
     */
    private boolean isValueHeldByAny(ALLOCATION_DIMENSION dimension, AllocationInfo... allocations) {
        long value = getValue(dimension).longValue();
        for (AllocationInfo allocation : allocations) {
            Number otherValue = allocation.getValue(dimension);
            if (otherValue != null && otherValue.longValue() == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the boxed field as is, possibly null.
     */
    private Number getValue(ALLOCATION_DIMENSION dimension) {
        switch (dimension) {
            case SHARED:
                return allocated;
            case SHARED_FOR_RTR:
                return allocatedForRtr;
            case PROTECTED_VMS:
                return allocatedProtectedVms;
            case PROTECTED_VMS_FOR_RTR:
                return allocatedProtectedVmsForRtr;
            case EC2_INSTANCES:
                return allocatedEc2Instances;
            case PHYSICAL_SERVERS:
                return allocatedPhysicalServers;
            case PHYSICAL_WORKSTATIONS:
                return allocatedPhysicalWorkstations;
            case OFFICE365_USERS:
                return allocatedOffice365Users;
            case ORACLE_DATABASES:
                return allocatedOracleDatabases;
            case TOTAL_NAS_SIZE:
                return allocatedTotalNasSize;
            case TOTAL_NAS_SIZE_SUBSCRIPTION:
                return allocatedTotalNasSizeSubscription;
            default:
                throw new IllegalArgumentException("Unsupported allocation dimension: " + dimension);
        }
    }

    /**
     * Taking a Number lets one method serve both Integer and Long fields; longValue keeps the sign
     * of either.
     */
    private static void addIfNegative(List<ALLOCATION_DIMENSION> negativeDimensions, ALLOCATION_DIMENSION dimension,
        Number value) {
        if (value != null && value.longValue() < 0) {
            negativeDimensions.add(dimension);
        }
    }

    /**
     * Unlike toNonNegative, keeps null and zero as given and returns a boxed value.
     */
    private static Integer zeroIfNegative(Integer value) {
        return (value == null || value >= 0) ? value : Integer.valueOf(0);
    }

    private static Long zeroIfNegative(Long value) {
        return (value == null || value >= 0) ? value : Long.valueOf(0L);
    }
}
