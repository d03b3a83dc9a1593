// Stand-in for Minecraft's ban list and whitelist (stubs/, not the real game): the names it holds. The stand-in
// does not rebuild the vanilla commands that fill it.
package net.minecraft.server.players;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class StoredUserList {
    private final Set<String> names = new ConcurrentSkipListSet<>();

    public String[] getUserList() { return names.toArray(new String[0]); }
}
