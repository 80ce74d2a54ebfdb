/*
 * Handles the alias command line. A line of the form alias key=command defines, replaces or
 * removes a regex alias, and any other line is tried against the stored aliases. matches records
 * which case applied in m, aliasPatternMatches and matchingAlias, so execute must follow the
 * matches call for the same line. Aliases are read once from the settings directory into aliases,
 * and every change is written back in full by store.
 */
package org.branero.ui.cli;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.branero.model.ObjectStore;

/**
 * Allows to define aliases, that points to other commands.
 * 
 * Aliases are persisted in the settings directory in the file "alias.properties".
 *
 */
public class AliasCommand implements Command
{
	private static final String ALIAS_PROPERTIES_FILENAME = "alias.properties";
	
	private Matcher m;
	private Pattern aliasPattern;
	/**
	 * The empty set is always replaced by the constructor argument.
	 */
	private Collection<Command> commands = new HashSet<Command>();
	/**
	 * Null until loadAliasesFromFile runs. After that it stays in memory for the life of this
	 * object and is edited in place.
	 */
	private Collection<Alias> aliases;
	/**
	 * These two fields tell execute which branch the last matches call chose, and at most one of
	 * them is set.
	 */
	private boolean aliasPatternMatches;
	private Alias matchingAlias;

	public AliasCommand(Collection<Command> commands)
	{
		this.commands = commands;
	}
	
	@Override
	public boolean matches(String command)
	{
		// The greedy groups split at the last '=': alias a=b=c gives the key a=b and the command
		// c.
		if(aliasPattern == null)
			aliasPattern = Pattern.compile("^\\s*alias\\s+(.*)=(.*)$");
		m = aliasPattern.matcher(command);
        // Both results are reset before matching, so the outcome for an earlier line never reaches
        // execute.
        aliasPatternMatches = false;
        matchingAlias = null;
		if(m.matches())
		{
            aliasPatternMatches = true;
			 return true;
		}
		// Definition lines are checked first, so an alias line never reaches the stored aliases.
		// Among the aliases, the first one in set order that matches wins.
		loadAliasesFromFile();
		for(Alias alias : aliases)
		{
			if(alias.matches(command))
			{
				matchingAlias = alias;
				return true;
			}
		}
		return false;
	}

	@Override
	public void execute()  throws Exception
	{
		if(aliasPatternMatches)
		{
			String keyString = m.group(1).trim();
			String commandString = m.group(2).trim();
			
			// remove alias
			loadAliasesFromFile();
			// An empty right side, as in alias x=, removes the alias whose pattern text equals the
			// key exactly.
			if(commandString.isEmpty())
			{
				for(Alias alias : aliases)
				{
					if(alias.pattern.toString().equals(keyString))
					{
						aliases.remove(alias);
						store();
						// The loop stops right after remove, because continuing a for-each over
						// the modified set would throw ConcurrentModificationException.
						break;
					}
				}
				return;
			}
			
			// An existing alias with the same pattern text is reused and updated in place, so
			// redefining a key replaces its command.
			Alias alias = null;
			for(Alias al : aliases)
			{
				if(al.pattern.toString().equals(keyString))
				{
					alias = al;
				}
			}
			if(alias == null)
				alias = new Alias();
			alias.pattern = Pattern.compile(keyString);
			alias.command = commandString;
			// The target text is tested against the alias's own pattern, so alias x=x would make x
			// call itself and is rejected.
			if(alias.pattern.matcher(commandString).matches())
				throw new IllegalArgumentException("The alias '" + keyString + "' may not refer to itself.");
			// Alias does not override equals, so adding a reused instance leaves the set
			// unchanged, while a new instance is appended.
			aliases.add(alias);
			store();
		}
		else
		{
			if(matchingAlias == null)
				throw new IllegalArgumentException("Neither the alias creation pattern nor an alias matches.");
			// The alias needs the command list to dispatch its substituted line, so the list is
			// handed over on each run.
			matchingAlias.commands = commands;
			matchingAlias.execute();
		}
	}

	@Override
	public String getDescription()
	{
		String linesep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("Sets or unsets an alias <alias> for the command <command>. If <command> is kept empty, the alias will be removed.").append(linesep);
        sb.append("The <alias> can be a regular expression with groups. These matching groups can be used within the command by using $1 to $n.").append(linesep);
        sb.append("The target command may be also an alias. All build in commands are matching prior to the alias commands.").append(linesep);
        sb.append("For more information on regular expression syntax, search the web for Pattern.java").append(linesep).append(linesep);
		sb.append("Example alias definitions (abbreviated convenience aliases for audio device modification):").append(linesep);
		sb.append("  Alias for level: ^l\\s*(-?\\d*[,\\.]?\\d*)\\s*$=c level $1").append(linesep);
		sb.append("    With this new alias you can now type 'l -3,4' instead of 'c level -3.4'").append(linesep);
		sb.append("    If the value of a matching group contains a comma, this will be replaced by a dot, to become convertible into a number.").append(linesep);
		sb.append("  Alias for pan:   ^p\\s*(-?\\d*[,\\.]?\\d*)\\s*$=c pan $1").append(linesep);
		sb.append("  Alias for delay: ^d\\s*(-?\\d+)\\s*$=c delay $1");
		
		// The stored aliases are listed after the examples. store also writes this whole text as
		// the header of the file.
		loadAliasesFromFile();
		if(!aliases.isEmpty())
		{
			sb.append(linesep).append(linesep).append("Currently defined aliases:").append(linesep);
			sb.append(getAliasesAsString());
		}
		return sb.toString();
	}
	
	/**
	 * @return a string representation of the aliases.
	 */
	public String getAliasesAsString()
	{
		String linesep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		loadAliasesFromFile();
		boolean first = true;
		for(Alias alias : aliases)
		{
			if(!first)
				sb.append(linesep);
			// Each entry prints as two spaces, the pattern text, '=' and the command, with line
			// separators only between entries.
			sb.append("  " + alias.pattern + "=" + alias.command);
			first = false;
		}
		return sb.toString();
	}

	@Override
	public String getSyntax()
	{
		return "alias <alias>=<command>";
	}
	
	private void store()
	{
		Properties props = new Properties();
		for(Alias alias : aliases)
		{
			// The pattern's source text is the key, so a reload compiles the same regex again.
			props.setProperty(alias.pattern.toString(), alias.command);
		}
		try
		{
			File file = ObjectStore.createFileInSettingsDirectory(ALIAS_PROPERTIES_FILENAME);
			FileWriter fw = new FileWriter(file);
			BufferedWriter bw = new BufferedWriter(fw);
			// Properties.store escapes each key and value and writes getDescription as the comment
			// header.
			props.store(bw, getDescription());
			bw.close();
			fw.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException("Error while storing aliases: " + e.getMessage(), e);
		}
	}
	
	private void loadAliasesFromFile()
	{
		// Aliases are loaded at most once, so later edits to the file made outside this object are
		// not seen.
		if(aliases != null)
			return;
		
		// Kept only once the whole file is read, so a failed load is retried and never stored.
		Collection<Alias> loadedAliases = new LinkedHashSet<Alias>();
		Properties props = new Properties();
		try
		{
			File file = ObjectStore.createFileInSettingsDirectory(ALIAS_PROPERTIES_FILENAME);
			if(file.exists() && file.canRead())
			{
				FileReader fr = new FileReader(file);
				BufferedReader br = new BufferedReader(fr);
				props.load(br);
				br.close();
				fr.close();
			}
		}
		catch(FileNotFoundException e)
		{
			throw new RuntimeException("Error while loading aliases: " + e.getMessage(), e);
		}
		catch(IOException e)
		{
			throw new RuntimeException("Error while loading aliases: " + e.getMessage(), e);
		}
		
		loadedAliases.clear();
		// Properties iteration order is unspecified, so the order of the set after a load need not
		// match the file.
		for(Map.Entry<Object, Object> entry : props.entrySet())
		{
			String key = (String)entry.getKey();
			String value = (String)entry.getValue();
			Alias alias = new Alias();
			alias.pattern = Pattern.compile(key);
			alias.command = value;
			loadedAliases.add(alias);
		}
		aliases = loadedAliases;
	}
}
