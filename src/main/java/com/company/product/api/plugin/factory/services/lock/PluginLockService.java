package com.company.product.api.plugin.factory.services.lock;

public interface PluginLockService {
	void unlock(UnlockRequest unlockRequest);

}
