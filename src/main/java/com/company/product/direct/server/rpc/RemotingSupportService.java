package com.company.product.direct.server.rpc;

import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

/**
 * Knows the actions callable through the router: the Spring beans marked with
 * {@link RemotingApiAction}, by the simple name of the API interface they implement, and their
 * methods marked with {@link RemotingApiMethod}. It calls such a method on its bean, through the
 * bean's proxies so that security and transactions apply.
 */
@Service
public class RemotingSupportService implements ApplicationContextAware {

    static final String ADAPTOR_PACKAGE = "com.company.product";

    private ApplicationContext applicationContext;
    private volatile Map<String, Object> actionBeans;
    private volatile Map<String, Map<String, RemotingMethod>> actionMethods;
    private volatile List<RuntimeTypeAdaptor> typeAdaptors;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    private synchronized void loadActions() {
        if (actionMethods != null) {
            return;
        }
        Map<String, Object> beans = new HashMap<>();
        Map<String, Map<String, RemotingMethod>> methods = new HashMap<>();
        for (Object bean : applicationContext.getBeansWithAnnotation(RemotingApiAction.class).values()) {
            Class<?> targetClass = AopUtils.getTargetClass(bean);
            RemotingApiAction action = targetClass.getAnnotation(RemotingApiAction.class);
            if (action == null) {
                continue;
            }
            String actionName = action.value().getSimpleName();
            beans.put(actionName, bean);
            Map<String, RemotingMethod> byName = new HashMap<>();
            for (Method method : targetClass.getMethods()) {
                RemotingApiMethod rules = method.getAnnotation(RemotingApiMethod.class);
                if (rules != null) {
                    byName.putIfAbsent(method.getName(), new RemotingMethod(actionName, method, rules));
                }
            }
            methods.put(actionName, byName);
        }
        actionBeans = beans;
        actionMethods = methods;
    }

    private RemotingMethod find(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        loadActions();
        Map<String, RemotingMethod> byName = actionMethods.get(action);
        RemotingMethod remotingMethod = byName == null ? null : byName.get(method);
        if (remotingMethod == null) {
            throw new ExtDirectSupportNoSuchSignatureException("No remoting method " + action + "." + method);
        }
        return remotingMethod;
    }

    /**
     * The implementing method, which carries the {@link RemotingApiMethod} rules.
     */
    public Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        return find(action, method).getMethod();
    }

    public RemotingMethod getMetadata(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        return find(action, method);
    }

    /**
     * Calls the method on the action's bean; the method's own failure is thrown as it is.
     */
    public Object dispatch(String action, Method method, Object[] parameters) throws Exception {
        loadActions();
        Object bean = actionBeans.get(action);
        if (bean == null) {
            throw new ExtDirectSupportNoSuchSignatureException("No remoting action " + action);
        }
        Method callable = bean.getClass().getMethod(method.getName(), method.getParameterTypes());
        try {
            return callable.invoke(bean, parameters);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /**
     * The type adaptors found on the class path: each concrete class implementing
     * {@link RuntimeTypeAdaptor} under com.company.product, made with its no-argument constructor.
     */
    public List<RuntimeTypeAdaptor> getTypeAdaptors() {
        if (typeAdaptors == null) {
            synchronized (this) {
                if (typeAdaptors == null) {
                    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
                    scanner.addIncludeFilter(new AssignableTypeFilter(RuntimeTypeAdaptor.class));
                    List<RuntimeTypeAdaptor> adaptors = new ArrayList<>();
                    for (BeanDefinition definition : scanner.findCandidateComponents(ADAPTOR_PACKAGE)) {
                        try {
                            Class<?> type = ClassUtils.forName(definition.getBeanClassName(), getClass().getClassLoader());
                            if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())) {
                                adaptors.add((RuntimeTypeAdaptor) type.getDeclaredConstructor().newInstance());
                            }
                        } catch (ReflectiveOperationException | LinkageError e) {
                            throw new IllegalStateException("Cannot create type adaptor " + definition.getBeanClassName(), e);
                        }
                    }
                    typeAdaptors = Collections.unmodifiableList(adaptors);
                }
            }
        }
        return typeAdaptors;
    }
}
