// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockBreakEvent implements Cancellable{
	
	private final Block block;
	private final Player player;
	private boolean cancel;
	
	public BlockBreakEvent(Block block, Player player){
		this.block=block;
		this.player=player;
	}
	
	public Block getBlock(){return block;}
	public Player getPlayer(){return player;}
	public boolean isCancelled(){return cancel;}
	public void setCancelled(boolean cancel){this.cancel=cancel;}
}
