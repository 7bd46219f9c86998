/*
 * Job action that prepares plugin services for a run and stores them in the job run context as
 * action state. It registers a holder that turns a hypervisor type into a plugin instance, and a
 * holder for the transporter service of a universal plugin, with both sharing one plugin log
 * service. Any error is alerted and becomes a failed response.
 */
package com.company.product.services.job.run.processing.action.job.plugin;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.job.jobExecution.model.JobProcessLogicalStep;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.AbstractJobAction;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(CreatePluginInstances.BEAN_NAME)
public class CreatePluginInstances extends AbstractJobAction implements SupportsMainRun {
 public static final String BEAN_NAME = "CreatePluginJobServiceInstance";
 @Autowired
 private PluginService pluginService;

 @Override
 public RunJobActionResponse run(RunJobActionRequest request) {
  try {
   //get job context
   JobRunContext context = request.getContext();
   // One log service, built from the inherited alerter pair, is shared by the hypervisor factory
   // and the universal plugin.
   PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);

   //get Job Hypervisor Services
   HypervisorPluginHolder jobServiceHolder = new HypervisorPluginHolder(hvType -> {
                                                                         PluginConstants.PLUGIN_TYPE type = PluginDtoHelperService.toPluginType(hvType);
                                                                         return pluginService.createPluginInstance(type, pluginLogService);
                                                                        });
   // Added before the universal plugin is created, so if that later step throws, the context
   // already holds this holder while the response reports failure.
   context.addActionState(jobServiceHolder);

   // A returned plugin of another type throws ClassCastException, which ends in the catch below
   // like any other error.
   UniversalPlugin universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
   TransporterPluginServiceHolder transporterServiceHolder = new TransporterPluginServiceHolder(universalPlugin.getTransporterService());
   context.addActionState(transporterServiceHolder);

   return RunJobActionResponse.succeeded();
  } catch (Throwable t) {
   alerter.error(t);
   return RunJobActionResponse.failed(t);
  }
 }

 @Override
 public int getRunWeight(JobRunContext jobRunContext) {
  // Constant weight of 1, whatever the context holds.
  return 1;
 }

 @Override
 public JobProcessLogicalStep.STEP getMainJobProcessLogicalStep() {
  return JobProcessLogicalStep.STEP.CREATE_PLUGIN_SERVICES;
 }

}
