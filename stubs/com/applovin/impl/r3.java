// Stands in for AppLovin's internals (com.applovin.impl.r3): a class the adapter loads before reading settings.
package com.applovin.impl;

public final class r3 {
}
