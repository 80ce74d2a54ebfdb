package org.branero.model;

/**
 * A {@link PerformanceListener} that does nothing, to be extended.
 */
public class PerformanceAdapter implements PerformanceListener {

	@Override
	public void performanceStarted() {
	}

	@Override
	public void performanceUpdated() {
	}

	@Override
	public void performanceStopped() {
	}

	@Override
	public void performanceFinished() {
	}
}
