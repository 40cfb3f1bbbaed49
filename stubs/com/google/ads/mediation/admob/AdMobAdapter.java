// Stand-in for Google Mobile Ads (not served here): it does no network work.
package com.google.ads.mediation.admob;

/** Only names the adapter whose extras an ad request carries. */
public final class AdMobAdapter {
}
