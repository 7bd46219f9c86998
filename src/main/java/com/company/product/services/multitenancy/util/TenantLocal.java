package com.company.product.services.multitenancy.util;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.HashMap;
import java.util.Map;

/**
 * Like a ThreadLocal, but keyed by the current tenant identifier: each tenant sees its own value.
 * A tenant without a value gets the one from initialValue, which is then kept.
 */
public class TenantLocal<T> {

	private final Map<String, T> values = new HashMap<String, T>();

	protected T initialValue() {
		return null;
	}

	public T get() {
		return get(MultitenancyInfoService.getTenantIdentifier());
	}

	/**
	 * The value of the given tenant.
	 */
	public T get(String tid) {
		synchronized (values) {
			if (values.containsKey(tid)) {
				return values.get(tid);
			}
			T value = initialValue();
			values.put(tid, value);
			return value;
		}
	}

	public T getMaster() {
		return get("0");
	}

	public void set(T value) {
		set(MultitenancyInfoService.getTenantIdentifier(), value);
	}

	/**
	 * Sets the value of the given tenant.
	 */
	public void set(String tid, T value) {
		synchronized (values) {
			values.put(tid, value);
		}
	}

	public void remove() {
		remove(MultitenancyInfoService.getTenantIdentifier());
	}

	public void remove(String tid) {
		synchronized (values) {
			values.remove(tid);
		}
	}

	/**
	 * A snapshot of the values by tenant identifier.
	 */
	public Map<String, T> getCopy() {
		synchronized (values) {
			return new HashMap<String, T>(values);
		}
	}

	/**
	 * Runs the closure as the system user of each tenant that holds a value. A failure in one tenant
	 * is logged and the others still run.
	 */
	public void eachTenantNoException(RunAsClosure closure) {
		for (String tid : getCopy().keySet()) {
			closure.runAsSystemNoException(tid);
		}
	}
}
