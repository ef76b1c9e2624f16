/*
 * Connects the LockProvider interface to native libraries that manage the test window, security
 * state, a process blacklist and the keyboard. The static initializer loads those libraries
 * according to the architecture. Some methods do other work than their names suggest: setUseHttps
 * switches native security, startHttpServer and getVersion use the foreground process name, and
 * checkUrls looks for running processes by image name. The enabled flag starts true and turns
 * false once checkUrls finds a listed process; isHttpsEnabled reports it.
 */
package com.melvivik.testnav;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.slf4j.LoggerFactory;

public class NativeSecurityHook
implements LockProvider {
    private boolean enabled = true;

    @Override
    public native int showTNWindow(String windowName);

    @Override
    public native int closeTNWindow();

    public native int setSecurityEnabled(boolean securityEnabled, String classId);

    @Override
    public native int setBlackList(Object[] blackList);

    @Override
    public native int checkForBlackList();

    public native int disabledKeyboard();

    public native String getForegroundProcessName();

    @Override
    public final void setUseHttps(boolean b) {
        // Passes the flag and an identifier computed for this class to the native
        // setSecurityEnabled; the native result code is discarded.
        setSecurityEnabled(b, ClassIdentifier.identify(this.getClass()));
    }

    @Override
    public final void startHttpServer() {
        AppController.getInstance().evaluate(getForegroundProcessName());
    }

    public static void notifyProcess(String s) {
        AppController.getInstance().evaluate(s);
    }

    @Override
    public final String getVersion() {
        return getForegroundProcessName();
    }

    /**
     * Runs Windows tasklist filtered by each image name in turn. tasklist prints its "Image Name"
     * header only when a process matches, so that text marks a hit. At the first hit the flag is
     * cleared, the keyboard is disabled and true is returned. Non-blank error output replaces
     * stdout, and any exception returns false.
     */
    @Override
    public final boolean checkUrls(String[] ss) {
        try {
            for(int i = 0; i < ss.length; ++i) {
                String errors;
                Process process = Runtime.getRuntime().exec(new String[] {"tasklist", "/FI", "imagename eq " + ss[i]});
                String errorText = (errors = NativeSecurityHook.readStream(process.getErrorStream())).trim().length() > 0 ? "ERROR " + errors : "";
                String output;
                if(errorText.length() > 0) {
                    output = errorText;
                } else {
                    output = NativeSecurityHook.readStream(process.getInputStream());
                }
                if(output.indexOf("Image Name") == -1) continue;
                this.enabled = false;
                disabledKeyboard();
                return true;
            }
            return false;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @SneakyThrows
    private static String readStream(InputStream inputStream) {
        StringBuffer stringBuffer = new StringBuffer();

        try {
            int n;
            while((n = inputStream.read()) != -1) {
                stringBuffer.append((char)n);
            }
        }
        catch(IOException iOException) {
            iOException.printStackTrace();
            throw new Exception("Exception :" + iOException.getMessage());
        }
        return stringBuffer.toString();
    }

    @Override
    public final boolean isHttpsEnabled() {
        return this.enabled;
    }

    static {
        LoggerFactory.getLogger(NativeSecurityHook.class);
        // Any os.arch containing "64" loads the 64-bit library pair; otherwise the 32-bit pair is
        // loaded.
        if(System.getProperty("os.arch").indexOf("64") != -1) {
            System.loadLibrary("TNHK64");
            System.loadLibrary("TNCTRL64");
        }else {
            System.loadLibrary("TNHK");
            System.loadLibrary("TNCTRL");
        }
    }

}
