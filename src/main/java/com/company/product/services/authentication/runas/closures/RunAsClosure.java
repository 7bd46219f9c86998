package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

/**
 * A block of work with a result that runs under a chosen identity. Subclasses implement execute;
 * the runAs methods run it and return its result. The NoException variants log a failure and
 * return null.
 */
public abstract class RunAsClosure {

	public abstract <T> T execute() throws Exception;

	public <T> T runAs(AccountInfo accountInfo) throws Exception {
		Object[] result = new Object[1];
		ClosureRunner.runAs(() -> result[0] = execute(), accountInfo);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public <T> T runAs(String tid) throws Exception {
		return runAs(BasicAccountInfo.create(BasicAccountInfo.createEvenIfEmpty().getUserId(), tid));
	}

	public <T> T runAsSystem(String tid) throws Exception {
		return runAs(BasicAccountInfo.createSystem(tid));
	}

	public <T> T runAsSystem() throws Exception {
		return runAs(BasicAccountInfo.createSystem());
	}

	public <T> T runAsMaster() throws Exception {
		return runAs("0");
	}

	public <T> T runAsMasterSystem() throws Exception {
		return runAs(BasicAccountInfo.createMasterSystem());
	}

	public <T> T runAsNoException(AccountInfo accountInfo) {
		Object[] result = new Object[1];
		ClosureRunner.runAsNoException(() -> result[0] = execute(), accountInfo);
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public <T> T runAsNoException(String tid) {
		return runAsNoException(BasicAccountInfo.create(BasicAccountInfo.createEvenIfEmpty().getUserId(), tid));
	}

	public <T> T runAsSystemNoException(String tid) {
		return runAsNoException(BasicAccountInfo.createSystem(tid));
	}

	public <T> T runAsSystemNoException() {
		return runAsNoException(BasicAccountInfo.createSystem(MultitenancyInfoService.getTenantIdentifier()));
	}

	public <T> T runAsMasterNoException() {
		return runAsNoException("0");
	}

	public <T> T runAsMasterSystemNoException() {
		return runAsNoException(BasicAccountInfo.createMasterSystem());
	}
}
