/*
 * Mutable record for one job-object runner, holding its retry settings, processing flags, step
 * metadata, thread, and the currently running action, progress listener and run context. Setters
 * return the same instance so configuration can be chained. Fields that other threads read while
 * the runner works are volatile. The processing gate keeps objectGatePermitHeld in step with its
 * semaphore, and DeferredAlarmDeliveryTracker stores and clears the current step's deferral handle
 * here.
 */
package com.company.product.services.job.run.processing.action.job.runExecutionSteps;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.core.dto.DeferredAlarmDelivery;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;

import java.util.ArrayList;
import java.util.List;

class JoRunnerInfo {
 /**
  * Final and created once per runner, so every thread that synchronizes or waits on it through
  * getSleepLock uses the same monitor.
  */
 private final Object sleepLock = new Object();//the lock for threads interruption
 /**
  * The runner's thread as set by the caller; this class itself never starts or interrupts it.
  */
 private Thread thread;
 private int maxRetryCount;
 private int retryIntervalMinutes;

 private boolean retryCriticalErrors;
 private boolean lockSourceExclusively;
 private boolean skipSwap;
 private boolean skipUnusedBlocks;
 private boolean hasDataCopy;

 private ExecutionStepMetadata stepMetadata;

 /**
  * Fixed values: there are no setters, so each runner reports 3 retries and an interval of 10 *
  * 1000 = 10000 through the getters below.
  */
 private int maxRetryCountForFederatedRepository = 3;
 private int retryIntervalForFederatedRepository = 10 * 1000;

 /**
  * Volatile so a thread other than the runner sees the latest reference without locking; each
  * field is read and written as one reference.
  */
 private volatile JobObjectAction currentAction;
 private volatile ProgressListener currentProgressListener;
 private volatile JobObjectRunContext jobObjectRunContext;
 //whether this runner currently holds a processing gate permit
 private volatile boolean objectGatePermitHeld;
 //an exempt runner never takes a processing gate permit
 private volatile boolean objectGateExempt;
 /**
  * Null until set; the class never creates this list, so callers must handle its absence.
  */
 private List<SupportsCleanupJoRun> pendingCleanupActions;
 /**
  * Starts empty and is only appended to. The getter returns this same unsynchronized ArrayList, so
  * callers see, and can change, the live entries.
  */
 private List<JobObjectProcessingLogEntry> processingLogEntries = new ArrayList<>();
 //alarm-delivery deferral frame of the current step, managed by DeferredAlarmDeliveryTracker
 private volatile DeferredAlarmDelivery deferredAlarmDelivery;

 public JoRunnerInfo() {
 }

 /**
  * No null or duplicate check: each call adds one entry, in call order.
  */
 public void reportProcessingLogEntry(JobObjectProcessingLogEntry statistics) {
  processingLogEntries.add(statistics);
 }

 public List<JobObjectProcessingLogEntry> getProcessingLogEntries() {
  return processingLogEntries;
 }

 public ProgressListener getCurrentProgressListener() {
  return currentProgressListener;
 }

 /**
  * Like every setter here, returns this so calls chain, e.g. new
  * JoRunnerInfo().setThread(t).setMaxRetryCount(2).
  */
 public JoRunnerInfo setCurrentProgressListener(ProgressListener currentProgressListener) {
  this.currentProgressListener = currentProgressListener;
  return this;
 }

 public JobObjectAction getCurrentAction() {
  return currentAction;
 }

 public JoRunnerInfo setCurrentAction(JobObjectAction currentAction) {
  this.currentAction = currentAction;
  return this;
 }

 public ExecutionStepMetadata getStepMetadata() {
  return stepMetadata;
 }

 public JoRunnerInfo setStepMetadata(ExecutionStepMetadata stepMetadata) {
  this.stepMetadata = stepMetadata;
  return this;
 }

 public Thread getThread() {
  return thread;
 }

 public JoRunnerInfo setThread(Thread thread) {
  this.thread = thread;
  return this;
 }

 public int getMaxRetryCount() {
  return maxRetryCount;
 }

 public JoRunnerInfo setMaxRetryCount(int maxRetryCount) {
  this.maxRetryCount = maxRetryCount;
  return this;
 }

 public int getRetryIntervalMinutes() {
  return retryIntervalMinutes;
 }

 public JoRunnerInfo setRetryIntervalMinutes(int retryIntervalMinutes) {
  this.retryIntervalMinutes = retryIntervalMinutes;
  return this;
 }

 public boolean isRetryCriticalErrors() {
  return retryCriticalErrors;
 }

 public JoRunnerInfo setRetryCriticalErrors(boolean retryCriticalErrors) {
  this.retryCriticalErrors = retryCriticalErrors;
  return this;
 }

 public boolean isLockSourceExclusively() {
  return lockSourceExclusively;
 }

 public JoRunnerInfo setLockSourceExclusively(boolean lockSourceExclusively) {
  this.lockSourceExclusively = lockSourceExclusively;
  return this;
 }

 public JoRunnerInfo setJobObjectRunContext(JobObjectRunContext jobObjectRunContext) {
  this.jobObjectRunContext = jobObjectRunContext;
  return this;
 }

 public JobObjectRunContext getJobObjectRunContext() {
  return jobObjectRunContext;
 }

 public boolean isSkipSwap() {
  return skipSwap;
 }

 public JoRunnerInfo setSkipSwap(boolean skipSwap) {
  this.skipSwap = skipSwap;
  return this;
 }

 public boolean isSkipUnusedBlocks() {
  return skipUnusedBlocks;
 }

 public JoRunnerInfo setSkipUnusedBlocks(boolean skipUnusedBlocks) {
  this.skipUnusedBlocks = skipUnusedBlocks;
  return this;
 }

 /**
  * Hands out the private monitor so other code can synchronize or wait and notify on it for this
  * runner.
  */
 public Object getSleepLock() {
  return sleepLock;
 }

 public boolean isObjectGatePermitHeld() {
  return objectGatePermitHeld;
 }

 /**
  * The gate sets this to true right after a semaphore acquire and to false right before a release.
  * Writing it anywhere else makes the gate skip an acquire (true) or a release (false).
  */
 public JoRunnerInfo setObjectGatePermitHeld(final boolean objectGatePermitHeld) {
  this.objectGatePermitHeld = objectGatePermitHeld;
  return this;
 }

 public boolean isObjectGateExempt() {
  return objectGateExempt;
 }

 /**
  * When true, the gate's acquire methods return true without touching the semaphore.
  */
 public JoRunnerInfo setObjectGateExempt(final boolean objectGateExempt) {
  this.objectGateExempt = objectGateExempt;
  return this;
 }

 public List<SupportsCleanupJoRun> getPendingCleanupActions() {
  return pendingCleanupActions;
 }

 public JoRunnerInfo setPendingCleanupActions(List<SupportsCleanupJoRun> pendingCleanupActions) {
  this.pendingCleanupActions = pendingCleanupActions;
  return this;
 }

 public DeferredAlarmDelivery getDeferredAlarmDelivery() {
  return deferredAlarmDelivery;
 }

 /**
  * The tracker sets the handle when a step frame opens and null when the frame closes normally;
  * null means no deferral frame is active.
  */
 public JoRunnerInfo setDeferredAlarmDelivery(DeferredAlarmDelivery deferredAlarmDelivery) {
  this.deferredAlarmDelivery = deferredAlarmDelivery;
  return this;
 }

 public boolean isHasDataCopy() {
  return hasDataCopy;
 }

 public JoRunnerInfo setHasDataCopy(boolean hasDataCopy) {
  this.hasDataCopy = hasDataCopy;
  return this;
 }

 public int getMaxRetryCountForFederatedRepository() {
  return maxRetryCountForFederatedRepository;
 }

 public int getRetryIntervalForFederatedRepository() {
  return retryIntervalForFederatedRepository;
 }
}
