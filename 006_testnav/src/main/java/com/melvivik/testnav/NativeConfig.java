/*
 * A plain settings holder for a window name, a lost-focus method name and an assessment-mode
 * switch.
 */
package com.melvivik.testnav;

public class NativeConfig {
    private String windowName;
    private String lostFocusMethodName;
    /**
     * Stays false until setUseAssessmentMode is called.
     */
    private boolean useAssessmentMode = false;

    public NativeConfig() {
    }

    public String getWindowName() {
        return this.windowName;
    }

    public void setWindowName(String windowName) {
        this.windowName = windowName;
    }

    public String getLostFocusMethodName() {
        return this.lostFocusMethodName;
    }

    public void setLostFocusMethodName(String lostFocusMethodName) {
        this.lostFocusMethodName = lostFocusMethodName;
    }

    public boolean getUseAssessmentMode() {
        return this.useAssessmentMode;
    }

    public void setUseAssessmentMode(boolean useAssessmentMode) {
        this.useAssessmentMode = useAssessmentMode;
    }

}
