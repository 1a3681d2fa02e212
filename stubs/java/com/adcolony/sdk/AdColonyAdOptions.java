/*
 * Stand-in for the AdColony SDK (an ad service is not rebuilt): per-request options, none used.
 */
package com.adcolony.sdk;

public class AdColonyAdOptions {
}
