/*
 * Callback for changes to the monitored device and its monitor.
 */
package org.branero.model;

public interface PerformanceMonitorListener {
    void performanceMonitorChanged(Monitorable oldMonitor, AudioDevice oldDevice, Monitorable newMonitor, AudioDevice newDevice);
}
