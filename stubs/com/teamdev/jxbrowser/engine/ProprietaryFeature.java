// Stand-in for the embedded browser library: the codecs the program enables (recorded only).
package com.teamdev.jxbrowser.engine;

public enum ProprietaryFeature {
    AAC,
    H_264,
    HEVC
}
