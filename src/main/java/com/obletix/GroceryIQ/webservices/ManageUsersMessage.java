/*
 * Fetches the members of the user's sync group. The request carries only the UserID given to
 * setUserId. The response's SAX handler builds one User per userSync element, fills its fields
 * from the child elements, and appends it to mUsers in document order. Callers read the result
 * through getUsers after the parse.
 */
package com.obletix.GroceryIQ.webservices;

import com.obletix.GroceryIQ.ManageUsersActivity.User;
import com.obletix.mobile.networking.NetworkHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Members of the user's sync group: posts UserID to operation "ManageUsers". Answer: Status ("OK")
 * and one &lt;userSync&gt; per member with UserID, NID, DeviceID, SyncEnabled, Email,
 * SyncingSinceDate.
 */
public class ManageUsersMessage {

    public static class Request extends NetworkHandler.SimpleRequest {
        @Override
        public String getOperationName() {
            return "ManageUsers";
        }

        public void setUserId(String userId) {
            mValueMap.put("UserID", userId);
        }
    }

    public static class Response extends NetworkHandler.SimpleResponse {
        private final ArrayList<User> mUsers = new ArrayList<User>();

        /**
         * Returns the list object itself, not a copy, so changes the caller makes show up in this
         * response.
         */
        public ArrayList<User> getUsers() {
            return mUsers;
        }

        @Override
        protected DefaultHandler getResponseHandler() {
            return new ValueHandler() {
                // Null outside a userSync element, so same-named tags elsewhere in the answer do
                // not touch any user.
                private User mUser = null;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    super.startElement(uri, localName, qName, attributes);
                    if (name(localName, qName).equals("userSync")) {
                        mUser = new User();
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String tag = name(localName, qName);
                    String text = mText.toString().trim();
                    if (tag.equals("userSync")) {
                        mUsers.add(mUser);
                        mUser = null;
                    } else if (mUser != null) {
                        if (tag.equals("UserID")) {
                            // An empty or non-numeric UserID makes Long.parseLong throw
                            // NumberFormatException during the parse.
                            mUser.id = Long.parseLong(text);
                        } else if (tag.equals("DeviceID")) {
                            mUser.deviceId = text;
                        } else if (tag.equals("SyncEnabled")) {
                            // Only "true", in any letter case, gives true; "1" or "yes" give
                            // false.
                            mUser.syncEnabled = Boolean.parseBoolean(text);
                        } else if (tag.equals("Email")) {
                            mUser.email = text;
                        } else if (tag.equals("SyncingSinceDate")) {
                            mUser.syncSinceDate = text;
                        }
                    }
                    super.endElement(uri, localName, qName);
                }
            };
        }
    }
}
