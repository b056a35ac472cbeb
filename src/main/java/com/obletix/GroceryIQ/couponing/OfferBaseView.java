/*
 * A row view for one offer: it keeps the offer's row id, offer id and an optional image URI, and
 * shows one line of offer text. The text view is only looked up in onFinishInflate, so
 * initFromOfferData must run after inflation.
 */
package com.obletix.GroceryIQ.couponing;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obletix.GroceryIQ.R;

public class OfferBaseView extends RelativeLayout
{
   protected String mTargetImageUri;  // url of image, if any

   private long  mOfferId;

   protected TextView mL2 = null;

   /**
    * Stays -1 until initFromOfferData sets it; getRowId returns it.
    */
   protected long    mId = -1 ;

   public OfferBaseView(Context context)
   {
      super(context);
   }

   public OfferBaseView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public OfferBaseView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }


   public void initFromOfferData(long id, long offerId, String l1, String l2, String value, String l3)
   {
      mId = id ;
      mOfferId = offerId;

      //set l1, l2, etc. text
      String text = TextUtils.isEmpty(l2) ? l1 : l2; //favor L2 instead of L1
      // For example, "Save $1<br>on two" shows as two lines.
      text = text.replace("<br>", "\n");
      mL2.setText(text);
   }

   @Override
   protected void onFinishInflate()
   {
      super.onFinishInflate();
      // The field named L2 holds the pod_l1 view.
      mL2 = (TextView) findViewById(R.id.pod_l1);
   }

   public String getTargetImageUri()
   {
      return mTargetImageUri;
   }

   public void setTargetImageUri(String targetImageUri)
   {
      mTargetImageUri = targetImageUri;
   }

   public long getOfferId()
   {
      return mOfferId;
   }

   public long getRowId()
   {
      return mId;
   }

}
