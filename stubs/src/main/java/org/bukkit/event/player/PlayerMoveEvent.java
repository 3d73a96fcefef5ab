// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Unlike Bukkit's, this event cannot be cancelled and has no getFrom.
 */
public class PlayerMoveEvent{
	
	private final Player player;
	private final Location to;
	
	public PlayerMoveEvent(Player player, Location to){
		this.player=player;
		this.to=to;
	}
	
	public Player getPlayer(){return player;}
	public Location getTo(){return to;}
}
