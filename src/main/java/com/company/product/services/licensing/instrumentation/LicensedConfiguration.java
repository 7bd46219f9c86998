package com.company.product.services.licensing.instrumentation;

import com.company.product.services.licensing.core.LicensingService;

import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * Applies {@link Licensed} to the beans whose methods carry it. The advisor is an infrastructure
 * bean, so the auto-proxying that serves transactions and method security applies it as well.
 */
@Configuration
public class LicensedConfiguration {

    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public static Advisor licensedAdvisor(ObjectProvider<LicensingService> licensingService) {
        return new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(Licensed.class),
            new LicensedInterceptor(licensingService));
    }
}
