/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this
 * app calls. It fetches no ad; a loaded AdView shows a plain box of its size. Callbacks run on the
 * main thread.
 */
package com.google.ads.mediation.admob;

/** Names the network whose extras a request carries ("npa" asks for non-personalized ads). */
public class AdMobAdapter {
}
