// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender{
	String getName();
	Location getLocation();
	boolean isOp();
	boolean teleport(Location location);
}
