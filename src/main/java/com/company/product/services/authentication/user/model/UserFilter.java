package com.company.product.services.authentication.user.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Filter and sort keys of the user listings. Each constant maps a request name to a User
 * property; filter values are converted to the property's type.
 */
public enum UserFilter implements BasicFilter {
    USERNAME("login", null),
    NAME("fullName", null),
    EMAIL("email", null),
    STATUS("state", null),
    GROUP("type", null),
    TENANT("tenant", "uuid");

    private final String field;
    private final String subField;

    /**
     * Sortable request names and the listing columns they sort by.
     */
    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("username", "login");
        map.put("name", "fullName");
        map.put("email", "email");
        map.put("userType", "type");
        map.put("state", "state");
        map.put("roleName", "role.name");
        map.put("tenantName", "tenant.name");
        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    UserFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return subField;
    }

    @Override
    public Object castValue(String value) throws NoSuchFieldException {
        switch (this) {
            case STATUS:
                return User.STATE.valueOf(value);
            case GROUP:
                return User.TYPE.valueOf(value);
            default:
                return value;
        }
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
