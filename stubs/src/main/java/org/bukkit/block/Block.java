// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;

public interface Block{
	World getWorld();
	Chunk getChunk();
	Location getLocation();
}
