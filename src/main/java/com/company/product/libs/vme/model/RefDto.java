package com.company.product.libs.vme.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Getter;
import lombok.Setter;

/**
 * A reference to another VME object, as the API nests it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class RefDto {

    private Long id;
    private String name;
    private String code;
}
