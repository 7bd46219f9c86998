package com.company.product.services.job.run.jobRunner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.bootstrap.RunningProduct;
import com.company.product.constants.CommonConstants;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import jakarta.servlet.ServletContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Behind the licence check: every action that the strategies of AWS, Hyper-V, Nutanix and physical
 * machine jobs, and of recovery and repository jobs, put in their run lists is a bean of the running
 * product that implements the phase it is listed in.
 */
class JobRunStrategyActionsJobTest {

    private static final Set<CommonConstants.HvType> HV_TYPES = Set.of(CommonConstants.HvType.AWS, CommonConstants.HvType.HYPERV,
            CommonConstants.HvType.NUTANIX, CommonConstants.HvType.PHYSICAL);

    private static final Set<Job.TYPE> JOB_TYPES = Set.of(Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    /** The bean name that each stand-in action was asked for. */
    private final Map<Object, String> requested = new HashMap<>();

    @Test
    void everyListedActionIsABeanOfItsPhase() throws Exception {
        RunningProduct.start();
        ApplicationContext context = productContext();
        JobRunnerService jobRunnerService = context.getBean(JobRunnerService.class);
        List<String> faults = new ArrayList<>();
        int checked = 0;
        for (Map.Entry<String, JobRunStrategy> entry : strategies(jobRunnerService, "jobStrategyMap", JobRunStrategy.class).entrySet()) {
            JobRunContext runContext = runContext(entry.getKey());
            if (runContext != null) {
                GetJobActionsResponse actions = withRecordingFactory(entry.getValue(), AbstractJobRunStrategy.class,
                        () -> entry.getValue().getJobActions(runContext));
                checked += check(context, entry.getKey(), actions.getMainRunActions(), SupportsMainRun.class, faults);
                checked += check(context, entry.getKey(), actions.getPostRunActions(), SupportsPostRun.class, faults);
            }
        }
        for (Map.Entry<String, JobObjectRunStrategy> entry : strategies(jobRunnerService, "jobObjectStrategyMap", JobObjectRunStrategy.class).entrySet()) {
            JobRunContext runContext = runContext(entry.getKey());
            if (runContext != null) {
                GetJobObjectActionsResponse actions = withRecordingFactory(entry.getValue(), AbstractJobObjectRunStrategy.class,
                        () -> entry.getValue().getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE.RUN, null, runContext));
                checked += check(context, entry.getKey(), actions.getMainRunActions(), SupportsMainJoRun.class, faults);
                checked += check(context, entry.getKey(), actions.getPostRunActions(), SupportsPostJoRun.class, faults);
            }
        }
        assertTrue(checked > 0, "no strategy of the job types was registered");
        assertTrue(faults.isEmpty(), String.join("\n", faults));
    }

    private int check(ApplicationContext context, String strategyKey, List<?> actions, Class<?> phase, List<String> faults) {
        for (Object action : actions) {
            String name = requested.get(action);
            Class<?> type = context.containsBean(name) ? context.getType(name) : null;
            if (type == null || !phase.isAssignableFrom(type)) {
                faults.add(strategyKey + ": " + name + (type == null ? " is no bean" : " is no " + phase.getSimpleName()));
            }
        }
        return actions.size();
    }

    /**
     * A run context of a job of the type and hypervisor that the key names, or null when the key is
     * out of the scope of this test.
     */
    private static JobRunContext runContext(String strategyKey) {
        for (Job.TYPE type : Job.TYPE.values()) {
            for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
                if (strategyKey.equals(type + "_" + hvType) && (HV_TYPES.contains(hvType) || JOB_TYPES.contains(type))) {
                    Job job = new Job().setType(type).setHvType(hvType);
                    JobExecution execution = new JobExecution().setUseLastRunSavepointRetentionSetting(false);
                    return new JobRunContext(job, execution, DateTime.now(), null, false, null, null, null, null);
                }
            }
        }
        return null;
    }

    /**
     * Asks the strategy for its actions with a bean factory that records the names asked for and
     * answers a missing name with a stand-in of every phase, so that all names are seen, not only
     * those up to the first that is missing.
     */
    private <T> T withRecordingFactory(Object strategy, Class<?> declaringClass, java.util.concurrent.Callable<T> call) throws Exception {
        Field field = declaringClass.getDeclaredField("beanFactory");
        field.setAccessible(true);
        BeanFactory factory = (BeanFactory) field.get(strategy);
        BeanFactory recording = (BeanFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BeanFactory.class},
                (proxy, method, args) -> {
                    Object action = factory.containsBean((String) args[0]) ? factory.getBean((String) args[0]) : Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JobAction.class, SupportsMainRun.class,
                            SupportsPostRun.class, JobObjectAction.class, SupportsMainJoRun.class, SupportsPostJoRun.class},
                            (p, m, a) -> m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : null);
                    requested.put(action, (String) args[0]);
                    return action;
                });
        synchronized (strategy) {
            field.set(strategy, recording);
            try {
                return call.call();
            } finally {
                field.set(strategy, factory);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<String, T> strategies(JobRunnerService service, String fieldName, Class<T> type) throws Exception {
        Field field = JobRunnerService.class.getDeclaredField(fieldName);
        field.setAccessible(true);
        synchronized (field.get(service)) {
            return new HashMap<>((Map<String, T>) field.get(service));
        }
    }

    private static ApplicationContext productContext() {
        Container host = Bootstrap.getCatalina().getServer().findServices()[0].getContainer().findChildren()[0];
        ServletContext servletContext = ((Context) host.findChild("")).getServletContext();
        return WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
    }
}
