package org.branero.ui.cli;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A user-defined command: its pattern captures parts of the input, which are substituted into the
 * command text, and the result runs through the first command in commands that matches it.
 */
class Alias implements Command
{
	Collection< Command > commands;
	private Matcher matcher;
	Pattern pattern;
	String command;
	
	// helps prevent infinite loops in alias triggering via aliases within aliases
	private boolean running;
	
	@Override
	public boolean matches(String command)
	{
		// The matcher is kept for execute, which reads its groups; execute requires a successful
		// matches call first.
		matcher = pattern.matcher(command);
		if(matcher.matches())
			return true;
		else
		{
			matcher = null;
			return false;
		}
	}

	@Override
	public void execute() throws Exception
	{
		// The running flag catches aliases that reach themselves through other aliases.
		if(running)
			throw new IllegalArgumentException("The alias '" + pattern + "' is already executing. There might be a loop in the alias definitions. Please assert, that there are no aliases defined, that references to themself directly or indirectly!");
		try
		{
			running = true;
			String groupReplacedCommand = command;
			
			int n = matcher.groupCount();
			for(int i=1; i<=n; i++)
			{
				// A group that takes no part in the match, such as an unused optional one, gives "".
				String groupValue = matcher.group(i) == null ? "" : matcher.group(i);
				// comma replacement necessary for convertion of number formats that uses comma instead of dot:
				groupValue = groupValue.replace(',', '.');
				// Example: pattern "^l\s*(-?\d*[,\.]?\d*)\s*$" with command "c level $1" turns
				// input "l -3,4" into "c level -3.4".
				groupReplacedCommand = groupReplacedCommand.replaceAll("\\$" + i, Matcher.quoteReplacement(groupValue));
			}

			for(Command realCommand : commands)
				if(realCommand.matches(groupReplacedCommand))
				{
					realCommand.execute();
					return;
				}
			
			throw new IllegalStateException("Unknown command: " + groupReplacedCommand);
		}
		finally
		{
			// Cleared in finally so a failed run does not block the alias afterwards.
			running = false;
		}
	}
	
	@Override
	public String getDescription()
	{
		return command;
	}
	
	@Override
	public String getSyntax()
	{
		return pattern.toString();
	}
}
