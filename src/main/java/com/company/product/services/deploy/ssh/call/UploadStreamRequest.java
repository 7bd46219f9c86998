package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.InputStream;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Uploads the content of a stream over SCP as fileName into the remote folder (the home folder
 * when none is given).
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadStreamRequest {
    private Connection connection;
    private InputStream stream;
    private String fileName;
    private String uploadPath;
    private String remotePath;
}
