// Stand-in for the analytics service's tracker (not rebuilt): it sends nothing.
package com.google.android.gms.analytics;

/**
 * Has no methods, unlike the library's Tracker.
 */
public class Tracker {
}
