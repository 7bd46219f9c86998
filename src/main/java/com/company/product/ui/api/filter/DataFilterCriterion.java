package com.company.product.ui.api.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * One condition of a list filter: a field name, a comparison and its value or values. AND and OR
 * criteria join their child criteria instead.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DataFilterCriterion {

    public enum TYPE {
        EQ,
        NEQ,
        GT,
        GTE,
        LT,
        LTE,
        LIKE,
        IN,
        NOT_IN,
        NULL,
        NOT_NULL,
        AND,
        OR
    }

    private String name;
    private TYPE type;
    private String value;
    private List<String> values;
    private List<DataFilterCriterion> criteria;

    public static DataFilterCriterion create(String name, TYPE type) {
        return new DataFilterCriterion().setName(name).setType(type);
    }

    public static DataFilterCriterion create(String name, TYPE type, String value) {
        return create(name, type).setValue(value);
    }

    /**
     * A criterion on the field of a filter enum.
     */
    public static DataFilterCriterion create(BasicFilter field, TYPE type) {
        return create(field.getField(), type);
    }

    public static DataFilterCriterion create(BasicFilter field, TYPE type, String value) {
        return create(field.getField(), type).setValue(value);
    }

    @Override
    public String toString() {
        return name + " " + type + " " + (values != null ? values : value) + (criteria != null ? " " + criteria : "");
    }
}
