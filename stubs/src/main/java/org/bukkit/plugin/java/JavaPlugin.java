// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin{
	
	private Server server;
	
	/**
	 * Stand-in only: how the stand-in server hands itself to the plug-in it creates.
	 */
	public final void init(Server server){
		this.server=server;
	}
	
	public final Server getServer(){return server;}
	public void onEnable(){}
	public void onDisable(){}
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args){return false;}
}
