package com.company.product.utils.hibernate.date;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;

/**
 * A session factory that hands its work to another one, which can be swapped while the product runs, as when it moves to another database.
 */
public interface DynamicSessionFactory extends SessionFactory {

	/**
	 * Makes the factory work through the target from now on.
	 */
	void setTargetSessionFactory(SessionFactory target);

	/**
	 * A dynamic session factory that works through the initial target until another is set.
	 */
	static DynamicSessionFactory create(SessionFactory initialTarget) {
		AtomicReference<SessionFactory> target = new AtomicReference<>(initialTarget);
		return (DynamicSessionFactory) Proxy.newProxyInstance(DynamicSessionFactory.class.getClassLoader(),
				new Class<?>[] { DynamicSessionFactory.class, SessionFactoryImplementor.class }, (proxy, method, args) -> {
					if (method.getName().equals("setTargetSessionFactory") && args != null && args.length == 1) {
						target.set((SessionFactory) args[0]);
						return null;
					}
					try {
						return method.invoke(target.get(), args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}
}
