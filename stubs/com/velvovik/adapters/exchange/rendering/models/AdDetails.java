// Stands in for the in-house exchange renderer (com.velvovik.adapters.exchange): the details of a loaded creative.
package com.velvovik.adapters.exchange.rendering.models;

public class AdDetails {
}
