package com.company.product.services.deploy.ssh.util;

public class SshUtils {
}
