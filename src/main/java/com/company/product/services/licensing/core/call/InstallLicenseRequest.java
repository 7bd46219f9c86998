package com.company.product.services.licensing.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class InstallLicenseRequest extends AsyncSupportedRequest {
    private File licenseFile;
    private boolean removeFileWhenDone;
}
