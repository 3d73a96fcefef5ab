// Stand-in game server (see README): flat worlds and no game. Started in a server folder, it loads the plug-in
// that plugin.yml names, registers a Vault Permission backed by the typed perm and group lines (none when
// started with the argument novault), then reads players' commands and actions from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server, PluginManager, ServicesManager{
	
	/** The height of every flat world's highest block. */
	static final int GROUND=64;
	
	final Map<String,World> worlds=new HashMap<String,World>();
	final Map<String,StandInPlayer> players=new HashMap<String,StandInPlayer>();
	final Map<Class<?>,RegisteredServiceProvider<?>> services=new HashMap<Class<?>,RegisteredServiceProvider<?>>();
	final Set<String> commands=new HashSet<String>();
	final List<Method> handlers=new ArrayList<Method>();
	Listener listener;
	JavaPlugin plugin;
	
	final CommandSender console=new CommandSender(){
		public void sendMessage(String message){
			System.out.println("[console] "+message);
		}
	};
	
	class StandInPlayer implements Player{
		final String name;
		final boolean op;
		final Set<String> perms=new HashSet<String>();
		String group="default";
		Location location=new Location(getWorld("world"), 0, GROUND, 0);
		
		StandInPlayer(String name, boolean op){
			this.name=name;
			this.op=op;
		}
		
		public void sendMessage(String message){
			System.out.println("["+name+"] "+message);
		}
		public String getName(){return name;}
		public Location getLocation(){return location;}
		public boolean isOp(){return op;}
		/**
		 * Unlike Bukkit, teleport here checks nothing and never fails: it sets the location,
		 * prints the line the tests match and returns true.
		 */
		public boolean teleport(Location to){
			location=to;
			System.out.println(name+" teleported to "+to.getWorld().getName()+" "+to.getBlockX()+" "+to.getBlockY()+" "+to.getBlockZ());
			return true;
		}
	}
	
	public PluginManager getPluginManager(){return this;}
	public ServicesManager getServicesManager(){return this;}
	
	/**
	 * Every world exists: one is made, flat, the first time it is named.
	 */
	public World getWorld(final String name){
		// Bukkit's getWorld gives null for a name that matches no loaded world. Here any name
		// makes a world, which is why "move bob nether 0 0" works, and every highest block is at
		// GROUND.
		if(!worlds.containsKey(name)){
			worlds.put(name, new World(){
				public String getName(){return name;}
				public int getHighestBlockYAt(int x, int z){return GROUND;}
			});
		}
		return worlds.get(name);
	}
	
	public void registerEvents(Listener listener, Plugin plugin){
		this.listener=listener;
		for(Method method:listener.getClass().getMethods())
			if(method.isAnnotationPresent(EventHandler.class))
				handlers.add(method);
	}
	
	@SuppressWarnings("unchecked")
	public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service){
		return (RegisteredServiceProvider<T>) services.get(service);
	}
	
	void fire(Object event) throws Exception{
		for(Method method:handlers)
			if(method.getParameterTypes()[0].isInstance(event))
				method.invoke(listener, event);
	}
	
	void command(CommandSender sender, String typed){
		String[] words=typed.trim().split(" +");
		if(commands.contains(words[0].toLowerCase()))
			plugin.onCommand(sender, new Command(){}, words[0], Arrays.copyOfRange(words, 1, words.length));
		else
			System.out.println("Unknown command: "+words[0]);
	}
	
	/**
	 * Reads the main class and the command names (the keys under commands:) from plugin.yml.
	 */
	void load() throws Exception{
		BufferedReader yml=new BufferedReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml"), "UTF-8"));
		String main=null;
		boolean incommands=false;
		String line;
		while((line=yml.readLine())!=null){
			if(line.startsWith("main:"))
				main=line.substring(5).trim();
			if(!line.startsWith(" "))
				incommands=line.startsWith("commands:");
			else if(incommands && line.matches("  \\S+:\\s*"))
				commands.add(line.trim().replace(":", "").toLowerCase());
		}
		// As a real server does, it keeps its plug-ins' data under plugins/.
		new File("plugins").mkdir();
		plugin=(JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
		plugin.init(this);
	}
	
	void handle(String line) throws Exception{
		if(line.startsWith("/")){
			command(console, line.substring(1));
			return;
		}
		String[] words=line.split(" +");
		if(words[0].equals("join")){
			players.put(words[1], new StandInPlayer(words[1], words.length>2 && words[2].equals("op")));
			return;
		}
		StandInPlayer player=players.get(words.length>1 ? words[1] : "");
		if(player==null){
			System.out.println("Unknown line or player (lines: join, perm, group, move, as, break, place, interact, stop, /command): "+line);
		}else if(words[0].equals("perm")){
			player.perms.add(words[2]);
		}else if(words[0].equals("group")){
			player.group=words[2];
		}else if(words[0].equals("move")){
			Location to=new Location(getWorld(words[2]), Integer.parseInt(words[3]), GROUND, Integer.parseInt(words[4]));
			fire(new PlayerMoveEvent(player, to));
			// The player always moves once the handlers have run. In Bukkit the move event can be
			// cancelled, which this one cannot.
			player.location=to;
		}else if(words[0].equals("as")){
			command(player, line.substring(line.indexOf('/')+1));
		}else{
			Block block=null;
			if(words.length>4)
				block=new Location(player.location.getWorld(), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4])).getBlock();
			Cancellable event;
			if(words[0].equals("break"))
				event=new BlockBreakEvent(block, player);
			else if(words[0].equals("place"))
				event=new BlockPlaceEvent(block, player);
			else if(words[0].equals("interact"))
				event=new PlayerInteractEvent(player, block);
			else{
				System.out.println("Unknown line: "+line);
				return;
			}
			fire(event);
			System.out.println(words[0]+" "+(event.isCancelled() ? "cancelled" : "allowed"));
		}
	}
	
	public static void main(String[] args) throws Exception{
		StandInServer server=new StandInServer();
		server.load();
		if(!Arrays.asList(args).contains("novault")){
			server.services.put(Permission.class, new RegisteredServiceProvider<Permission>(new Permission(){
				public boolean has(Player player, String permission){
					return ((StandInPlayer) player).perms.contains(permission);
				}
				public String getPrimaryGroup(Player player){
					return ((StandInPlayer) player).group;
				}
			}));
		}
		server.plugin.onEnable();
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line=in.readLine())!=null && !line.trim().equals("stop")){
			if(line.trim().isEmpty())
				continue;
			// As a real server does, a fault in the plug-in is printed and the server goes on.
			try{
				server.handle(line.trim());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		server.plugin.onDisable();
	}
}
