/*
 * Store lookup by postal code or by location, plus parsing loaded stores into a list.
 */
package com.obletix.GroceryIQ;

import android.location.Location;

import java.util.ArrayList;

public interface LoadStores {
    public abstract int loadStores(String postalCode);

    public abstract int loadStores(Location location);

    public ArrayList<Store> parseStores();
}
