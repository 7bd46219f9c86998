/*
 * Carries the UUIDs of hosts whose sockets were already counted between successive product-usage
 * job updates.
 */
package com.company.product.hypervisors.vme.productusage;

import com.company.product.services.productusage.core.integration.ProductUsageContext;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class JobInfoContext implements ProductUsageContext {

    Set<String> countedVmeBackup = new HashSet<>();

}
