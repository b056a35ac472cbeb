package com.obletix.stubs.server;

/** The server's parts; each area of the app adds its operations here, one line each. */
class Modules {
    static void registerAll(ReplacementServer server) {
        // accounts

        // products

        // coupons
        Coupons.register(server);

        // savings cards

        // list sharing and sync

        // stores

        // tracking
    }
}
