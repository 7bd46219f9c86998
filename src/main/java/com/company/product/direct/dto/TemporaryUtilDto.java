package com.company.product.direct.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The shape of a call's arguments as read from its JSON: an array, an object of named arguments,
 * or a plain list of texts (arrayStr), and how many arguments there are.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TemporaryUtilDto {

    private int parameterCount;
    private boolean jsonArrayInput;
    private boolean jsonObjectInput;
    private String[] arrayStr;
}
