// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

public interface Server{
	PluginManager getPluginManager();
	ServicesManager getServicesManager();
	World getWorld(String name);
}
