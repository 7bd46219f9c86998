package com.company.product.ui.api.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A request for a page of a list, with its filter. The value helpers read the value of the
 * filter's top-level criterion on a field.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ListRequest {

    private DataFilter filter;

    public boolean containsCriterion(String name) {
        return filter != null && filter.getCriterion(name) != null;
    }

    public String getStringValue(String name) {
        Object value = getValue(name);
        return value == null ? null : String.valueOf(value);
    }

    public Integer getIntValue(String name) {
        Object value = getValue(name);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
    }

    public List<String> getListStringValue(String name) {
        List<String> result = new ArrayList<>();
        for (Object value : getValues(name)) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    public List<Integer> getListIntegerValue(String name) {
        List<Integer> result = new ArrayList<>();
        for (Object value : getValues(name)) {
            result.add(value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim()));
        }
        return result;
    }

    public List<Long> getListLongValue(String name) {
        List<Long> result = new ArrayList<>();
        for (Object value : getValues(name)) {
            result.add(value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim()));
        }
        return result;
    }

    private Object getValue(String name) {
        DataFilterCriterion criterion = filter == null ? null : filter.getCriterion(name);
        return criterion == null ? null : criterion.getValue();
    }

    /**
     * The criterion's values; a single value counts as well.
     */
    private List<Object> getValues(String name) {
        DataFilterCriterion criterion = filter == null ? null : filter.getCriterion(name);
        List<Object> values = new ArrayList<>();
        if (criterion == null) {
            return values;
        }
        if (criterion.getValues() != null) {
            values.addAll(criterion.getValues());
        } else if (criterion.getValue() != null) {
            values.add(criterion.getValue());
        }
        return values;
    }
}
