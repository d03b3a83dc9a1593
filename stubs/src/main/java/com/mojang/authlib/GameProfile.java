// Stand-in for Mojang authlib's GameProfile (stubs/, not the real library): a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID getId, String getName) {}
