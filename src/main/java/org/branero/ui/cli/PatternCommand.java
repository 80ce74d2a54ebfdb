/*
 * Base for commands matched by a regular expression from getPattern, compiled on the first matches
 * call. After a successful match, subclasses read the groups from m. Without a pattern, the input
 * must equal the syntax text exactly.
 */
package org.branero.ui.cli;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract class for make command matching simple.
 */
public abstract class PatternCommand implements Command
{
	protected Matcher m;
	private Pattern pattern;
	private final String syntax;
	private final String description;
	
	public PatternCommand(String syntax, String description)
	{
		this.syntax = syntax;
		this.description = description;
	}

	@Override
	public boolean matches(String command)
	{
		if(pattern == null)
		{
			String pat = getPattern();
			if(pat != null)
				pattern = Pattern.compile(pat);
		}
		if(pattern != null)
		{
			m = pattern.matcher(command);
			boolean matches = m.matches();
			if(matches)
				return true;
			else
			{
				// m is cleared on failure, so it never holds a failed match.
				m = null;
				return false;
			}
		}
		else
			return command.equals(getSyntax());
	}
	
	protected String getPattern()
	{
		return null;
	}
	
	@Override
	public final String getDescription()
	{
		return description;
	}
	
	@Override
	public final String getSyntax()
	{
		return syntax;
	}
}
