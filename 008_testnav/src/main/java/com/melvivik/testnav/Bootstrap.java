package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.IOUtils;

/**
 * Runs an external command and hands back what it wrote to its output and error streams.
 */
public class Bootstrap
{
    private static final String SHELL = "/bin/sh -c ";

    /**
     * Runs the command line, split on white space and started without a shell, and waits for it; a line
     * that starts with "/bin/sh -c " hands the rest to the shell whole, so the shell reads its quotes.
     *
     * @param command the command line
     * @return the command's output and error text; the error text holds the failure when it could not be run
     */
    public CommandResult execute(String command)
    {
        try
        {
            Process process = command.startsWith(SHELL) ? Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", command.substring(SHELL.length())})
                    : Runtime.getRuntime().exec(command);
            // The error stream is read beside the output so that neither pipe fills up and blocks the command.
            CompletableFuture<String> error = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()));
            String output = read(process.getInputStream());
            process.waitFor();
            return new CommandResult(output, error.join());
        }
        catch (IOException | InterruptedException e)
        {
            return new CommandResult("", String.valueOf(e.getMessage()));
        }
    }

    private static String read(InputStream stream)
    {
        try
        {
            return IOUtils.toString(stream, Charset.defaultCharset());
        }
        catch (IOException e)
        {
            return "";
        }
    }
}
