package com.company.product.services.authentication.runas.closures;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs a closure under another identity: the thread's authentication and tenant identifier are
 * replaced for the duration of the call and restored afterwards, whatever the outcome.
 */
public final class ClosureRunner {

	private static final Logger log = LogManager.getLogger(ClosureRunner.class);

	private ClosureRunner() {
	}

	public static void runAs(ExecuteClosure closure, AccountInfo accountInfo) throws Exception {
		// The same identity keeps the current authentication, with its permissions.
		if (BasicAccountInfo.createEvenIfEmpty().equals(new BasicAccountInfo(accountInfo.getUserId(), accountInfo.getTenantIdentifier()))
				&& SecurityContextHolder.getContext().getAuthentication() != null) {
			closure.execute();
			return;
		}

		SecurityContext previousContext = SecurityContextHolder.getContext();
		String previousTid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();

		SecurityContext context = SecurityContextHolder.createEmptyContext();
		context.setAuthentication(createToken(accountInfo));
		SecurityContextHolder.setContext(context);
		MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(accountInfo.getTenantIdentifier());
		try {
			closure.execute();
		} finally {
			SecurityContextHolder.setContext(previousContext);
			MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(previousTid);
		}
	}

	public static void runAs(ExecuteClosure closure, String tid) throws Exception {
		runAs(closure, BasicAccountInfo.create(BasicAccountInfo.createEvenIfEmpty().getUserId(), tid));
	}

	public static void runAsSystem(ExecuteClosure closure, String tid) throws Exception {
		runAs(closure, BasicAccountInfo.createSystem(tid));
	}

	public static void runAsMasterSystem(ExecuteClosure closure) throws Exception {
		runAs(closure, BasicAccountInfo.createMasterSystem());
	}

	/**
	 * Failures are logged, not thrown.
	 */
	public static void runAsNoException(ExecuteClosure closure, AccountInfo accountInfo) {
		try {
			runAs(closure, accountInfo);
		} catch (Throwable t) {
			log.error("Closure running as " + accountInfo.getUserId() + " in tenant " + accountInfo.getTenantIdentifier() + " failed", t);
		}
	}

	public static void runAsNoException(ExecuteClosure closure, String tid) {
		runAsNoException(closure, BasicAccountInfo.create(BasicAccountInfo.createEvenIfEmpty().getUserId(), tid));
	}

	public static void runAsSystemNoException(ExecuteClosure closure, String tid) {
		runAsNoException(closure, BasicAccountInfo.createSystem(tid));
	}

	public static void runAsMasterSystemNoException(ExecuteClosure closure) {
		runAsNoException(closure, BasicAccountInfo.createMasterSystem());
	}

	private static UserAuthenticationToken createToken(AccountInfo accountInfo) {
		Object principal = accountInfo.isSystemUser() ? "SYSTEM" : String.valueOf(accountInfo.getUserId());
		return new UserAuthenticationToken(principal, new BasicAccountInfo(accountInfo.getUserId(),
				accountInfo.getTenantIdentifier()), null, null, Collections.emptyList(), UserAuthenticationToken.TWO_FA_LOGIN_STATUS.NOT_REQUIRED);
	}
}
