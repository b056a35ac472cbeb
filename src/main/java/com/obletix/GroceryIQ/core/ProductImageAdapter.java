package com.obletix.GroceryIQ.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obletix.GroceryIQ.ProductImageCache;

import java.util.ArrayList;

/**
 * BaseAdapter derivative that is optimized to assign product images to the source objects after
 * loading by the background image loading task.
 *
 * @param <T> the source object type
 */
public abstract class ProductImageAdapter<T> extends BaseAdapter
    implements ProductImageLoadRequest.Listener {

  /**
   * Collection of objects this adapter is backed by.
   */
  private ArrayList<AdapterItem> mAdapterItems = new ArrayList<AdapterItem>();

  /**
   * Activity user interface context
   */
  private Context mContext;

  /**
   * When set, images are downloaded when calling {@code add()} rather than just showing
   * what is currently in the cache. The downside of immediate download is an increase in network
   * traffic.
   */
  private boolean mDownloadImagesOnAdd = false;

  /**
   * Derivative sets this to control what images it wants to adapt
   */
  private int mImageSize = 0;

  /**
   * {@code View} creation helper
   */
  private LayoutInflater mLayoutInflater;

  /**
   * UI resource to control {@code View} {@code inflate()} for a single list item
   */
  private int mResource;

  /**
   * UI resource to control {@code View} {@code inflate()} for a drop down list item
   */
  private int mDropDownResource;

  /**
   * Product image cache instance
   */
  private ProductImageCache mImageCache;

  /**
   * Base adapter constructor.
   *
   * @param context application context
   * @param resource for list item view creation
   * @param dropDownResource for drop down list item view creation
   */
  public ProductImageAdapter(Context context, int resource, int dropDownResource) {
    mContext = context;
    this.mResource = resource;
    this.mDropDownResource = dropDownResource;
    mLayoutInflater = (LayoutInflater) mContext.getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    // The cache is fetched with the application context, so the shared instance does not keep this
    // activity context alive.
    mImageCache = ProductImageCache.getInstance(mContext.getApplicationContext());
  }

  /**
   * Adds object to the in memory collection
   *
   * @param object the instance of the object
   * @param upc a {@code String} UPC to be used for image assignment
   */
  public void add(T object, String upc) {
    AdapterItem item = new AdapterItem(object, upc);
    // This runs before the item is stored, so a cached bitmap is assigned to the object at once.
    // Without download mode, a cache miss leaves the object without an image until
    // downloadImages() is called.
    findImageForItem(item, mDownloadImagesOnAdd);
    mAdapterItems.add(item);
  }

  /**
   * Derivative should return true if the image for a {@code T} object is
   * assigned, such as in the case where a convertView is being reused
   */
  public abstract boolean isImageAssigned(T object);

  /**
   * Assigns the image to the object
   */
  public abstract void assignImage(T object, Bitmap image);

  /**
   * Bind the UI for the object
   */
  public abstract void bindView(int position, View view);

  /**
   * Bind the list drop down UI for the object
   */
  public abstract void bindDropDownView(int position, View view);

  private View createViewFromResource(int position, View convertView, ViewGroup parent,
      int resource) {
    View view;

    if (convertView == null) {
      // attachToRoot is false because the AdapterView adds the returned row itself.
      view = mLayoutInflater.inflate(resource, parent, false);
    } else {
      view = convertView;
    }

    return view;
  }

  /**
   * Tells the cache to retrieve any missing images for the items whose image is not yet
   * assigned.
   */
  public void downloadImages() {
    for (AdapterItem item : mAdapterItems) {
      // Only unassigned objects are looked up. An object still waiting on an earlier request is
      // unassigned too, so calling again queues another request for it.
      if (!isImageAssigned(item.Item)) {
        findImageForItem(item, true);
      }
    }
  }

  /**
   * Locates the image in the product cache
   *
   * @param item the {@code AdapterItem} to search for
   */
  private void findImageForItem(AdapterItem item, boolean downloadIfNotFound) {
    // Items with a null or empty UPC are never looked up or downloaded.
    if (!TextUtils.isEmpty(item.UPC)) {
      // mImageSize is part of the lookup key, so setImageSize() must run before add() or
      // downloadImages() to affect these items.
      Bitmap bitmap = mImageCache.getProductImageForUPC(item.UPC, mImageSize);

      if (bitmap != null) {
        assignImage(item.Item, bitmap);
      } else if (downloadIfNotFound) {
        ProductImageLoadRequest request = new ProductImageLoadRequest(item.Item, item.UPC);
        // The request holds this adapter only weakly, so callbacks stop once nothing else keeps
        // the adapter alive.
        request.setImageLoadListener(this);
        mImageCache.requestImageLoad(request, mImageSize);
      }
    }
  }

  @Override
  public int getCount() {
    return mAdapterItems.size();
  }

  @Override
  public T getItem(int position) {
    return mAdapterItems.get(position).Item;
  }

  @Override
  public long getItemId(int position) {
    // Every row reports id 0, so rows are told apart by position only.
    return 0;
  }

  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
    View view = createViewFromResource(position, convertView, parent, mDropDownResource);
    bindDropDownView(position, view);
    return view;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = createViewFromResource(position, convertView, parent, mResource);
    bindView(position, view);
    return view;
  }

  /**
   * A failed load leaves the object unassigned, so a later downloadImages() call tries it again.
   */
  @Override
  public void onImageLoadError(ProductImageLoadRequest request) {

  }

  @Override
  public void onImageLoaded(ProductImageLoadRequest request) {
    // The bitmap is read back from the cache at the same size rather than taken from the request.
    // If it is absent, nothing is assigned.
    Bitmap bitmap = mImageCache.getProductImageForUPC(request.getRequestedUPC(), mImageSize);

    if (bitmap != null) {
      // The key is the T object that findImageForItem placed in the request, so this unchecked
      // cast matches.
      assignImage((T)request.getKey(), bitmap);
    }
  }

  /**
   * Controls when the adapter attempts to load images. If {@code true}, will immediately load
   * images when calling {@code add()}. Images already in the local cache are used without
   * downloading. Defaults to {@code false}.
   *
   * @param downloadImagesOnAdd
   */
  public void setDownloadImagesOnAdd(boolean downloadImagesOnAdd) {
    this.mDownloadImagesOnAdd = downloadImagesOnAdd;
  }

  /**
   * Derivative implementations should set this if they want to work with images at a certain size
   *
   * @param imageSize requested image size
   */
  public void setImageSize(int imageSize) {
    this.mImageSize = imageSize;
  }

  /**
   * Used to associate items in memory with asset lookup keys
   */
  private class AdapterItem {

    /**
     * The adaptee object
     */
    T Item;

    /**
     * A {@code String} UPC to use for image asset lookup
     */
    String UPC;

    public AdapterItem(T item, String upc) {
      this.Item = item;
      this.UPC = upc;
    }
  }

  /**
   * Provides a hook for the listener to be notified of image loads
   */
  public interface ImageLoadListener {

    void onImageLoaded();
  }
}
