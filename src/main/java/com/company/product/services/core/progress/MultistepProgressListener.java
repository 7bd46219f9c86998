package com.company.product.services.core.progress;

/**
 * A progress listener for work made of steps of equal weight: {@link #nextStep()} moves to the next step, and
 * {@link #setStepProgress(double)} reports the progress, 0 to 100, within the current step. Subclasses write the overall progress, 0 to 100,
 * in {@link #writeProgress(int)}.
 */
public abstract class MultistepProgressListener extends ProgressListener {

	private int stepCount = 1;
	private int currentStep;

	/**
	 * Starts over with the number of steps, and returns this listener.
	 */
	public MultistepProgressListener startHierarchicalProgress(int stepCount) {
		this.stepCount = Math.max(1, stepCount);
		this.currentStep = 0;
		return this;
	}

	/**
	 * Completes the current step and moves to the next one.
	 */
	public void nextStep() {
		if (currentStep < stepCount) {
			currentStep++;
		}
		report(currentStep * 100 / stepCount);
	}

	/**
	 * Reports the progress, 0 to 100, of the current step.
	 */
	public void setStepProgress(double stepProgress) {
		int bounded = (int) Math.max(0, Math.min(Math.round(stepProgress), 100));
		report((currentStep * 100 + bounded) / stepCount);
	}

	@Override
	public abstract void writeProgress(int progress);
}
