/*
 * Returns a new OkHttpUtils on each call and keeps no shared instance.
 */
package com.evrefen.android.logan.java.impl;

import com.evrefen.android.logan.java.http.OkHttpUtils;

class RzOkHttpFactory {

    public static OkHttpUtils createHttpInstance() {
        return new OkHttpUtils();
    }


}
