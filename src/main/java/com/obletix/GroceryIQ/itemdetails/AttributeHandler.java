/*
 * Turns an item's JSON attribute data into spinner choices and writes the chosen value back to the
 * item row. getAttributeHandlers reads the attribute-choices column as an array of single-key
 * objects, or as one bare object, and parses the attribute-values column into one JSONObject. It
 * then builds one handler per choice object, and every handler from that call shares the same
 * names array and values object. Each handler takes its attribute name from its object's first
 * key, lists "-" followed by the choices, and preselects the stored value. A new selection is
 * tracked, and writeData persists it by updating the row with the whole values object.
 */
package com.obletix.GroceryIQ.itemdetails;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.obletix.GroceryIQ.R;
import com.obletix.mobile.tracking.UserActionTracking;
import com.obletix.mobile.userdata.UserDataTableDefs;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle the names and values for spinner choices related to item attributes in the ItemDetails screen.
 */
public class AttributeHandler extends DetailHandler {
    private static final String TAG = "ItemDetails.AttributeHandler";
    /**
     * The full choices array, shared by all handlers from one factory call; it is written out
     * whole only for favorites.
     */
    private JSONArray mAttributeNames;
    /**
     * Map from attribute name to chosen value, shared by sibling handlers, so a write by one
     * handler also carries the values held for the others.
     */
    private JSONObject mAttributeValues;
    /**
     * Stays null if the choice object has no keys or its first key is not a String.
     */
    private String mAttributeName;
    private ArrayAdapter<String> mAttributesAdapter;
    /**
     * Adapter position of the chosen entry; 0 is the "-" placeholder, meaning no value.
     */
    private int mCurrentSelection = 0;

    /**
     * Constructor, also used by the factory method.
     *
     * @param ctx
     *            Context for the item activity.
     * @param attributeName
     *            Attribute object, keyed by the name of the attribute.
     * @param attributeNames
     *            Array of names of attributes.
     * @param attributeValues
     *            Object containing values for attributes.
     */
    public AttributeHandler(Context ctx, JSONObject attributeName, JSONArray attributeNames, JSONObject attributeValues) {
        super(ctx);

        mAttributeNames = attributeNames;
        mAttributeValues = attributeValues;
        // initialize runs after the fields are set because it reads mAttributeValues through
        // getAttributeValue to find the preselected position.
        initialize(attributeName);
    }

    /**
     * Getter for the layout. Controlled by each subclass
     *
     * @return The layout id.
     */
    @Override
    public int getLayout() {
        return R.layout.item_detail_attribute_view;
    }

    /**
     * Factory method for creating a list of Attribute Handlers
     *
     * @param context
     *            Application context
     * @param cursor
     *            Cursor on a QueryResult
     * @return Arraylist of 1 or more handlers if item has attributes (possibly null)
     */
    public static ArrayList<AttributeHandler> getAttributeHandlers(Context context, Cursor cursor) {
        // Stays null when the choices column is empty or fails to parse, so callers must handle a
        // null list as well as an empty one.
        ArrayList<AttributeHandler> retList = null;
        JSONArray attributeNames = null;
        JSONObject attributeValues = null;
        String jsonString = cursor.getString(cursor.getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES));
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                // A leading brace means a single attribute stored as a bare object, which is
                // wrapped in a one-element array so the loop below handles both shapes; for
                // example {"Size":["S","L"]} becomes [{"Size":["S","L"]}].
                if (jsonString.charAt(0) == '{')
                {
                    attributeNames = new JSONArray();
                    JSONObject attributeObject = new JSONObject(jsonString);
                    attributeNames.put(attributeObject);
                }
                else
                {
                    attributeNames = new JSONArray(jsonString);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error reading attribute values");
                e.printStackTrace();
                return retList;
            }
            String attributeValuesString = cursor.getString(cursor
                    .getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES));
            if (!TextUtils.isEmpty(attributeValuesString)) {
                try {
                    attributeValues = new JSONObject(attributeValuesString);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Error reading attribute values");
                    e.printStackTrace();
                    return retList;
                }
            }
            // A missing values column becomes an empty object, so later get, put and remove calls
            // have an object to work on.
            if (attributeValues == null) {
                attributeValues = new JSONObject();
            }
            int numAttributeHandlers = attributeNames.length();
            retList = new ArrayList<AttributeHandler>(numAttributeHandlers);
            for (int i = 0; i < numAttributeHandlers; i++) {
                try {
                    // An element that is not an object is logged and skipped, so the list can be
                    // shorter than the array.
                    JSONObject attributeName = attributeNames.getJSONObject(i);
                    retList.add(new AttributeHandler(context, attributeName, attributeNames, attributeValues));
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Error reading attribute values");
                    e.printStackTrace();
                }
            }
        }
        return retList;
    }

    /**
     * @return the attribute name
     */
    public String getAttributeName() {
        return mAttributeName;
    }

    /**
     * @param attrName
     *            Attribute name
     * @return The (String) value of the attribute, or null if not found
     */
    private String getAttributeValue(String attrName) {
        String retVal = null;
        if (mAttributeValues != null) {
            Object o = null;
            try {
                // In org.json, get throws when the key is absent; that case is logged and the
                // method returns null.
                o = mAttributeValues.get(attrName);
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error reading attribute values");
                e.printStackTrace();
            }
            // Only String values are returned, so a number or array stored under the key also
            // reads as null.
            if (o != null && o instanceof String) {
                retVal = (String) o;
            }
        }
        return retVal;
    }

    private void initialize(JSONObject attributeName) {
        // Only the first key is used; for example {"Color":["Red","Blue"]} with stored value
        // "Blue" gives entries "-", "Red", "Blue" and selection 2.
        Iterator<String> atrIt = attributeName.keys();
        if (atrIt.hasNext()) {
            Object anObj = atrIt.next();
            if (anObj instanceof String) {
                mAttributeName = (String) anObj;

                JSONArray attributes = null;
                try {
                    attributes = attributeName.getJSONArray(mAttributeName);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Error reading attribute choices");
                    e.printStackTrace();
                }
                mAttributesAdapter = new ArrayAdapter<String>(mContext, R.layout.item_detail_activity_spinner);
                mAttributesAdapter.setDropDownViewResource(R.layout.item_detail_activity_spinner_item);
                // The placeholder at position 0 stands for no value; choosing it makes writeData
                // remove the attribute's key.
                mAttributesAdapter.add("-");
                if (attributes != null) {
                    String valueFromJSON = getAttributeValue(mAttributeName);
                    for (int k = 0; k < attributes.length(); k++) {
                        String attr = null;
                        try {
                            attr = attributes.getString(k);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSON Error reading attribute choices");
                            e.printStackTrace();
                        }
                        if (attr != null) {
                            if (TextUtils.equals(attr, valueFromJSON)) {
                                // k + 1 skips past the placeholder at position 0.
                                mCurrentSelection = k + 1;
                            }
                            mAttributesAdapter.add(attr);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the attributesAdapter
     */
    public SpinnerAdapter getAttributesAdapter() {
        return mAttributesAdapter;
    }

    /**
     * @return the current selection for the spinner
     */
    public int getCurrentSelection() {
        return mCurrentSelection;
    }

    /**
     * @param currentSelection
     *            the currentSelection to set
     */
    public void setCurrentSelection(int currentSelection) {
        // Only a real change is tracked and saved; the placeholder records a "Cleared" event, and
        // the event data pairs the name with the choice, for example "Color=Blue".
        if (currentSelection != mCurrentSelection) {
            mCurrentSelection = currentSelection;
            final String sel = mAttributesAdapter.getItem(mCurrentSelection);
            final UserActionTracking tracking = UserActionTracking.getInstance(mContext);
            final String action = (TextUtils.equals(sel, "-")) ? "ItemDetailsClearedAttributeValue"
                    : "ItemDetailsSelectedAttributeValue";
            final String label = mCursor.getString(mCursor
                    .getColumnIndexOrThrow(UserDataTableDefs.ListItemsTableDef.QUALIFIED_DISPLAYTITLE));
            final String data = String.format("%s=%s", mAttributeName, (null != sel ? sel : ""));
            tracking.trackEvent(action, label, data);
            // finalizeData and notifyHost(1) run only after the tracking event has been sent.
            finalizeData();
            notifyHost(1);
        }
    }

    @Override
    public void writeData(ContentValues itemValues) {
        // Nothing is written when the chosen entry equals the stored value, so re-saving an
        // unchanged selection does not touch the database.
        String sel = mAttributesAdapter.getItem(mCurrentSelection);
        if (sel != null && !TextUtils.equals(sel, getAttributeValue(mAttributeName))) {
            try {
                if (sel.equals("-")) {
                    mAttributeValues.remove(mAttributeName);
                } else {
                    mAttributeValues.put(mAttributeName, sel);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSON Error creating values");
                e.printStackTrace();
                // On a JSON error, neither itemValues nor the database is changed.
                return;
            }
            // The whole shared values object is serialized, so the attribute-values column keeps
            // every attribute, not just this one; the row at mItemUri is then updated directly.
            itemValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRVALUES, mAttributeValues.toString());
            mContext.getContentResolver().update(mItemUri, itemValues, null, null);
        }
    }

    @Override
    public void writeDataForFavorites(ContentValues itemValues) {
        super.writeDataForFavorites(itemValues);
        // Favorites get the full choices array rather than just this handler's attribute, so the
        // saved favorite keeps every attribute's choices.
        itemValues.put(UserDataTableDefs.ListItemsTableDef.QUALIFIED_ATTRCHOICES, mAttributeNames.toString());
    }
}
