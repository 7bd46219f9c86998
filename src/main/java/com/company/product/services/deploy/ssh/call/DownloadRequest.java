package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Downloads a remote file over SCP, into targetFile when one is given.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DownloadRequest {
    private Connection connection;
    private String remotePath;
    private File targetFile;
}
