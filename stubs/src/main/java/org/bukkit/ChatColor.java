// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit;

/**
 * Only three of Bukkit's colours are here.
 */
public enum ChatColor{
	RED('c'),
	GREEN('a'),
	AQUA('b');
	
	private final char code;
	
	private ChatColor(char code){this.code=code;}
	
	@Override
	public String toString(){return "\u00A7"+code;}
}
