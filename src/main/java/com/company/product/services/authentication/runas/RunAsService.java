package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.closures.ClosureRunner;
import com.company.product.services.core.closure.ExecuteClosure;

import org.springframework.stereotype.Service;

/**
 * Runs work under the identity (user and tenant) of a given account info.
 */
@Service
public class RunAsService {

	public void runAs(ExecuteClosure closure, AccountInfo accountInfo) throws Exception {
		ClosureRunner.runAs(closure, accountInfo);
	}

	/**
	 * Failures are logged, not thrown.
	 */
	public void runAsNoException(ExecuteClosure closure, AccountInfo accountInfo) {
		ClosureRunner.runAsNoException(closure, accountInfo);
	}
}
