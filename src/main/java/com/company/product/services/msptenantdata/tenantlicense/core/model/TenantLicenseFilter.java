/*
 * Lists the filter fields for tenant license queries, each with a field name and a subfield that
 * is null for every constant. Static blocks build a lookup from field name to constant, a map from
 * sortable field names to query column expressions, a set of fields flagged for custom-case
 * sorting, and the set of valid sort fields taken from the column map's keys.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public enum TenantLicenseFilter implements BasicFilter {
    TENANTNAME("tenantName", null),
    TYPE("type", null),
    TENANT("tenant", null),
    LICENSEMODE("licenseMode", null),
    USEDWORKLOADS("usedWorkloads", null),
    ALLOCATEDWORKLOADS("allocatedWorkloads", null),
    USEDM365USERS("usedM365Users", null),
    ALLOCATEDM365USERS("allocatedM365Users", null),
    USEDSOCKETS("usedSockets", null),
    LIMITNUMBERPROTECTEDVMS("limitNumberProtectedVms", null),
    USEDVMS("usedVms", null),
    USEDEC2INSTANCES("usedEc2Instances", null),
    USEDPHYSICALSERVERS("usedPhysicalServers", null),
    USEDPHYSICALWORKSTATIONS("usedPhysicalWorkstations", null),
    USEDORACLEDATABASES("usedOracleDatabases", null),
    FILESHAREBACKUPSIZE("usedTotalNasSize", null),
    USEDTOTALNASSIZE("usedTotalNasSize", null),
    ALLOCATEDTOTALNASSIZE("allocatedTotalNasSize", null);

    private String field;
    private String subField;


    /**
     * Filled from values() in declaration order, so when two constants share a field name the
     * later one wins: getByValue("usedTotalNasSize") returns USEDTOTALNASSIZE, not
     * FILESHAREBACKUPSIZE.
     */
    private static Map<String, TenantLicenseFilter> LOOKUP_MAP = new HashMap<>();

    TenantLicenseFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public static TenantLicenseFilter getByValue(String field){
        // Returns null for any name that no constant uses.
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        // The raw string is returned with no conversion, and NoSuchFieldException is never thrown
        // here.
        return o;
    }

    @Override
    public String getField() {
        return field;
    }

    static {
        for (TenantLicenseFilter s : values()) {
            LOOKUP_MAP.put(s.getField(), s);
        }
        // Swapped for a read-only view once filled, so any later put fails with
        // UnsupportedOperationException.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }


    /**
     * Valid sort fields
     */
    private static final Map<String, String> COLUMN_MAP;
    private static final Set<String> CUSTOM_CASE_SORT_FIELDS;
    private static final Set<String> VALID_SORT_FIELDS;

    static{
        {
            Map<String, String> columnMap = new HashMap<>();
            // Lowercasing the name makes tenant-name ordering case-insensitive.
            columnMap.put(TENANTNAME.field, "LOWER(tenant.name)");
            columnMap.put(TYPE.field, "tenant.type");
            columnMap.put(USEDWORKLOADS.field, "tl.usedWorkloads");
            columnMap.put(ALLOCATEDWORKLOADS.field, "tl.allocatedWorkloads");
            columnMap.put(USEDM365USERS.field, "tl.usedM365Users");
            columnMap.put(ALLOCATEDM365USERS.field, "tl.allocatedM365Users");
            columnMap.put(USEDTOTALNASSIZE.field, "tl.usedTotalNasSize");
            columnMap.put(ALLOCATEDTOTALNASSIZE.field, "tl.allocatedTotalNasSize");
            COLUMN_MAP = Collections.unmodifiableMap(columnMap);
        }

        {
            // A subset of the sortable fields; usedM365Users is sortable but not in this set.
            Set<String> customCaseSortFields = new HashSet<>(Arrays.asList(
                    USEDWORKLOADS.field,
                    ALLOCATEDWORKLOADS.field,
                    ALLOCATEDM365USERS.field,
                    USEDTOTALNASSIZE.field,
                    ALLOCATEDTOTALNASSIZE.field
            ));
            CUSTOM_CASE_SORT_FIELDS = Collections.unmodifiableSet(customCaseSortFields);
        }

        {
            // Sortable fields are exactly the column map keys, so filters such as tenant,
            // licenseMode, usedSockets or usedVms cannot be sorted on.
            Set<String> sortFields = new HashSet<>(COLUMN_MAP.keySet());
            VALID_SORT_FIELDS = Collections.unmodifiableSet(sortFields);
        }
    }

    public static boolean isValidSortField(String sort)
    {
        // Gives the same answer as checking that validateAndResolveSortColumn returns a non-empty
        // Optional.
        return sort != null && VALID_SORT_FIELDS.contains(sort);
    }

    public static boolean isCustomCaseSortField(String sort)
    {
        return sort != null && CUSTOM_CASE_SORT_FIELDS.contains(sort);
    }

    /**
     * @return Optional SQL column if valid sort field. Empty {@link Optional} otherwise.
     */
    public static Optional<String> validateAndResolveSortColumn(String sort)
    {
        // A null or unknown sort name yields an empty Optional, since the backing HashMap returns
        // null for such keys.
        return Optional.ofNullable(COLUMN_MAP.get(sort));
    }
}
