/*
 * Plain mutable record of one program, with zeroed defaults, a category id of -1 and a non-null,
 * empty coupon id list.
 */
package com.obletix.mobile.couponing;

import java.util.ArrayList;

public class ProgramEntity {
    public long id = 0;
    public int type = 0;
    public String imgUrl = "";
    public long startDate = 0;
    public long endDate = 0;
    public long categoryId = -1;
    
    public ArrayList<String> couponIds;
    
	public ProgramEntity() {
		couponIds = new ArrayList<String>();
	}
}
