package com.company.product.services.deploy.core.model;

import java.io.File;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a transporter installation needs: the package, its dependencies, the port, the product
 * and company names, and whether a new pre-shared key is written.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TransporterPackageOptions {
    private File packageFile;
    private List<Dependency> dependencies;
    private Integer port;
    private String productName;
    private String companyFull;
    private boolean injectKey;
}
