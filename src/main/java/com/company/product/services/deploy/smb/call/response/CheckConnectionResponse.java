package com.company.product.services.deploy.smb.call.response;

public class CheckConnectionResponse {
}
