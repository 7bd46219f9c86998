package com.company.product.services.util.lock.instrumentation;

import com.company.product.services.util.lock.LockService;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * Applies {@link RunOneAtATime} to the beans whose methods carry it. The advisor is an
 * infrastructure bean, so the auto-proxying that serves transactions and method security applies
 * it as well.
 */
@Configuration
public class RunOneAtATimeConfiguration {

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static Advisor runOneAtATimeAdvisor(ObjectProvider<LockService> lockService) {
        return new DefaultPointcutAdvisor(
            AnnotationMatchingPointcut.forMethodAnnotation(RunOneAtATime.class),
            new RunOneAtATimeInterceptor(lockService));
    }
}
