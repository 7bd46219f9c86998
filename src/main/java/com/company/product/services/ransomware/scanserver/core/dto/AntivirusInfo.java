/*
 * Groups an antivirus program's name, executable path, parameters and service names with its
 * exit-code entries and a message string; Lombok adds getters, toString and chaining setters.
 */
package com.company.product.services.ransomware.scanserver.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The Class AntivirusInfo.
 */

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AntivirusInfo {
    private String name;
    private String commandLineParameters;
    private String executableFilePath;
    private String serviceName;
    private String serviceOtherName;
    
    private List<AntivirusExitCodeInfo> exitCodes;
    private String unrecognizedExitCodeMessage;
}
