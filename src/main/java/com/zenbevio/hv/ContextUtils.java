/*
 * Declares a static method that takes a Context and has an empty body.
 */
package com.zenbevio.hv;

import android.content.Context;

public class ContextUtils {
    static public void c(Context ctx) {
    } 
}
