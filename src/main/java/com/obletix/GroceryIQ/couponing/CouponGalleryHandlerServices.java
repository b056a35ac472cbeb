/*
 * Declares two listener getters; CouponGalleryHandler returns itself for image loads and forwards
 * clicks to its services.
 */
package com.obletix.GroceryIQ.couponing;

import android.view.View;

public interface CouponGalleryHandlerServices {
  public abstract CouponGalleryAdapter.ImageLoadListener getImageLoadListener();

  public abstract View.OnClickListener getOnClickListener();
}
