package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.obletix.GroceryIQ.ProductImageCache;
import com.obletix.GroceryIQ.R;
import com.obletix.GroceryIQ.core.FTSItemRecord;
import com.obletix.GroceryIQ.core.ProductImageLoadRequest;
import com.obletix.mobile.userdata.UserDataTableDefs;

/**
 * Supplies the product name, description and image for the item detail screen. A missing image is
 * loaded in the background, and the host is told when it arrives.
 */
public class ProductHandler extends DetailHandler implements ProductImageLoadRequest.Listener {

    private String mProductName;
    private String mProductDescription;
    private Bitmap mProductImage = null;

    private ProductImageCache mImageCache;
    private ProductImageLoadRequest mImageLoadRequest;

    public ProductHandler(Context context) {
        super(context);

        // The application context goes to the image cache so the cache is not tied to this screen.
        Context appContext = mContext.getApplicationContext();

        mImageCache = ProductImageCache.getInstance(appContext);
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailHandler#getLayout()
     */
    public int getLayout() {
        return R.layout.item_detail_product_view;
    }

    /**
     * @return the mProductName
     */
    public String getProductName() {
        return mProductName;
    }

    /**
     * @return the mProductDescription
     */
    public String getProductDescription() {
        return mProductDescription;
    }

    /**
     * @return the mProductImage
     */
    public Bitmap getProductImage() {
        return mProductImage;
    }

    /* (non-Javadoc)
     * @see com.obletix.GroceryIQ.itemdetails.DetailHandler#refreshData()
     */
    @Override
    public void refreshData() {
        //defer
        super.refreshData();

        //store the product name
        mProductName =  mCursor.getString(mCursor.getColumnIndexOrThrow(
                                            UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE));

        //store the product description
        mProductDescription =  mCursor.getString(mCursor.getColumnIndexOrThrow(
                                                    UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE));


        //get the fts item record from the cursor
        FTSItemRecord itemData = new FTSItemRecord(mCursor, mContext);
        if (itemData != null)
        {
            //get the upc
            String itemUPC = itemData.getUPC();
            // Without a UPC no image is looked up or requested.
            if (!TextUtils.isEmpty(itemUPC))
            {
                //try to get the product image
                mProductImage = mImageCache.getProductImageForUPC(itemUPC, 1);

                //check if the image wasn't available in memory cache
                if (mProductImage == null)
                {
                    //fall back to the other cached image size while the image loads
                    mProductImage = mImageCache.getProductImageForUPC(itemUPC, 0);

                    //check if there's already a request in progress
                    if (mImageLoadRequest != null)
                    {
                        //we are about to replace this so deregister the listener
                        mImageLoadRequest.setImageLoadListener(null);
                    }

                    //create an image request
                    mImageLoadRequest = new ProductImageLoadRequest(itemUPC, itemUPC);

                    //we want to be notified when the image is finished
                    mImageLoadRequest.setImageLoadListener(this);

                    //request this image to be loaded
                    mImageCache.requestImageLoad(mImageLoadRequest, 1);
                }
            }
        }
    }//END refreshData

    /**
     * @param productName the mProductName to set
     */
    public void setProductName(String productName) {
        mProductName = productName;
    }

    @Override
    public void writeData(ContentValues cv) {
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE, mProductName);
        // The brand column gets the product name too, so an edited name replaces both.
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND, mProductName);
    }

    @Override
    public void writeDataForFavorites(ContentValues cv) {
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE, mProductName);
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_BRAND, mProductName);
        // Favorites also store the description; writeData does not.
        cv.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYSUBTITLE, mProductDescription);
    }

    /**
     * The image is read back from the cache at size 1, the same size refreshData asks for. The
     * host is only notified if the cache now holds it.
     */
    public void onImageLoaded(ProductImageLoadRequest request) {
        //nothing to track anymore
        mImageLoadRequest = null;

        //pull out the image
        mProductImage = mImageCache.getProductImageForUPC(request.getRequestedUPC(), 1);
        if (mProductImage != null)
        {
            //notify the host that the image here has changed
            notifyHost(8);
        }
    }

    /**
     * On error mImageLoadRequest stays set, so onDestroy still detaches this listener.
     */
    public void onImageLoadError(ProductImageLoadRequest request) {
        //nothing to do
    }

    @Override
    public void onDestroy() {
        // Detaching stops a late load from calling onImageLoaded on a destroyed handler.
        if (mImageLoadRequest != null){
            //we no longer want to be notified
            mImageLoadRequest.setImageLoadListener(null);
        }

        //defer
        super.onDestroy();
    }
}
