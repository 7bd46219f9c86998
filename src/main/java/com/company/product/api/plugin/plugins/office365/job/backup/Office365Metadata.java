package com.company.product.api.plugin.plugins.office365.job.backup;

public class Office365Metadata {
}
