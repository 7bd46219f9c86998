package com.company.product.services.deploy.ssh.call;

import ch.ethz.ssh2.Connection;

import java.io.File;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Uploads a local file over SCP into the remote folder, in blocks of bufferSize bytes.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UploadRequest {
    private Connection connection;
    private File sourceFile;
    private String uploadPath;
    private int bufferSize = 64 * 1024;
}
