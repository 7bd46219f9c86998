package com.company.product.services.core.initializer;

import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Runs the {@link PostInitialize} methods of the beans of a context once it has been refreshed.
 */
@Component
public class PostInitializeProcessor implements ApplicationListener<ContextRefreshedEvent> {

	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		ApplicationContext context = event.getApplicationContext();
		for (String name : context.getBeanDefinitionNames()) {
			Class<?> type = context.getType(name);
			if (type == null) {
				continue;
			}
			// A CGLIB proxy class redeclares the methods without their annotations: look at the user class.
			Class<?> targetType = ClassUtils.getUserClass(type);
			for (Method method : ReflectionUtils.getUniqueDeclaredMethods(targetType)) {
				if (method.isAnnotationPresent(PostInitialize.class) && method.getParameterCount() == 0) {
					Object bean = context.getBean(name);
					Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
					ReflectionUtils.makeAccessible(invocable);
					ReflectionUtils.invokeMethod(invocable, bean);
				}
			}
		}
	}
}
