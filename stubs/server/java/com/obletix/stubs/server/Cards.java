// Stand-in for the app's savings (loyalty) card service, not the real server: the stores that take
// cards and each user's cards, kept in memory.
package com.obletix.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Operations GetSupportedStores, GetUserLoyaltyCardInfo, UpdateUserLoyaltyCardInfo and
 * DeleteUserLoyaltyCardInfo (wire format in the app's com.obletix.GroceryIQ.webservices messages).
 * <p>
 * A card number is accepted when it is digits only; the store that asks for a PIN (the app's
 * LoyaltyCardInsertActivity.MEIJER_STORE_ID) takes "number|pin", both digits; a store takes at most
 * its CardSlotLimit cards of a user; a number is refused when it is on another card of the same user
 * or on another user's card at the same store.
 */
class Cards {
    static final String PIN_STORE_ID = "133533";

    /** The stores that take cards: id, name, card slot limit, offer status. */
    private static final String[][] STORES = {
        { "1001", "Corner Market", "1", "1" },
        { "1002", "FreshWay Foods", "1", "1" },
        { "1003", "Value Drug", "1", "0" },
        { PIN_STORE_ID, "Meijer", "1", "1" },
    };

    /** Each user's cards by user id: {storeId, number} in the order they were added. */
    private final Map<String, List<String[]>> mCards = new ConcurrentHashMap<String, List<String[]>>();

    static void register(ReplacementServer server) {
        final Cards cards = new Cards();
        server.operation("GetSupportedStores", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return cards.supportedStores();
            }
        });
        server.operation("GetUserLoyaltyCardInfo", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                String user = form.get("UserID");
                return isEmpty(user) ? noUser() : cards.cardList(user, "");
            }
        });
        server.operation("UpdateUserLoyaltyCardInfo", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return cards.update(form);
            }
        });
        server.operation("DeleteUserLoyaltyCardInfo", new ReplacementServer.Operation() {
            @Override
            public ReplacementServer.Reply handle(Map<String, String> form) {
                return cards.delete(form);
            }
        });
    }

    private ReplacementServer.Reply supportedStores() {
        ReplacementServer.Reply reply = ReplacementServer.Reply.status("OK");
        for (String[] store : STORES) {
            reply.raw("<Store>");
            reply.put("StoreID", store[0]).put("StoreName", store[1]).put("CardSlotLimit", store[2])
                    .put("StoreImageUrl", "").put("StoreCardImageUrl", "").put("StoreOfferStatus", store[3]);
            reply.raw("</Store>");
        }
        return reply;
    }

    /** Replaces the user's cards by the valid ones sent; a refused card is left out and named in Message. */
    private synchronized ReplacementServer.Reply update(Map<String, String> form) {
        String user = form.get("UserID");
        if (isEmpty(user)) {
            return noUser();
        }
        int count;
        try {
            count = Integer.parseInt(form.get("CardCount"));
        } catch (NumberFormatException e) {
            return ReplacementServer.Reply.status("FAIL").put("Message", "Bad CardCount");
        }
        List<String[]> accepted = new ArrayList<String[]>();
        StringBuilder refused = new StringBuilder();
        for (int i = 0; i < count; i++) {
            String[] card = { trim(form.get("StoreID" + i)), trim(form.get("CardNumber" + i)) };
            String why = check(user, card, accepted);
            if (why == null) {
                accepted.add(card);
            } else {
                refused.append(refused.length() > 0 ? "; " : "").append(card[1]).append(": ").append(why);
            }
        }
        mCards.put(user, accepted);
        return cardList(user, refused.toString());
    }

    private synchronized ReplacementServer.Reply delete(Map<String, String> form) {
        String user = form.get("UserID");
        if (isEmpty(user)) {
            return noUser();
        }
        String storeId = trim(form.get("StoreID"));
        String number = trim(form.get("CardNumber"));
        List<String[]> cards = new ArrayList<String[]>(list(user));
        for (String[] card : cards) {
            if (card[0].equals(storeId) && card[1].equals(number)) {
                cards.remove(card);
                mCards.put(user, cards);
                return cardList(user, "");
            }
        }
        return ReplacementServer.Reply.status("FAIL").put("Message", "No such card");
    }

    /** Why the card cannot be kept, or null when it can. */
    private String check(String user, String[] card, List<String[]> accepted) {
        String[] store = store(card[0]);
        if (store == null) {
            return "store takes no cards";
        }
        String[] parts = card[1].split("\\|", -1);
        if (PIN_STORE_ID.equals(card[0]) ? parts.length != 2 || !isDigits(parts[1]) : parts.length != 1) {
            return PIN_STORE_ID.equals(card[0]) ? "PIN required" : "no PIN at this store";
        }
        if (!isDigits(parts[0])) {
            return "card number must be digits";
        }
        int atStore = 0;
        for (String[] other : accepted) {
            if (other[1].split("\\|")[0].equals(parts[0])) {
                return "card number already used";
            }
            atStore += other[0].equals(card[0]) ? 1 : 0;
        }
        if (atStore >= Integer.parseInt(store[2])) {
            return "no more cards at this store";
        }
        for (Map.Entry<String, List<String[]>> entry : mCards.entrySet()) {
            for (String[] other : entry.getValue()) {
                if (!entry.getKey().equals(user) && other[0].equals(card[0]) && other[1].split("\\|")[0].equals(parts[0])) {
                    return "card number belongs to another account";
                }
            }
        }
        return null;
    }

    private ReplacementServer.Reply cardList(String user, String message) {
        ReplacementServer.Reply reply = ReplacementServer.Reply.status("OK").put("Message", message);
        for (String[] card : list(user)) {
            reply.raw("<Card>").put("StoreID", card[0]).put("CardNumber", card[1]).raw("</Card>");
        }
        return reply;
    }

    private List<String[]> list(String user) {
        List<String[]> cards = mCards.get(user);
        return cards != null ? cards : new ArrayList<String[]>();
    }

    private static String[] store(String id) {
        for (String[] store : STORES) {
            if (store[0].equals(id)) {
                return store;
            }
        }
        return null;
    }

    private static ReplacementServer.Reply noUser() {
        return ReplacementServer.Reply.status("FAIL").put("Message", "No user");
    }

    private static boolean isDigits(String text) {
        return text.matches("[0-9]+");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }
}
