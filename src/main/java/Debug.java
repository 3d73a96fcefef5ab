import org.bukkit.entity.Player;

/**
 * Debug lines for the player whose command is running, sent only when the config key debug is
 * true.
 */
public class Debug{
	
	static boolean active;
	static Player p;
	
	/**
	 * Sends to p only while active is true, and p must then be set, since a null p throws.
	 */
	static void log(String line){
		if(active)
			p.sendMessage(line);
	}
}
