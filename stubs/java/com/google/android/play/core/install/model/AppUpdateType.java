// Stand-in for the store's in-app update types; not the real code.
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int IMMEDIATE = 1;
}
