package com.obletix.stubs.server;

/** The server's parts; each area of the app adds its operations here, one line each. */
class Modules {
    static void registerAll(ReplacementServer server) {
        // accounts
        Accounts.register(server);

        // products

        // coupons

        // savings cards

        // list sharing and sync

        // stores

        // tracking
    }
}
