// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.command;

public interface CommandSender{
	void sendMessage(String message);
}
