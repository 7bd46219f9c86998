package com.company.product.services.deploy.smb.call.request;

public class CheckFolderRequest {
}
