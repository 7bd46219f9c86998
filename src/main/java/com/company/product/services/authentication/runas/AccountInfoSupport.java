package com.company.product.services.authentication.runas;

import com.company.product.services.authentication.model.AccountInfo;

/**
 * An authentication that carries the account info of the caller.
 */
public interface AccountInfoSupport {

	AccountInfo getAccountInfo();

	void setAccountInfo(AccountInfo accountInfo);
}
