// Stand-in for the embedded browser library: a promise that is already resolved with its values.
package com.teamdev.jxbrowser.js;

import java.util.function.Function;

public class JsPromise extends JsObject {

    private final Object[] values;

    public JsPromise(Object... values) {
        this.values = values;
    }

    public JsPromise then(Function<Object[], Object> onFulfilled) {
        onFulfilled.apply(values.clone());
        return this;
    }
}
