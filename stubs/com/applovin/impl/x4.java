// Stands in for AppLovin's internals (com.applovin.impl.x4): a setting key, looked up by name.
package com.applovin.impl;

public final class x4 {

    final String name;

    private x4(String name) {
        this.name = name;
    }

    public static x4 a(String name) {
        return new x4(name);
    }
}
