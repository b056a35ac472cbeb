package com.obletix.stubs.server;

/** The server's parts; each area of the app adds its operations here, one line each. */
class Modules {
    static void registerAll(ReplacementServer server) {
        // accounts

        // products
        Products.register(server);

        // coupons

        // savings cards

        // list sharing and sync

        // stores

        // tracking
    }
}
