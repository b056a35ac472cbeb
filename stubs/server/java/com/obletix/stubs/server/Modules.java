package com.obletix.stubs.server;

/** The server's parts; each area of the app adds its operations here, one line each. */
class Modules {
    static void registerAll(ReplacementServer server) {
        // accounts
        Accounts.register(server);

        // products
        Products.register(server);

        // coupons
        Coupons.register(server);

        // savings cards
        Cards.register(server);

        // list sharing and sync
        Sync.register(server);

        // stores
        Venues.register(server);

        // tracking
        Tracking.register(server);
    }
}
