package com.obletix.GroceryIQ.app;

/**
 * Receives the events forwarded by ActionSearchViewEventListener
 */
public interface ActionSearchViewListener {

    /**
     * @see OnCloseListener.onClose()
     */
    public boolean onSearchViewClose();

    /**
     * @see OnQueryTextListener.onQueryTextSubmit()
     */
    public boolean onSearchViewQueryTextSubmit(String query);

    /**
     * @see OnQueryTextListener.onQueryTextChange()
     */
    public boolean onSearchViewQueryTextChange(String newText);
}
