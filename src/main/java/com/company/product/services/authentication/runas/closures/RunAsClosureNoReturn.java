package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;

/**
 * A block of work without a result that runs under a chosen identity. The NoException variants
 * log a failure instead of throwing it.
 */
public abstract class RunAsClosureNoReturn {

	public abstract void execute() throws Exception;

	public void runAs(AccountInfo accountInfo) throws Exception {
		ClosureRunner.runAs(this::execute, accountInfo);
	}

	public void runAs(String tid) throws Exception {
		runAs(BasicAccountInfo.create(BasicAccountInfo.createEvenIfEmpty().getUserId(), tid));
	}

	public void runAsSystem(String tid) throws Exception {
		runAs(BasicAccountInfo.createSystem(tid));
	}

	public void runAsSystem() throws Exception {
		runAs(BasicAccountInfo.createSystem());
	}

	public void runAsMaster() throws Exception {
		runAs("0");
	}

	public void runAsMasterSystem() throws Exception {
		runAs(BasicAccountInfo.createMasterSystem());
	}

	public void runAsNoException(AccountInfo accountInfo) {
		ClosureRunner.runAsNoException(this::execute, accountInfo);
	}

	public void runAsNoException(String tid) {
		runAsNoException(BasicAccountInfo.create(BasicAccountInfo.createEvenIfEmpty().getUserId(), tid));
	}

	public void runAsSystemNoException(String tid) {
		runAsNoException(BasicAccountInfo.createSystem(tid));
	}

	public void runAsSystemNoException() {
		runAsNoException(BasicAccountInfo.createSystem());
	}

	public void runAsMasterNoException() {
		runAsNoException("0");
	}

	public void runAsMasterSystemNoException() {
		runAsNoException(BasicAccountInfo.createMasterSystem());
	}
}
