// Stand-in for the Vault API (see README): only the members ItsMyChunk and the stand-in server call.
package net.milkbowl.vault.permission;

import org.bukkit.entity.Player;

public abstract class Permission{
	public abstract boolean has(Player player, String permission);
	public abstract String getPrimaryGroup(Player player);
}
