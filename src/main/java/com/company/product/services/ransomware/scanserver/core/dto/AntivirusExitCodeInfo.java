/*
 * Holds one exit code with its description and type; Lombok generates getters, toString and
 * chaining setters returning this.
 */
package com.company.product.services.ransomware.scanserver.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The Class AntivirusExitCodeInfo.
 */

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AntivirusExitCodeInfo {
    private Integer value;
    private String description;
    private String type;
}
