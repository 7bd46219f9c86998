package com.company.product.services.deploy.ssh.dto;

public class SshConnectionInfo {
}
