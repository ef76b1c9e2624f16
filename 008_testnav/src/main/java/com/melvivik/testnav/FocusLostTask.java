package com.melvivik.testnav;

/**
 * Update secure browser state task that is called when the application loses focus.
 *
 */
final class FocusLostTask implements Runnable {

    /**
     * Main listener class.
     */
    private FocusListener listener;

    /**
     * Constructor.
     *
     * @param lsnr main FocusListener object
     */
    FocusLostTask(FocusListener lsnr) {
        listener = lsnr;
    }

    /**
     * Each run forces a lose focus update.
     *
     */
    @Override
    public void run() {
        try {
            TestNav.logger.info("msg=\"Lost focus detected from Java.\"");
            // Security is released on every focus loss. An AppFailure is logged and swallowed, so
            // this task never throws to its executor.
            listener.nav.controller.releaseSecurity();
        } catch (AppFailure e) {
            TestNav.logger.error(e.getMessage());
        }
    }

}
