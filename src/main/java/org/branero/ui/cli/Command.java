/*
 * A command line action whose matches check precedes execute on that line.
 */
package org.branero.ui.cli;

public interface Command
{
	boolean matches(String command);
	void execute() throws Exception;
	String getDescription();
	String getSyntax();
}
