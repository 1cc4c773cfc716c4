// Stands in for AppLovin MAX (com.applovin.mediation): an error of a load or display.
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
