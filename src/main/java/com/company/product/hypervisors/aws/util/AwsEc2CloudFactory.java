/*
 * Builds AwsEc2Cloud clients. It returns the real class in production mode and the emulated
 * subclass otherwise. The second overload first resolves the account and region from an EC2
 * instance inside a resolver read, then delegates to the first.
 */
package com.company.product.hypervisors.aws.util;

import com.company.product.emulation.plugin.aws.util.EmulatedAwsEc2Cloud;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;

public final class AwsEc2CloudFactory {

	private AwsEc2CloudFactory() {
	}
	
	/**
	 * The mode is checked on every call, so the same arguments can yield a real or an emulated
	 * client depending on VersionService at that moment.
	 */
	public static AwsEc2Cloud create(
			AwsDiscoveryItem di,
			String regionId,
			Alerter alerter,
			BrandingResolver brandingResolver, 
			VolatileObjectService volatileObjectService) {
		
		if(VersionService.isProductionMode()) {
			return new AwsEc2Cloud(
					di,
					regionId,
					alerter,
					brandingResolver, 
					volatileObjectService);
		} else {
			return new EmulatedAwsEc2Cloud(
					di,
					regionId,
					alerter,
					brandingResolver, 
					volatileObjectService);
		}
		
	}

	public static AwsEc2Cloud create(
			final Ec2Instance ec2Instance,
			final GenericResolver gr, 
			final Alerter alerter,
			final BrandingResolver brandingResolver, 
			final VolatileObjectService volatileObjectService
			) throws Exception {
		// The instance, its account and its region are reattached through the resolver inside its
		// read closure before their fields are used. The region's UUID, not its id, is passed on
		// as regionId.
		return (AwsEc2Cloud)gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() throws Exception {
				Ec2Instance localEc2Instance = gr.reattach(ec2Instance);
				AwsDiscoveryItem di = gr.reattach(localEc2Instance.getDiscoveryItem());
				Region region = gr.reattach(localEc2Instance.getRegion());
				return (T)AwsEc2CloudFactory.create(
						di, 
						region.getUuid(), 
						alerter, 
						brandingResolver, 
						volatileObjectService);
			}
		});
	}
}
