/*
 * Stand-in for com.tormeria.kalle.simple.cache.CacheMode of the HTTP library com.tormeria.kalle (not served by any
 * registry): the one mode this project uses.
 */
package com.tormeria.kalle.simple.cache;

public enum CacheMode {
    /** Always from the network, never from a cache. */
    NETWORK
}
