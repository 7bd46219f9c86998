package com.company.product.api.plugin.features.olr.office365.call;

public class Office365TeamsRecoveryParameters {
}
