// Stand-in for the embedded browser library: a page function; a call from Java is logged with its arguments.
package com.teamdev.jxbrowser.js;

import java.util.Arrays;

public class JsFunction extends JsObject {

    public void invokeAsync(JsObject thisObject, Object... args) {
        LOG.info("invokeAsync: {}", Arrays.toString(args));
    }
}
