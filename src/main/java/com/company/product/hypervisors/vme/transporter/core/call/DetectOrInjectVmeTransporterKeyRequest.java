/*
 * Chainable parameter object for detecting or injecting a transporter key on a host; both mode
 * flags default to false, and serverId is zero when it is not set.
 */
package com.company.product.hypervisors.vme.transporter.core.call;

import com.company.product.libs.vme.service.VmeService;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@NoArgsConstructor
public class DetectOrInjectVmeTransporterKeyRequest {
    private String host;
    private boolean detectOnly = false;
    private boolean injectAlways = false;
    private VmeService vmeService;
    private long serverId;
    private ProgressListener progressListener;
}
