/*
 * Holds a cached banner's price and optional view so callers can check availability and show it;
 * show() wraps the view with its size and screen utilities, or builds an internal error when there
 * is no view, pushes that result onto the AdDisplay event stream, and returns the same AdDisplay.
 */
package com.fyber.fairbid

import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.utils.ScreenUtils
import kotlin.lazy

class AmazonCachedBannerAd(
    private val price: Double,
    private val adView: DTBAdView?,
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils,
    private val adDisplay: AdDisplay
) : CachedAd {

    // Price scaled down by 1000, computed once on first access
    private val dollarPriceLazy = lazy {
        price / 1000.0
    }

    override fun getPrice(): Double = price

    /**
     * Availability depends only on whether a view was supplied.
     */
    override fun isAvailable(): Boolean = adView != null

    override fun show(): AdDisplay {
        Logger.debug("AmazonCachedBannerAd - ${::show.name}() called")
        val result = adView?.let {
            DisplayResult(AmazonBannerWrapper(it, width, height, screenUtils))
        } ?: DisplayResult(
            DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                "There's no banner to be shown",
                RequestFailure.INTERNAL
            )
        )
        // Listeners on the stream receive the result even when it is the no-banner error.
        adDisplay.displayEventStream.sendEvent(result)

        return adDisplay
    }

    override fun getPriceInDollars(): Double {
        // For example, a price of 2500.0 gives 2.5.
        return dollarPriceLazy.value
    }
}
