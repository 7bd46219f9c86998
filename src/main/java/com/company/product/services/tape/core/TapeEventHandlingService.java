package com.company.product.services.tape.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Service that the tape operations hold for handling the events of tape devices and cartridges.
 * In the tenant lifecycle it sets up the tenant's plugin tape service at enable, settles the
 * drives, slots and cartridges a previous run left unresolved after enable, and releases the
 * tenant's devices at disable.
 */
@Service
public class TapeEventHandlingService implements TenantLifecycleAware {

	@Autowired
	@Lazy
	private TapeService tapeService;

	@Override
	public void tenantEnable(TenantLifecycleRequest request) throws Exception {
		new RunAsClosureNoReturn() {
			@Override
			public void execute() throws Exception {
				tapeService.processOnTenantEnable(request);
			}
		}.runAsSystem(request.getTid());
	}

	@Override
	public void tenantAfterEnable(TenantLifecycleRequest request) {
		new RunAsClosureNoReturn() {
			@Override
			public void execute() throws Exception {
				tapeService.processOnTenantAfterEnable(request);
			}
		}.runAsSystemNoException(request.getTid());
	}

	@Override
	public void tenantDisable(TenantLifecycleRequest request) throws Exception {
		new RunAsClosureNoReturn() {
			@Override
			public void execute() throws Exception {
				tapeService.processOnTenantDisable(request);
			}
		}.runAsSystem(request.getTid());
	}
}
