package com.company.product.services.deploy.smb.session;

public class SmbUtils {
}
