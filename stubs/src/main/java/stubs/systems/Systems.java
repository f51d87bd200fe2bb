/* Stand-ins for the outside systems the plug-ins reach (none of them can be had here): registers each one with
   the host's router for the serviceIds it answers */
package stubs.systems;

import stubs.Services;

public class Systems {

    public static void registerAll() {
        // each outside system's stand-in registers here, e.g. Services.register("DBXDBServices", ...)
        Services.register("getcollateralOrch", CollateralLookup::handle);
        Services.register("TransactServices", TransactServices::handle);
        Services.register("MortgageCompostionXAI", MortgageCompostionXAI::handle);
        Services.register("DocumentIntegrationServices", DocumentIntegrationServices::handle);
    }
}
