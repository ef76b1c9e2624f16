package com.melvivik.testnav.natives;

import com.melvivik.testnav.AppFailure;
import com.melvivik.testnav.ControllerApi;
import com.melvivik.testnav.model.AudioState;

/**
 * The platform services behind the application: the native controller's calls and the system
 * checks, audio and text suggestion settings around them.
 */
public interface NativeProvider extends ControllerApi
{
    void setDebugConsoleVisible(boolean showDebugConsole);

    String getActiveProcessName();

    boolean isAppFullscreen() throws AppFailure;

    boolean isAudioAvailable();

    AudioState getVolume();

    AudioState setVolume(Integer level, Boolean mute);

    void setMute(boolean state);

    void startVolumeMonitor();

    void stopVolumeMonitor();

    boolean isVirtualMachine();

    boolean isRemoteDesktopActive();

    boolean isScreenCaptureActive();

    boolean hasMultipleMonitors();

    boolean areTextSuggestionsDisabled();

    void setTextSuggestionsDisabled(boolean disabled);
}
