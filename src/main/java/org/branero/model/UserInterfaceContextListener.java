package org.branero.model;

/**
 * Notified when the hidden flag of a {@link UserInterfaceContext} changes.
 */
public interface UserInterfaceContextListener {
	void hiddenChanged(boolean oldValue, boolean newValue);
}
