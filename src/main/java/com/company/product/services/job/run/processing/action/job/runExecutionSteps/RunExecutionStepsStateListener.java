/*
 * Listener for one execution step and run count. It forwards non-terminal state and logical-step
 * progress to RunExecutionSteps and lets the running unit hand back its processing gate permit
 * while it waits. The ordered-wait yield re-acquires on close whenever a gate applies. The
 * blocking yield re-acquires only when a permit was actually released.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.reporting.ObjectGateYield;
import com.company.product.services.job.run.jobRunner.reporting.StepStateListener;

import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

class RunExecutionStepsStateListener extends StepStateListener {
 final JobExecutionStep jobExecutionStep;
 final int runCount;
 final JoRunnerInfo currentRunnerInfo;
 final RunExecutionSteps runExecutionSteps;

 RunExecutionStepsStateListener(final RunExecutionSteps runExecutionSteps, final JobExecutionStep jobExecutionStep, final int runCount, final JoRunnerInfo currentRunnerInfo) {
  super();
  this.jobExecutionStep = jobExecutionStep;
  this.runCount = runCount;
  this.currentRunnerInfo = currentRunnerInfo;
  this.runExecutionSteps = Objects.requireNonNull(runExecutionSteps);
 }

 @Override
 public void reportJobObjectState(JobExecutionStep.STATE state) {
  // Terminal states are dropped here, so only in-progress states reach reportStepProgress.
  if (!state.isTerminal()) {
   runExecutionSteps.reportStepProgress(jobExecutionStep, state, runCount);
  }
 }

 @Override
 public boolean reportJobObjectLogicalStep(List<LogicalStepInfo> logicalStepsInfo) {
  return runExecutionSteps.reportLogicalStepProgress(jobExecutionStep, logicalStepsInfo, runCount);
 }

 @Override
 public ObjectGateYield yieldObjectGateForOrderedWait() {
  JobObjectProcessingGate gate = runExecutionSteps.objectGate;
  // With no gate, or with an exempt runner, there is nothing to hand back.
  if (gate == null || currentRunnerInfo.isObjectGateExempt())
   return ObjectGateYield.NONE;
  gate.release(currentRunnerInfo); //the permit is not held during the ordered wait
  JobObjectRunContext context = currentRunnerInfo.getJobObjectRunContext();
  // With no run context the re-acquire never counts as stopped; otherwise a stopped job or a
  // schedule end time outside its limits aborts it.
  BooleanSupplier stopped = () -> context != null && (context.isStopped() || !context.getParentContext().isScheduleEndTimeInLimits());
  JoRunnerInfo runnerInfo = currentRunnerInfo;
  return new ObjectGateYield() {
   private boolean admitted;

   @Override
   public void close() {
    //re-acquired before the unit continues
    admitted = gate.acquire(runnerInfo, stopped, null);
   }

   // False until close runs, and still false afterwards if the re-acquire gave up on a stop or an
   // interrupt.
   @Override
   public boolean canContinue() {
    return admitted;
   }
  };
 }

 @Override
 public ObjectGateYield yieldObjectGateWhileBlocking() {
  // release returns false when no permit was held, so no re-acquire is owed.
  if (runExecutionSteps.objectGate == null || !runExecutionSteps.objectGate.release(currentRunnerInfo))
   return ObjectGateYield.NONE;
  //a permit was released, so it has to be re-acquired once the blocking ends
  return () -> runExecutionSteps.reacquireObjectGateAfterYield(currentRunnerInfo);
 }
}
