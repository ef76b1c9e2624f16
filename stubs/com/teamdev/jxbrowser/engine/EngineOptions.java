// Stand-in for the embedded browser library: the engine settings, kept as text for the log (and the debugging port).
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class EngineOptions {

    private final String settings;
    final int remoteDebuggingPort;

    private EngineOptions(Builder builder) {
        this.settings = String.join(", ", builder.settings);
        this.remoteDebuggingPort = builder.remoteDebuggingPort;
    }

    public static Builder newBuilder(RenderingMode renderingMode) {
        return new Builder(renderingMode);
    }

    @Override
    public String toString() {
        return settings;
    }

    public static final class Builder {

        private final List<String> settings = new ArrayList<>();
        private int remoteDebuggingPort;

        private Builder(RenderingMode renderingMode) {
            settings.add("renderingMode=" + renderingMode);
        }

        private Builder add(String setting) {
            settings.add(setting);
            return this;
        }

        public Builder disableSandbox() {
            return add("sandbox=off");
        }

        public Builder enableProprietaryFeature(ProprietaryFeature feature) {
            return add("feature=" + feature);
        }

        public Builder chromiumDir(Path dir) {
            return add("chromiumDir=" + dir);
        }

        public Builder userAgent(String userAgent) {
            return add("userAgent=" + userAgent);
        }

        public Builder addSwitch(String chromiumSwitch) {
            return add("switch=" + chromiumSwitch);
        }

        public Builder remoteDebuggingPort(int port) {
            remoteDebuggingPort = port;
            return add("remoteDebuggingPort=" + port);
        }

        public Builder enableAutoplay() {
            return add("autoplay=on");
        }

        public Builder language(Language language) {
            return add("language=" + language);
        }

        public EngineOptions build() {
            return new EngineOptions(this);
        }
    }
}
