package com.tormeria.beautylibrary.security;

import java.security.GeneralSecurityException;

/**
 * A secret that turns text into cipher text and back.
 */
public interface MHSecret {

    /**
     * Returns text as cipher text, which decrypt must turn back.
     */
    String encrypt(String text) throws GeneralSecurityException;

    String decrypt(String text) throws GeneralSecurityException;
}
