package com.company.product.services.deploy.ssh.call;

public class DownloadRequest {
}
