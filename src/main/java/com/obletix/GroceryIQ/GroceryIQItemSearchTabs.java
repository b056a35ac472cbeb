/*
 * Shows two search screens in a tab host whose tab strip is hidden, so only one screen is visible
 * at a time and tab changes happen in code. The name search tab receives the launching intent's
 * data and its FIRST_CHARACTER extra. The barcode tab receives a full copy of the launching intent
 * when its action is ADD_ITEM, and otherwise only the data. The two public methods add or remove a
 * tab-change listener supplied by the barcode activity.
 */
package com.obletix.GroceryIQ;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

public class GroceryIQItemSearchTabs extends TabActivity {
	private TabHost mTabHost = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_search_tabs);
		getTabWidget().setVisibility(View.GONE);
		mTabHost = getTabHost();
		Resources r = getResources();

		Intent intent = getIntent();
		// Null checks let a missing intent or action fall through to false, which opens the name
		// tab first.
		final boolean startScanFirst = (intent != null && intent.getAction() != null
				&& intent.getAction().equals("com.obletix.GroceryIQ.action.ADD_ITEM"));

		String tabName = r.getString(R.string.name_search_tab_name);
		Drawable tabIcon = r.getDrawable(android.R.drawable.ic_search_category_default);
		// The extra defaults to -1 when it is absent and is passed on unchanged.
		int firstChar = getIntent().getIntExtra("FIRST_CHARACTER", -1);

		mTabHost.addTab(mTabHost.newTabSpec("tab_name_search")
				.setIndicator(tabName, tabIcon)
				.setContent(new Intent(this, GroceryIQItemBrandSearchActivity.class)
								.setData(getIntent().getData())
								.putExtra("FIRST_CHARACTER", firstChar)));

		tabName = r.getString(R.string.upc_search_tab_name);
		tabIcon = r.getDrawable(R.drawable.ic_barcode);
		mTabHost.addTab(mTabHost.newTabSpec("tab_upc_search")
				.setIndicator(tabName, tabIcon)
				.setContent(startScanFirst ?
						new Intent(intent).setClass(this, GroceryIQItemUPCSearchActivity.class) :
							new Intent(this, GroceryIQItemUPCSearchActivity.class)
								.setData(getIntent().getData())));

		// Index 1 is the barcode tab because it was added second; reordering the addTab calls
		// would change this mapping.
		mTabHost.setCurrentTab(startScanFirst ? 1 : 0);
	}

	public void setStartScanOnBarcodeStart() {
		if(mTabHost != null) {
			mTabHost.setOnTabChangedListener(GroceryIQItemUPCSearchActivity.getTabChangedListener(this));
		}
	}

	public void resetStartScanOnBarcodeStart() {
		// There is no null check here, unlike the setter above, so this must run after onCreate
		// has set the tab host.
		mTabHost.setOnTabChangedListener(null);
	}
}
