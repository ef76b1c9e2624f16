/*
 * Switches off part of X mouse handling and later puts it back, using xmodmap, gconftool-2 and
 * gsettings commands run through /bin/sh. disableMouseModifier and restoreMouseDefaults are a
 * pair: each setting changed by the first is reset by the second.
 */
package com.melvivik.testnav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LinuxMouseWrapper
{
	private static final Logger logger = LoggerFactory.getLogger(FocusMonitor.class);
	
	public LinuxMouseWrapper()
	{

	}

	public final void disableMouseModifier()
	{
		// Maps physical button 3 to logical button 99, so the right button no longer produces
		// button 3 events. Buttons 1 and 2 keep their numbers.
		executeCommand("/usr/bin/xmodmap -e \"pointer = 1 2 99\"");
		executeCommand(
				       "/usr/bin/gconftool-2 --set /apps/metacity/general/mouse_button_modifier --type string '<Super>'");
		
		executeCommand("/usr/bin/gsettings set org.gnome.desktop.wm.preferences mouse-button-modifier \"['disabled']\" ");
		
	}

	public final void restoreMouseDefaults()
	{
		executeCommand("/usr/bin/xmodmap -e \"pointer = default\"");
		executeCommand("/usr/bin/gconftool-2 --unset /apps/metacity/general/mouse_button_modifier");
		executeCommand("/usr/bin/gsettings reset org.gnome.desktop.wm.preferences mouse-button-modifier");
	}

	/**
	 * Returns "ERROR" plus stderr, with no space between them, when stderr has non-whitespace
	 * text, and otherwise returns stdout. An IOException returns "NO EXECUTION".
	 */
	private String executeCommand(String command)
	{ 
		if (AppContext.getInstance().isDebugMode())
		{
		    logger.debug("Command "+command);
		}
		
		Process process;
		try
		{
			process = Runtime.getRuntime().exec(new String[] {"/bin/sh", "-c", command});
		    String error = readOutput(process.getErrorStream());
		    if (error.trim().length() > 0)
		    {
		    	logger.info("ERROR"+error);
		    	return "ERROR" + error;
		    }
		   
		    String output = readOutput(process.getInputStream());
		    if (AppContext.getInstance().isDebugMode())
			{
		        logger.debug("SUCCESS "+output);
			}
			return output;
		} catch (IOException x) {
			logger.error("IOException in executeRunTimeCommand in LinuxMouseWrapper : {}",x.getMessage());
			return "NO EXECUTION";
		}
	}
	
	/**
	 * Decodes the bytes with the platform default charset. A read error returns an empty string,
	 * which executeCommand treats as no error.
	 */
	private static String readOutput(InputStream stream)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			byte[] buff = new byte[4096];
			int res = 0;
			
			while ((res = stream.read(buff)) >= 0)
			{
				baos.write(buff, 0, res);
			}
			String result = new String(baos.toByteArray()); 
			return result; 
		}
		catch(IOException ex)
		{
			logger.error("IOException in getOutput in LinuxMouseWrapper : {}",ex.getMessage());
			return ""; 
		}
	}
}
