/*
 * Builds the FeaturedPrograms request and parses its answer. Each record the inherited record
 * handler passes to onRecord becomes one ProgramEntity, appended in response order to the list
 * that getProgramEntities returns once parsing ends.
 */
package com.obletix.mobile.couponing;

import android.text.TextUtils;

import com.obletix.mobile.networking.NetworkHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Asks the coupon server for the featured (sponsored) programs.
 */
public class FeaturedProgramsMessage {

	public static class Request extends NetworkHandler.SimpleRequest {
		@Override
		public String getOperationName() {
			return "FeaturedPrograms";
		}

		@Override
		public String getTargetURI() {
			return NetworkHandler.COUPONWEB_URL + NetworkHandler.COUPONWEB_CONTEXT + getOperationName();
		}
	}

	public static class Response extends RecordListResponse {
		private ArrayList<ProgramEntity> mProgramEntities = new ArrayList<ProgramEntity>();

		public ArrayList<ProgramEntity> getProgramEntities() {
			return mProgramEntities;
		}

		@Override
		protected void onRecord(HashMap<String, String> record) {
			ProgramEntity program = new ProgramEntity();
			program.id = number(record, "id", 0);
			program.type = (int) number(record, "type", 0);
			program.imgUrl = text(record, "imgUrl");
			program.startDate = number(record, "startDate", 0);
			program.endDate = number(record, "endDate", 0);
			// A missing or blank categoryId gives -1, while the other numbers fall back to 0;
			// non-numeric text makes the parse throw.
			program.categoryId = number(record, "categoryId", -1);
			// The offer ids come as one comma-separated text, e.g. "12,34".
			for (String couponId : TextUtils.split(text(record, "couponIds"), ",")) {
				// Entries are trimmed and blank ones dropped, so " 12, ,34" gives "12" and "34"; a
				// missing element gives no ids.
				if (couponId.trim().length() > 0) {
					program.couponIds.add(couponId.trim());
				}
			}
			mProgramEntities.add(program);
		}
	}
}
