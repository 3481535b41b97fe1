/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: no ad service is reached.
 * The stand-in's loads never fail, so none is made.
 */
package com.google.android.gms.ads;

public class LoadAdError { }
