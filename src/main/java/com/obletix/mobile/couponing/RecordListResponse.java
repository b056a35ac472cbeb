package com.obletix.mobile.couponing;

import com.obletix.mobile.networking.NetworkHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.HashMap;

/**
 * A response that, besides the values, holds a list of records: each child of a list element
 * (e.g. &lt;Offers&gt;&lt;Offer&gt;...&lt;/Offer&gt;&lt;/Offers&gt;) is one record, whose leaf
 * children (element name to text) are handed to onRecord.
 */
abstract class RecordListResponse extends NetworkHandler.SimpleResponse {

	protected abstract void onRecord(HashMap<String, String> record);

	@Override
	protected DefaultHandler getResponseHandler() {
		return new RecordHandler();
	}

	static String text(HashMap<String, String> record, String key) {
		String value = record.get(key);
		return value == null ? "" : value;
	}

	static long number(HashMap<String, String> record, String key, long absent) {
		String value = record.get(key);
		return (value == null || value.trim().length() == 0) ? absent : Long.parseLong(value.trim());
	}

	private class RecordHandler extends ValueHandler {
		private HashMap<String, String> mRecord;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			if (mDepth == 3) {
				mRecord = new HashMap<String, String>();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (mDepth == 4 && mRecord != null) {
				mRecord.put(name(localName, qName), mText.toString());
			} else if (mDepth == 3 && mRecord != null) {
				onRecord(mRecord);
				mRecord = null;
			}
			super.endElement(uri, localName, qName);
		}
	}
}
