// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerInteractEvent implements Cancellable{
	
	private final Player player;
	private final Block clickedBlock;
	private boolean cancel;
	
	/**
	 * clickedBlock is null for a click on air.
	 */
	public PlayerInteractEvent(Player player, Block clickedBlock){
		this.player=player;
		this.clickedBlock=clickedBlock;
	}
	
	public Player getPlayer(){return player;}
	public Block getClickedBlock(){return clickedBlock;}
	public boolean isCancelled(){return cancel;}
	public void setCancelled(boolean cancel){this.cancel=cancel;}
}
