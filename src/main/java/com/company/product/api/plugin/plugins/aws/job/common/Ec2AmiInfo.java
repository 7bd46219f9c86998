package com.company.product.api.plugin.plugins.aws.job.common;

public class Ec2AmiInfo {
}
