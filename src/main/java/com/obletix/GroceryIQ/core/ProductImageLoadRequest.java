package com.obletix.GroceryIQ.core;

import com.obletix.GroceryIQ.ProductImageCache;

import java.lang.ref.WeakReference;

/**
 * Carries a UPC and a caller key through ProductImageCache and reports back to at most one weakly
 * held listener.
 */
public class ProductImageLoadRequest implements ProductImageCache.LoadRequest {

    /**
     * Maintains a weak reference to our listener, so we don't hang on to the owner of the
     * listener and incur a memory leak.
     */
    private WeakReference<Listener> mListener;

    /**
     * The invoker specified key
     */
    private Object mKey;

    /**
     * {@code String} UPC of the product image to load
     */
    private String mUpc;

    /**
     * Creates a request to retrieve the image and associates with a key object.
     *
     * @param key the invokers reply key object
     * @param upc {@code String} UPC of desired product image
     */
    public ProductImageLoadRequest(Object key, String upc) {
        mKey = key;
        mUpc = upc;
    }

    /**
     * All requests use the same priority.
     * @return 5
     */
    @Override
    public int getPriority() {
        // The same value is used for every request, so priority never distinguishes one of these
        // requests from another.
        return 5;
    }

    /**
     * Retrieves the user specified key associated with this load request. The invoker uses this
     * to associate the loaded image with their UI objects.
     *
     * @return {@code Object} original user specified reference object
     */
    public Object getKey() {
        return mKey;
    }

    @Override
    public String getRequestedUPC() {
        return mUpc;
    }

    @Override
    public void onImageLoadFailed() {
        // don't use strong references for this reply otherwise they might bind to the thread
        // holding the image loader....
        Listener listener = mListener != null ? mListener.get() : null;
        if (listener != null) {
            // No callback is made when no listener was set or the listener has been collected.
            listener.onImageLoadError(this);
        }
    }

    @Override
    public void onImageLoadSuccessful() {
        // don't use strong references for this reply otherwise they might bind to the thread
        // holding the image loader....
        Listener listener = mListener != null ? mListener.get() : null;
        if (listener != null) {
            listener.onImageLoaded(this);
        }
    }

    /**
     * Registers for load activity information about the requested product image UPC
     *
     * @param listener {@code Listener} instance
     */
    public void setImageLoadListener(Listener listener) {
        // This replaces any earlier listener, so only the last one set is notified.
        mListener = new WeakReference<Listener>(listener);
    }

    /**
     * Optional product load listener callback. this instance should be implemented by the user
     * component if it wants to take action upon load completion
     */
    public interface Listener {
        void onImageLoaded(ProductImageLoadRequest request);
        void onImageLoadError(ProductImageLoadRequest request);
    }
}
