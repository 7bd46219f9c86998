package com.company.product.services.deploy.smb.model;

public class HostInfo {
}
