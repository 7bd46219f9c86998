package com.company.product.ui.api.filter;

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
    private Object value;
    private List<Object> values;
    private List<DataFilterCriterion> criteria;

    public static DataFilterCriterion create(String name, TYPE type) {
        return new DataFilterCriterion().setName(name).setType(type);
    }

    @Override
    public String toString() {
        return name + " " + type + " " + (values != null ? values : value) + (criteria != null ? " " + criteria : "");
    }
}
