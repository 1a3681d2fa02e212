/*
 * Stand-in for Google's consent library (not served): the choices a person can make.
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
