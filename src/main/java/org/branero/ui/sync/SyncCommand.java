package org.branero.ui.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Command for communicating between the client and the server. In addition, it
 * formats the sent strings appropriately.
 * 
 */
abstract class SyncCommand {

	private static final char NULL_REPLACEMENT = '\u0000';
	/**
	 * Control character for command parameter separation.
	 */
	private static final char COMMAND_PARAMETER_SEPARATOR = '\u001E';
	
	private final String name;

	protected SyncCommand(String name) {
		this.name = name;
	}

	protected boolean execIfMatches(String line) throws SyncSocketException {
		boolean matches = line.startsWith(name);
		if (matches) {
			List<String> parameters = new ArrayList<String>();
			String paramStr = line.substring(name.length() + 1);
			// Each parameter ends with the separator, so the last token is the empty rest.
			String[] tokens = paramStr.split("" + COMMAND_PARAMETER_SEPARATOR, -1);
			for (int i = 0; i < tokens.length - 1; i++) {
				String parameter = tokens[i];
				if (parameter.length() == 1 && parameter.charAt(0) == NULL_REPLACEMENT) {
					parameter = null;
				}
				parameters.add(parameter);
			}
			execute(parameters.toArray(new String[0]));
		}
		return matches;
	}

	protected abstract void execute(String... parameters) throws SyncSocketException;

	protected String getCommandString(String... parameters) {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		sb.append(':');
		for (String parameter : parameters) {
			sb.append(parameter != null ? parameter : NULL_REPLACEMENT);
			sb.append(COMMAND_PARAMETER_SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * @return the name
	 */
	protected String getName() {
		return name;
	}
}
