package com.company.product.services.credential.core.model;

import com.company.product.services.core.dao.BasicFilter;

/**
 * Each constant names a Credential field that a list request may filter or sort by.
 */
public enum CredentialFilter implements BasicFilter
{
    ID("id"),
    NAME("name"),
    TYPE("type"),
    USERNAME("username"),
    DESCRIPTION("description"),
    TENANT_UUID("tenantUuid");

    private final String field;

    CredentialFilter(String field)
    {
        this.field = field;
    }

    @Override
    public String getField()
    {
        return field;
    }

    @Override
    public String getSubField()
    {
        return null;
    }

    /**
     * Parses a filter value to the Java type of the field: an enum constant, a Long, or the text itself.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object castValue(String o) throws NoSuchFieldException
    {
        Class c = Credential.class.getDeclaredField(field).getType();
        if (Enum.class.isAssignableFrom(c))
        {
            return Enum.valueOf(c, o);
        }
        else if (c.equals(Long.class))
        {
            return Long.valueOf(o);
        }
        return o;
    }
}
