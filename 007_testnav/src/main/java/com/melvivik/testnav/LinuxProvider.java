/*
 * Implements ControllerApi for Linux by combining the keyboard and mouse wrappers, a FocusListener
 * and pactl-based volume control. start checks for required commands, then disables shortcuts and
 * mouse modifiers, enables focus security and empties the clipboard, wrapping any failure in a
 * RuntimeException. getState undoes the same steps, each in its own try so one failure does not
 * block the rest. reset starts a single background thread that polls getCurrentSettings every
 * second and reports volume or mute changes to AppContext, and getWindowNames lists process names
 * parsed from one batch run of top.
 */
package com.melvivik.testnav;

import com.melvivik.testnav.model.VolumeState;
import com.melvivik.testnav.natives.NativeWindowInfo;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxProvider implements ControllerApi
{
    private static final Logger log = LoggerFactory.getLogger(LinuxProvider.class);

    private LinuxKeyboardWrapper keyboardWrapper;
    private LinuxMouseWrapper mouseWrapper;
    private FocusListener focusListener;
    private DependencyChecker dependencies;
    /**
     * Assigned only by reset and never set back to null in this class, so after the first
     * successful reset every later call returns early and at most one polling thread exists.
     */
    private Thread securityThread;
    /**
     * Loop condition of the polling thread; reset sets it true before starting the thread.
     */
    private Boolean securityEnabled;

    public LinuxProvider()
    {
        keyboardWrapper = new LinuxKeyboardWrapper();
        mouseWrapper = new LinuxMouseWrapper();
        focusListener = new FocusListener(this);
        dependencies = new DependencyChecker();
        securityThread = null;
        securityEnabled = false;
    }

    // ControllerApi methods

    /*
     * Polls the volume state every second and reports changes.
     */
    @Override
    public final void reset()
    {
        // Without pactl there is nothing to poll, and a non-null thread means polling already
        // runs, so either case returns without starting another.
        if (!DependencyChecker.isPactlAvailable() || securityThread != null)
        {
            return;
        }

        securityEnabled = true;
        securityThread = new Thread(new Runnable() {

            @Override
            public final void run()
            {
                // Null baselines mean no sample has been taken yet; the first sample fills them
                // without reporting a change.
                Integer volumeLevel = null;
                Boolean isMute = null;
                VolumeState vs;

                while (securityEnabled)
                {
                    vs = getCurrentSettings();

                    // A baseline left null because a sample could not be parsed is filled by the
                    // next sample that has a value, again without a report.
                    if (volumeLevel == null)
                    {
                        volumeLevel = vs.getVolume();
                    }

                    if (isMute == null)
                    {
                        isMute = vs.getMuted();
                    }

                    // Volume and mute are compared with equals. Samples where getCurrentSettings
                    // returned nulls because parsing failed are skipped.
                    if (isMute != null && volumeLevel != null && vs.getMuted() != null && vs.getVolume() != null
                        && (!isMute.equals(vs.getMuted()) || !volumeLevel.equals(vs.getVolume())))
                    {
                        // Example: baseline 40 unmuted, sample 55 unmuted; the volumes differ, so
                        // both baselines become 55 and false and AppContext is notified once,
                        // while the next identical sample reports nothing.
                        isMute = vs.getMuted();
                        volumeLevel = vs.getVolume();
                        AppContext.getInstance().onVolumeChanged(vs.getVolume(), vs.getMuted());
                    }

                    try
                    {
                        // The one-second sleep sets the polling rate; an interrupt only cuts this
                        // sleep short and does not leave the loop, which ends only when
                        // securityEnabled becomes false.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        });

        securityThread.start();
    }

    @Override
    public final int start(NativeConfig f)
    {
        try
        {
            // Fails before any setting is changed when required commands are missing; this
            // exception is caught below and wrapped a second time.
            if (!DependencyChecker.hasRequiredCommands())
            {
                throw new RuntimeException("Missing required system command(s)");
            }

            // Lockdown steps run in this order; if one throws, the earlier steps stay applied, the
            // later ones are skipped and the exception leaves start wrapped in a RuntimeException.
            keyboardWrapper.disableShortcuts();
            mouseWrapper.disableMouseModifiers();
            focusListener.enableSecurity();
            clearClipboard2();

            return 0;
        }
        catch (Exception e)
        {
            log.error("Exception in lock in LinuxProvider : {}", e.getMessage());
            throw new RuntimeException(e);
        }
    }

    @Override
    public final int getState()
    {
        try
        {
            // Each restore step has its own try so one failing step does not keep the later ones
            // from running; failures are only logged and the method returns 0 whenever it returns.
            mouseWrapper.restoreMouseModifiers();
        }
        catch (Exception e)
        {
            log.error("Exception in unlock (mu.disableSecurity()) in LinuxProvider : {}", e.getMessage());
        }

        try
        {
            keyboardWrapper.restoreShortcuts();
        }
        catch (Exception e)
        {
            log.error("Exception in unlock (kw.disableSecurity()) in LinuxProvider : {}" ,e.getMessage());
        }

        try
        {
            focusListener.disableSecurity();
        }
        catch (Exception e)
        {
            log.error("Exception in unlock (focusListener.disableSecurity()) in LinuxProvider : {}", e.getMessage());
        }

        try
        {
            clearClipboard2();
        }
        catch (Exception e)
        {
            log.error("Exception in unlock (clearClipboard()) in LinuxProvider : {}", e.getMessage());
        }

        return 0;
    }

    @Override
    public final boolean isCloudClipboardSupported()
    {
        return false;
    }

    @Override
    public final void setStatus(String statusMessage)
    {
        // The text shown comes from focusListener; the literal string "NULL" from it means there
        // is no message and nothing is passed on.
        String retval = focusListener.getStatusMessage();

        if (!retval.equals("NULL"))
        {
            logMessage(retval);
        }
    }

    @Override
    public final void setWindowName(String windowName)
    {
    }

    @Override
    public final String getWindowName()
    {
        return null;
    }

    @Override
    public final String[] getWindowNames()
    {
        try
        {
            // top in batch mode (-b) for one iteration (-n 1) with full command lines (-c) and a
            // 512-column width, so long commands are less likely to be cut off.
            InputStream psInput = Runtime.getRuntime().exec("top -b -c -n 1 -w 512").getInputStream();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = psInput.read(buffer)) >= 0)
            {
                os.write(buffer, 0, len);
            }
            String outputStr = os.toString();
            String outputLines[] = outputStr.split("\n");
            int firstProcessLine = 0;
            // top prints summary lines, a blank line, the column header and then one line per
            // process; the first blank line puts the process rows two lines later. Example: a
            // blank line at index 5 gives the header at 6 and processes from 7.
            for (int lineNum = 0; lineNum < outputLines.length; ++lineNum)
            {
                String outputLine = outputLines[lineNum];
                if (outputLine.trim().length() == 0)
                {
                    firstProcessLine = lineNum + 2;
                    break;
                }
            }
            String headerLine = outputLines[firstProcessLine - 1];
            // pidColumn holds the character offset of the COMMAND heading, which is taken as the
            // start of the command text in every process row.
            int pidColumn = headerLine.indexOf("COMMAND");

            // One slot for each line after the header, so the array length equals the number of
            // process rows.
            String apps[] = new String[outputLines.length - firstProcessLine];
            for (int lineNum = firstProcessLine, appIdx = 0; lineNum < outputLines.length; ++lineNum, ++appIdx)
            {
                outputLines[lineNum] = outputLines[lineNum].substring(pidColumn);
                // Only the first whitespace-separated token of the command text is kept, so
                // arguments are dropped.
                String appPath = outputLines[lineNum].split("\\s")[0];
                String app;
                // For an absolute path keep only the executable name
                if (appPath.startsWith("/"))
                {
                    // Example: the token /usr/bin/gsettings splits into "", usr, bin and
                    // gsettings, and the last piece, gsettings, is kept.
                    String appPieces[] = appPath.split("/");
                    app = appPieces[appPieces.length - 1];
                }
                else
                    app = appPath;

                apps[appIdx] = app;
            }
            return apps;
        }
        catch (Exception e)
        {
            // Any failure lands here, including output with no blank line, where firstProcessLine
            // stays 0 and reading index -1 throws; the result is then null.
            log.error("msg=\"An error occurred while getting Linux process names.\"", e);
        }
        return null;
    }

    @Override
    public final NativeWindowInfo[] getWindows()
    {
        return null;
    }

    @Override
    public final String getOsBuild()
    {
        return null;
    }

    @Override
    public final VolumeState getSettings(Integer lv, Boolean bm)
    {
        // Each non-null argument is applied to the default sink with pactl before the state is
        // read back; null leaves that setting alone. Example: lv 30 runs pactl set-sink-volume
        // @DEFAULT_SINK@ 30%.
        if (DependencyChecker.isPactlAvailable())
        {
            if (lv != null)
            {
                String[] runCmds = new String[] {
                    "pactl", "set-sink-volume", "@DEFAULT_SINK@", lv.toString() + "%" };

                try
                {
                    Process p = Runtime.getRuntime().exec(runCmds);
                    // exitValue does not wait; if pactl is still running it throws, and the empty
                    // catch ignores that as well as any launch error.
                    p.exitValue();
                }
                catch (Exception e)
                {
                }
            }

            if (bm != null)
            {
                // pactl receives the mute flag as 1 for true and 0 for false.
                String value = "0";
                if (bm)
                    value = "1";

                String[] runCmds = new String[] {
                    "pactl", "set-sink-mute", "@DEFAULT_SINK@", value };

                try
                {
                    Process p = Runtime.getRuntime().exec(runCmds);
                    p.exitValue();
                }
                catch (Exception e)
                {
                }
            }
        }

        return getCurrentSettings();
    }

    @Override
    public final VolumeState getCurrentSettings()
    {
        // Returned even when pactl is missing or a step fails; an exception before the setters
        // leaves both fields as VolumeState initialises them.
        VolumeState vs = new VolumeState();

        if (DependencyChecker.isPactlAvailable())
        {
            try
            {
                // LC_ALL=C fixes pactl's labels so the matches on Default Sink, Name, Mute and
                // Volume below work; sed prints only the text after "Default Sink: ".
                String cmd = "LC_ALL=C pactl info | sed -En 's/Default Sink: (.*)/\\1/p'";
                String[] runCmds = new String[] {
                    "/bin/sh", "-c", cmd };
                Process p = Runtime.getRuntime().exec(runCmds);

                String currentSink = IOUtils.toString(p.getInputStream(), Charset.defaultCharset()).trim();

                // No shell is involved here, so env sets LC_ALL for the pactl process.
                runCmds = new String[] {
                    "env", "LC_ALL=C", "pactl", "list", "sinks"};

                p = Runtime.getRuntime().exec(runCmds);

                String sinks = IOUtils.toString(p.getInputStream(), Charset.defaultCharset());
                List<String> lines = new ArrayList<String>();

                sinks.lines().forEach(l -> lines.add(l));

                boolean foundSink = false;
                boolean foundMute = false;
                boolean foundVolume = false;

                Boolean isMuted = null;
                Integer volumeLevel = null;

                // Lines are scanned in order: first the Name line equal to the default sink, then
                // the first Mute and the first Volume lines after it, stopping once all three are
                // found.
                for (String line : lines)
                {
                    line = line.trim();

                    if (!foundSink && line.equals("Name: " + currentSink))
                    {
                        foundSink = true;
                        continue;
                    }

                    if (foundSink && !foundMute && line.startsWith("Mute:"))
                    {
                        foundMute = true;
                        int idx = line.indexOf("Mute:");
                        // The text after "Mute:" must be no or yes; any other value leaves isMuted
                        // null.
                        String mute = line.substring(idx + 5).trim().toLowerCase();
                        if (mute.equals("no"))
                            isMuted = false;
                        else if (mute.equals("yes"))
                            isMuted = true;
                    }

                    if (foundSink && !foundVolume && line.startsWith("Volume:"))
                    {
                        foundVolume = true;
                        // Example: "Volume: front-left: 26214 /  40% / -23.88 dB" gives " 40% "
                        // between the first two slashes, trimmed to "40%", and the part before %
                        // parses to 40; only the first channel is read.
                        int startIdx = line.indexOf("/");
                        int endIdx = line.indexOf("/", startIdx + 1);
                        String volumeAndPercent = line.substring(startIdx + 1, endIdx);
                        volumeAndPercent = volumeAndPercent.trim();
                        startIdx = volumeAndPercent.indexOf("%");
                        String volume = volumeAndPercent.substring(0, startIdx);
                        volumeLevel = Integer.parseInt(volume);
                    }

                    if (foundSink && foundMute && foundVolume)
                        break;
                }

                vs.setMuted(isMuted);
                vs.setVolume(volumeLevel);
            }
            catch (Exception e)
            {
                // Any exception, such as a volume text that is not a number, skips both setters
                // and is only logged.
                log.error("Error getting volume", e);
            }
        }

        return vs;
    }

    @Override
    public final boolean isRunning()
    {
        return false;
    }

    @Override
    public final boolean isReady()
    {
        return false;
    }

    @Override
    public final boolean isAttached()
    {
        return false;
    }

    @Override
    public final boolean isNativeAvailable()
    {
        return DependencyChecker.isPactlAvailable();
    }

    @Override
    public final void setLocked(boolean value)
    {
    }

    @Override
    public final void setEnabled(boolean value)
    {
    }

    /*
     * This method clears the Clipboard.
     */
    private static void clearClipboard2()
    {
        // Replaces the system clipboard contents with an empty string; a null owner means no
        // callback when the contents are later replaced.
        StringSelection selection = new StringSelection("");
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(selection, null);
    }

    /*
     * Passes a status message on to the application context.
     */
    public static void logMessage(String message)
    {
        AppContext.getInstance().showStatusMessage(message);
    }
}
