/*
 * Declares an empty class with no fields or methods.
 */
package com.tormeria.beautylibrary.manager;

public class MHBeautyProxy {
}
