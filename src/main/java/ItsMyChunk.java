/*
 * Runs a Bukkit plugin that lets players claim 16×16 chunks, share them through a friend list, and
 * keep other players from breaking, placing or interacting inside them. All claims live in three
 * parallel lists (owner, world, "x;z") that are indexed together, and friend lists live in a map
 * from owner to names. onEnable fills both from ETV files and onDisable writes them back, so
 * command changes exist only in memory until the plugin is disabled. onCommand dispatches /imc
 * subcommands by argument count. Those methods check Vault permissions when a provider exists and
 * otherwise fall back to op status or no check. The event handlers scan the same lists on every
 * break, place, interact and move.
 */
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class ItsMyChunk extends JavaPlugin implements Listener{

	/**
	 * Player-facing messages. Each sentence is mutable, and because it belongs to an enum constant
	 * it is shared by the whole server, so onEnable can replace the built-in text with text from
	 * lang.etv before any command runs.
	 */
	enum Lang{
		BELONGS_SOMEONE("This chunk already belongs to someone!"),
		NOW_YOUR_CHUNK("It's your chunk now!"),
		TOO_MANY("You have too many chunks!"),
		DONTOWN("You don't own any chunk!"),
		NO_CHUNK("It's not your chunk or it not belongs to someone."),
		UNCLAIMED("Chunk unclaimed!"),
		FRIEND_ADDED("Friend added!"),
		FRIEND_REMOVED("Friend removed!"),
		NOT_FRIEND("You don't have any friend with that name!"),
		CLEARED("Chunks cleared!"),
		CLEARED_WORLD("Chunks cleared for $world!"),
		DESTROY("Sorry, but you can't destroy here!"),
		PLACE("Sorry, but you can't place here!"),
		TOUCH("Sorry, but you can't touch this block!"),
		LEAVE("You left a claimed chunk"),
		ENTER("You entered in a chunk owned by $owner"),
		PLAYERDONTOWN("This player doesn't own any chunk!"),
		PERMISSION("You don't have permission to do that!"),
		TELEPORTED("You are teleported!"),
		CONTAINFRIENDLIST("This player doesn't exist or his friendlist doesn't contain you!"),
		VALIDNUMBER("Please enter a valid number"),
		ONLYPLAYERS("Only players can execute that command!");
		
		private String sentence;
		
		private Lang(String sentence){
			this.sentence=sentence;
		}
		
		public String getSentence(){
			return sentence;
		}
		
		/**
		 * Most callers check getSentence() for null before sending, so a sentence set to null is
		 * simply not sent by those callers.
		 */
		public void setSentence(String sentence){
			this.sentence=sentence;
		}
	}
	
	/**
	 * Permission node strings checked through Vault; they are consulted only when hasperm is true.
	 */
	enum Perms{
		ADMIN("imc.admin"),
		CLAIM("imc.claim"),
		FRIEND("imc.friend"),
		BREAK("imc.break"),
		PLACE("imc.place"),
		INTERACT("imc.interact"),
		TP("imc.tp"),
		TPADMIN("imc.tp.admin"),
		CLAIMLIST("imc.claimlist");
		
		private final String perm;
		
		private Perms(String perm){this.perm=perm;}
		public String getPerm() {return perm;}
	}
	/**
	 * save holds each owner's claims as a list of "world;x;z" strings, savefriends each owner's
	 * friend names, config the limits and debug flag, and lang the message texts.
	 */
	ETVFile save;
	ETVFile savefriends;
	ETVFile config;
	ETVFile lang;
	
	/**
	 * Parallel lists: index i of worlds, players and chunks together describe one claim, with
	 * chunks holding "x;z" chunk coordinates. Every add and remove must touch all three at the
	 * same index, or later lookups pair the wrong owner with a chunk.
	 */
	ArrayList<String> worlds=new ArrayList<String>();
	ArrayList<String> players=new ArrayList<String>();
	ArrayList<String> chunks=new ArrayList<String>();
	
	/**
	 * Owner name mapped to the names allowed to build in that owner's chunks. Lookups and contains
	 * checks are case-sensitive, except in the teleport check, which compares the sender's name
	 * ignoring case.
	 */
	HashMap<String,ArrayList<String>> friends=new HashMap<String,ArrayList<String>>();
	
	/**
	 * Global claim limit per player. It is checked only when greater than -1, so -1 (the default)
	 * or any lower value means no limit, while 0 lets no one claim through this path.
	 */
	int maxchunkbyplayer=-1;
	/**
	 * Set when a base config key is missing or unparsable; only then does onDisable write the
	 * values in effect back and save config.etv.
	 */
	boolean corruptedconfig=false;
	
	static Permission perm;
	/**
	 * True only when a Vault permission provider was found. Every use of perm is guarded by it,
	 * since perm stays null without Vault.
	 */
	static boolean hasperm;
	
	static Economy eco;
	static boolean haseco;
	
	@Override
	public void onEnable(){
		// Debug logging stays off until the config has been read below.
		Debug.active=false;
		getServer().getPluginManager().registerEvents(this, this);
		// Creates the data directory if absent; mkdir does nothing when it already exists.
		new File("plugins/ItsMyChunk").mkdir();
		config=new ETVFile("plugins/ItsMyChunk/config.etv");
		savefriends=new ETVFile("plugins/ItsMyChunk/friends.etv");
		save=new ETVFile("plugins/ItsMyChunk/chunks.etv");
		// Checked before the ETVFile is constructed. A missing lang file means the defaults are
		// written out below; an existing one means its sentences replace the defaults.
		boolean langinstall=!new File("plugins/ItsMyChunk/lang.etv").exists();
		lang=new ETVFile("plugins/ItsMyChunk/lang.etv");
		
		hasperm=setupPermissions();
		haseco=setupEconomy();
		
		// All four files load in one try, so an IOException in one skips the loads after it, and
		// the code below runs either way.
		try {
			config.load();
			save.load();
			savefriends.load();
			lang.load();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// On first run every Lang constant's built-in sentence is written so the file can be
		// edited. Otherwise only the fourteen sentences listed below are read from the file, and
		// the rest keep their built-in text.
		if(langinstall){
			try {
				for(Lang lang:Lang.values()){
					this.lang.setValue(lang.name(), lang.getSentence());
				}
				this.lang.save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			Lang.BELONGS_SOMEONE.setSentence(lang.getValue(Lang.BELONGS_SOMEONE.name()));
			Lang.CLEARED.setSentence(lang.getValue(Lang.CLEARED.name()));
			Lang.CLEARED_WORLD.setSentence(lang.getValue(Lang.CLEARED_WORLD.name()));
			Lang.DESTROY.setSentence(lang.getValue(Lang.DESTROY.name()));
			Lang.ENTER.setSentence(lang.getValue(Lang.ENTER.name()));
			Lang.FRIEND_ADDED.setSentence(lang.getValue(Lang.FRIEND_ADDED.name()));
			Lang.FRIEND_REMOVED.setSentence(lang.getValue(Lang.FRIEND_REMOVED.name()));
			Lang.LEAVE.setSentence(lang.getValue(Lang.LEAVE.name()));
			Lang.NO_CHUNK.setSentence(lang.getValue(Lang.NO_CHUNK.name()));
			Lang.NOW_YOUR_CHUNK.setSentence(lang.getValue(Lang.NOW_YOUR_CHUNK.name()));
			Lang.PLACE.setSentence(lang.getValue(Lang.PLACE.name()));
			Lang.TOO_MANY.setSentence(lang.getValue(Lang.TOO_MANY.name()));
			Lang.TOUCH.setSentence(lang.getValue(Lang.TOUCH.name()));
			Lang.UNCLAIMED.setSentence(lang.getValue(Lang.UNCLAIMED.name()));
		}
		
		
		System.out.println("Loading config");
		try{
			// A missing key marks the config corrupted. The parse below then throws as well,
			// through parseInt on null or equalsIgnoreCase on null, so the catch resets both
			// settings.
			if(config.getValue("maxchunkbyplayer") == null) corruptedconfig=true; 
			if(config.getValue("debug") == null) corruptedconfig=true;
			
			// Any failure here, including a missing debug key after a valid limit, lands in the
			// catch and resets both values. For example, maxchunkbyplayer=abc gives -1 with debug
			// off.
			maxchunkbyplayer=Integer.parseInt(config.getValue("maxchunkbyplayer"));
			Debug.active=config.getValue("debug").equalsIgnoreCase("true");
			
		}catch(Exception e){
			System.out.println("- Config corrupted, use default config.");
			maxchunkbyplayer=-1;
			Debug.active=false;
			
			corruptedconfig=true;
		}
		System.out.println("- maxchunkbyplayer setted to "+maxchunkbyplayer);
		System.out.println("- Debug mode "+((Debug.active) ? "active" : "inactive"));
		System.out.println("End of loading config");
		
		System.out.println("Loading friends");
		// Each owner's stored list is copied into a fresh ArrayList so addFriend and removeFriend
		// can change it; an owner whose list reads as null still gets an empty entry.
		for(String owner:savefriends.getKeys()){
			System.out.println("Friends of "+owner);
			
			ArrayList<String> friends=new ArrayList<String>();
			if(savefriends.getListValue(owner)!=null){
				for(String name:savefriends.getListValue(owner)){
					friends.add(name);
					System.out.println("- Adding "+name);
				}
			}
		
			this.friends.put(owner, friends);
			System.out.println("- Putting "+owner+" in HashMap");
	
		}
		System.out.println("End of loading friends");
		
		
		System.out.println("Loading protected chunks");
		// Each stored entry has the form "world;x;z", so "world;3;-2" under key p gives owner p,
		// world "world" and chunk "3;-2". Each entry is appended to all three lists at the same
		// index.
		for(String player:save.getKeys()){
			if(save.getListValue(player)!=null){
				for(String chunk:save.getListValue(player)){
					players.add(player);
					worlds.add(chunk.split(";")[0]);
					chunks.add(chunk.split(";")[1]+";"+chunk.split(";")[2]);
					System.out.println("- Loaded chunk in "+chunk.split(";")[0]+" X:"+chunk.split(";")[1]+" Z:"+chunk.split(";")[2]);
				}
			}
		}
		System.out.println("End of loading chunks");
		
	}
	/**
	 * Looks up Vault's permission service. The result becomes hasperm, and perm stays null when no
	 * provider is registered.
	 */
	private boolean setupPermissions()
    {
        RegisteredServiceProvider<Permission> permissionProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.permission.Permission.class);
        if (permissionProvider != null) {
            perm = permissionProvider.getProvider();
        }
        return (perm != null);
    }
	/**
	 * Same lookup for Vault's economy service, recorded in eco and haseco.
	 */
	private boolean setupEconomy(){
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(net.milkbowl.vault.economy.Economy.class);
        if (economyProvider != null) {
            eco = economyProvider.getProvider();
        }
        return (eco != null);
	}
	
	
	/**
	 * The lists and the friends map are what gets written: the stored claim, friend and config
	 * keys are cleared first, then claims and friends are rebuilt from memory. The saved claims
	 * are therefore exactly those in the lists at shutdown.
	 */
	public void onDisable(){
		for(String player:save.getKeys()){
			save.clearKey(player);
		}
		for(String player:savefriends.getKeys()){
			savefriends.clearKey(player);
		}
		for(String param:config.getKeys()){
			config.clearKey(param);
		}
		// Regroups the flat lists by owner: each claim appends "world;x;z" to whatever list that
		// owner already has in save. For players [a, a, b] this writes a's two chunks in list
		// order, then b's one.
		for(int i=0;i<players.size();i++){
			List<String> array=new ArrayList<String>();
			if(save.getListValue(players.get(i))!=null)
				array.addAll(Arrays.asList(save.getListValue(players.get(i))));
			array.add(worlds.get(i)+";"+chunks.get(i));
			save.setListValue(players.get(i), array);
		}
		// Only a corrupted config is rewritten, holding the values in effect. A config that loaded
		// cleanly is not saved, even though its keys were cleared in memory above.
		if(corruptedconfig){
			config.setValue("maxchunkbyplayer", maxchunkbyplayer+"");
			config.setValue("debug", Debug.active+"");
		}
		for(String owner:friends.keySet()){
			savefriends.setListValue(owner, friends.get(owner));
		}
		
		// Each save sits in its own try so that one failing file does not stop the others from
		// being written.
		try {
			if(corruptedconfig) config.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			save.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			savefriends.save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Claims the chunk the player is standing in. A chunk already claimed in the same world is
	 * refused, whoever owns it. Without Vault permissions it falls back to the global limit only.
	 */
	public boolean claimChunk(CommandSender sender){
		if(sender instanceof Player){
			Player player=(Player) sender;
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			Location loc=player.getLocation();
			Chunk chunk=loc.getBlock().getChunk();
			int chunkX=chunk.getX();
			int chunkZ=chunk.getZ();
			
			
			// Linear scan over all claims. A match needs both the "x;z" string and the world name,
			// because chunk coordinates repeat across worlds.
			for(int i=0;i<chunks.size();i++){
				if(chunks.get(i).equals(chunkX+";"+chunkZ) && worlds.get(i).equals(loc.getBlock().getWorld().getName())){
					if(Lang.BELONGS_SOMEONE.getSentence()!=null)
						player.sendMessage(ChatColor.RED+Lang.BELONGS_SOMEONE.getSentence());
					return true;
				}
			}
			// groupfound records that an admin claim or a group limit has already decided the
			// request, so the global limit below is skipped.
			boolean groupfound=false;
			
			
			if(hasperm){//Use vault Perm
				// Admins claim with no limit at all.
				if(perm.has(player, Perms.ADMIN.getPerm())){
					groupfound=true;
					players.add(player.getName());
					worlds.add(chunk.getWorld().getName());
					chunks.add(chunkX+";"+chunkZ);
					if(Lang.NOW_YOUR_CHUNK.getSentence()!=null)
						player.sendMessage(ChatColor.GREEN+Lang.NOW_YOUR_CHUNK.getSentence());
				}
				else if(perm.has(player, Perms.CLAIM.getPerm())){
					Debug.log(ChatColor.RED+"Config :");
				}
					
				// A config key whose lowercase form contains "maxchunkbyplayer.<primary group>"
				// sets that group's limit. For example "maxchunkbyplayer.vip=5" lets a vip hold 5
				// chunks. The match is on a substring, so the first key that matches wins. An
				// admin has claimed already, and a player without the claim right gets no key.
				for(String key:config.getKeys()){
					Debug.log(ChatColor.RED+" - "+key);
					if(!groupfound && perm.has(player, Perms.CLAIM.getPerm()) && key.toLowerCase().contains("maxchunkbyplayer."+perm.getPrimaryGroup(player))){
						groupfound=true;
						int numberchunks=0;
						for(int j=0;j<players.size();j++)
							if(players.get(j).equals(player.getName()))
								numberchunks++;
						Debug.log(ChatColor.RED+"Chunks: "+numberchunks);
						if(Integer.parseInt(config.getValue(key)) <= numberchunks){
							if(Lang.TOO_MANY.getSentence()!=null)
								sender.sendMessage(ChatColor.RED+Lang.TOO_MANY.getSentence());
							return true;
						}
						players.add(player.getName());
						worlds.add(chunk.getWorld().getName());
						chunks.add(chunkX+";"+chunkZ);
						if(Lang.NOW_YOUR_CHUNK.getSentence()!=null)
							player.sendMessage(ChatColor.GREEN+Lang.NOW_YOUR_CHUNK.getSentence());
						break;
					}
				}//FIN DE PARCOUR DES GROUP
				
			}
			// Reached without Vault, or with Vault when no group key matched. A player holding
			// neither admin nor claim rights gets the permission message.
			if(!groupfound){
				if((hasperm && perm.has(player, Perms.CLAIM.getPerm())) || (!hasperm)){
					// Counts this player's existing claims across all worlds. With
					// maxchunkbyplayer=3 and three claims, 3 <= 3 refuses a fourth.
					if(maxchunkbyplayer > -1){
						int numberchunks=0;
						for(int i=0;i<players.size();i++)
							if(players.get(i).equals(player.getName()))
								numberchunks++;
						Debug.log(ChatColor.RED+"Chunks: "+numberchunks);
						if(maxchunkbyplayer <= numberchunks){
							if(Lang.TOO_MANY.getSentence()!=null)
								sender.sendMessage(ChatColor.RED+Lang.TOO_MANY.getSentence());
							return true;
						}
					}
					
		
					players.add(player.getName());
					worlds.add(chunk.getWorld().getName());
					chunks.add(chunkX+";"+chunkZ);
					if(Lang.NOW_YOUR_CHUNK.getSentence()!=null)
						player.sendMessage(ChatColor.GREEN+Lang.NOW_YOUR_CHUNK.getSentence());
				}
				else
					sender.sendMessage(ChatColor.RED+Lang.PERMISSION.getSentence());
			}
			
			
			return true;
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	/**
	 * Removes the claim on the chunk the player stands in. Ops and Vault admins may remove
	 * anyone's claim, other players only their own. If several entries match, the last one scanned
	 * is removed.
	 */
	public boolean unclaimChunk(CommandSender sender){
		if(sender instanceof Player){
			Player player=(Player) sender;
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			Location loc=player.getLocation();
			Chunk chunk=loc.getBlock().getChunk();
			int chunkX=chunk.getX();
			int chunkZ=chunk.getZ();
			int removeindex=-1;
			for(int i=0;i<chunks.size();i++){
				if(chunks.get(i).equals(chunkX+";"+chunkZ) && worlds.get(i).equals(loc.getWorld().getName())){
					if(player.isOp() || (hasperm && perm.has(player, Perms.ADMIN.getPerm())))
						removeindex=i;
					else if(players.get(i).equals(player.getName()))
						removeindex=i;
				}
			}
			if(removeindex == -1){
				if(Lang.NO_CHUNK.getSentence()!=null)
					player.sendMessage(ChatColor.RED+Lang.NO_CHUNK.getSentence());
			}else{
				// The same index is removed from all three lists to keep them aligned.
				players.remove(removeindex);
				worlds.remove(removeindex);
				chunks.remove(removeindex);
				if(Lang.UNCLAIMED.getSentence()!=null)
					player.sendMessage(ChatColor.GREEN+Lang.UNCLAIMED.getSentence());
				
			}
			return true;
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	/**
	 * Clears every claim in every world, for ops without Vault or for Vault admins with Vault;
	 * with Vault, op status alone is not enough. Friend lists are kept, and the change reaches
	 * disk only at onDisable.
	 */
	public boolean unclaimAllChunks(CommandSender sender){
		if(sender instanceof Player){
			Player player=(Player) sender;
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			if((hasperm && perm.has(player, Perms.ADMIN.getPerm())) || (!hasperm && player.isOp())){
				
				players.clear();
				worlds.clear();
				chunks.clear();
				
				if(Lang.CLEARED.getSentence()!=null)
					player.sendMessage(ChatColor.GREEN+Lang.CLEARED.getSentence());
				
			}else{
				player.sendMessage(ChatColor.RED+Lang.PERMISSION.getSentence());
			}
			
			return true;
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	public boolean friends(CommandSender sender){
		if(sender instanceof Player){
			Player player=(Player) sender;
			// Creating an empty list here lets the loop below run for players with no friends. The
			// new entry stays in the map and is saved by onDisable.
			if(friends.get(player.getName())==null)
				friends.put(player.getName(), new ArrayList<String>());
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			
			player.sendMessage(ChatColor.GREEN+"Your friends:");
			for(String friend:friends.get(player.getName())){
				player.sendMessage(ChatColor.GREEN+"- "+friend);
			}
			return true;
			
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	/**
	 * Lists the sender's own claims, matching the owner name exactly. The header is sent with the
	 * first match only, and DONTOWN when nothing matched.
	 */
	public boolean myChunks(CommandSender sender){
		if(sender instanceof Player){
			Player player=(Player)sender;
			int count=0;
			for(int i=0;i<chunks.size();i++){
				if(players.get(i).equals(player.getName())){
					count++;
					if(count==1)
						player.sendMessage(ChatColor.GREEN+"Your chunks:");
					player.sendMessage(ChatColor.GREEN+"  "+worlds.get(i)+" "+chunks.get(i).split(";")[0]+" ; "+chunks.get(i).split(";")[1]);
				}
			}
			if(count==0)
				player.sendMessage(ChatColor.GREEN+Lang.DONTOWN.getSentence());
			return true;
			
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	public boolean addFriend(CommandSender sender,String[] args){
		if(sender instanceof Player){
			Player player=(Player) sender;
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			if((hasperm && perm.has(player, Perms.FRIEND.getPerm())) || (!hasperm)){
				if(friends.get(player.getName())==null)
					friends.put(player.getName(), new ArrayList<String>());
				
				// args[1] is appended without a duplicate check, so adding the same name twice
				// stores it twice. Without Vault anyone may edit their own list.
				friends.get(player.getName()).add(args[1]);
				if(Lang.FRIEND_ADDED.getSentence()!=null)
					player.sendMessage(ChatColor.GREEN+Lang.FRIEND_ADDED.getSentence());
			}else{
				sender.sendMessage(ChatColor.RED+Lang.PERMISSION.getSentence());
			}
			
			return true;
			
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	public boolean removeFriend(CommandSender sender,String[] args){
		if(sender instanceof Player){
			Player player=(Player) sender;
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			if((hasperm && perm.has(player, Perms.FRIEND.getPerm())) || (!hasperm)){
				if(friends.get(player.getName())==null)
					friends.put(player.getName(), new ArrayList<String>());
				
				// ArrayList.remove(Object) drops only the first equal entry and returns whether
				// one was found, which chooses between the two messages.
				if(friends.get(player.getName()).remove(args[1])){
					if(Lang.FRIEND_REMOVED.getSentence()!=null)
						player.sendMessage(ChatColor.GREEN+Lang.FRIEND_REMOVED.getSentence());
				}else{
					if(Lang.NOT_FRIEND.getSentence()!=null)
						player.sendMessage(ChatColor.RED+Lang.NOT_FRIEND.getSentence());
				}
			}else{
				sender.sendMessage(ChatColor.RED+Lang.PERMISSION.getSentence());
			}
			
			return true;
			
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}

	/**
	 * Handles /imc uc <player>: removes every claim whose owner matches args[1], ignoring case.
	 */
	public boolean unclaimChunksOfPlayer(CommandSender sender,String[] args){
		if(sender instanceof Player){
			Player player=(Player) sender;
			
			Debug.p=player;
			if(hasperm){
				Debug.log(ChatColor.RED+"ADMIN: "+perm.has(player, Perms.ADMIN.getPerm()));
				Debug.log(ChatColor.RED+"CLAIM: "+perm.has(player, Perms.CLAIM.getPerm()));
				Debug.log(ChatColor.RED+"FRIEND: "+perm.has(player, Perms.FRIEND.getPerm()));
				Debug.log(ChatColor.RED+"PLACE: "+perm.has(player, Perms.PLACE.getPerm()));
				Debug.log(ChatColor.RED+"BREAK: "+perm.has(player, Perms.BREAK.getPerm()));
				Debug.log(ChatColor.RED+"INTERACT: "+perm.has(player, Perms.INTERACT.getPerm()));
			}
			
			if((hasperm && perm.has(player, Perms.ADMIN.getPerm())) || (!hasperm && player.isOp())){
				
				ArrayList<Integer> indexs=new ArrayList<Integer>();
				// Indices are gathered from the end, so removing them in that order never shifts
				// one still waiting. For matches at 1 and 4, index 4 goes first, then 1.
				for(int i=chunks.size()-1;i>=0;i--)
					if(players.get(i).equalsIgnoreCase(args[1]))
						indexs.add(i);
				for(Integer i:indexs){
					// The int cast selects List.remove(int index); passing the Integer would call
					// remove(Object) on the String lists and remove nothing.
					players.remove((int)i);
					worlds.remove((int)i);
					chunks.remove((int)i);
				}
				
				// The message reuses CLEARED_WORLD, with its $world placeholder filled by the
				// player name given.
				if(Lang.CLEARED_WORLD.getSentence()!=null)
					player.sendMessage(ChatColor.GREEN+Lang.CLEARED_WORLD.getSentence().replace("$world",args[1]));
				
			}else{
				sender.sendMessage(ChatColor.RED+Lang.PERMISSION.getSentence());
			}
			
			return true;
			
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	public boolean displayCommands(CommandSender sender){
		// The cast assumes a player; onCommand checks this before calling. The two admin lines
		// appear only for Vault admins.
		Player player=(Player) sender;
		player.sendMessage(ChatColor.GREEN+"It'sMyChunk's commands:");
		player.sendMessage(ChatColor.GREEN+"/imc - Display help");
		player.sendMessage(ChatColor.GREEN+"/imc cc - Claim actual chunk");
		player.sendMessage(ChatColor.GREEN+"/imc uc - Unclaim actual chunk");
		player.sendMessage(ChatColor.GREEN+"/imc mc - Get a list of all your chunks");
		player.sendMessage(ChatColor.GREEN+"/imc friends - Display the list of your friends");
		player.sendMessage(ChatColor.GREEN+"/imc addfriend <player> - Add friend to your friend list");
		player.sendMessage(ChatColor.GREEN+"/imc removefriend <player> - Remove friend to your friend list");
		player.sendMessage(ChatColor.GREEN+"/imc tp <player> [chunknumber] - Teleport to a player chunk");
		player.sendMessage(ChatColor.GREEN+"/imc list <player> - Give a list of player's chunks");
		if((hasperm && perm.has(player, Perms.ADMIN.getPerm()))){
			player.sendMessage(ChatColor.GREEN+"/imc ucall - Unclaim all chunks");
			player.sendMessage(ChatColor.GREEN+"/imc uc <player> - Unclaim all chunks of <player>");
		}
		return true;
	}
	
	/**
	 * args[1] is the target player and the optional args[2] is the number of one of that player's
	 * chunks, counted from 0 in the order /imc list shows them.
	 */
	public boolean teleportToChunk(CommandSender sender, String[] args){
		if(!(sender instanceof Player)){
			sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
			return true;
		}
		Player player=(Player) sender;					
		// Without Vault every player may teleport; with Vault one of the tp, tp-admin or admin
		// nodes is needed.
		boolean rightToTP=false;
		if(hasperm){
			if(perm.has(player, Perms.TP.getPerm()) || perm.has(player, Perms.TPADMIN.getPerm()) || perm.has(player, Perms.ADMIN.getPerm()))
				rightToTP=true;
		}else
			rightToTP=true;
		
		if(rightToTP){
			boolean allowed=false;
			// Ops and admin-tp holders may go to any player's chunks, without an index to the first.
			if((hasperm && perm.has(player, Perms.TPADMIN.getPerm()) | perm.has(player, Perms.ADMIN.getPerm())) || (player.isOp())){
				int count=0;
				allowed=true;
				// count numbers the target's claims in list order, so args[2] = 1 picks the second
				// matching claim. An index past the last claim teleports nowhere and sends no
				// message.
				for(int index=0;index<chunks.size();++index){
					if(!players.get(index).equalsIgnoreCase(args[1]))
						continue;
					count++;
					if(args.length==3){
						try{
							if(Integer.parseInt(args[2]) == count-1){
								// The target is the chunk's lowest-x, lowest-z corner, at the
								// highest block there; chunk "3;-2" gives x 48 and z -32.
								player.teleport(new Location(getServer().getWorld(worlds.get(index)),Integer.parseInt(chunks.get(index).split(";")[0])*16, getServer().getWorld(worlds.get(index)).getHighestBlockYAt(Integer.parseInt(chunks.get(index).split(";")[0])*16, Integer.parseInt(chunks.get(index).split(";")[1])*16),  Integer.parseInt(chunks.get(index).split(";")[1])*16));
								player.sendMessage(ChatColor.AQUA+Lang.TELEPORTED.getSentence());
								break;
							}
						}catch(NumberFormatException e){
							player.sendMessage(ChatColor.RED+Lang.VALIDNUMBER.getSentence());
						}
					}else{
						// Without an index, the first claim found is used.
						player.teleport(new Location(getServer().getWorld(worlds.get(index)),Integer.parseInt(chunks.get(index).split(";")[0])*16, getServer().getWorld(worlds.get(index)).getHighestBlockYAt(Integer.parseInt(chunks.get(index).split(";")[0])*16, Integer.parseInt(chunks.get(index).split(";")[1])*16),  Integer.parseInt(chunks.get(index).split(";")[1])*16));
						player.sendMessage(ChatColor.AQUA+Lang.TELEPORTED.getSentence());
						break;
					}
				}
				// allowed is already true at this point, so a target with no claims gets only
				// PLAYERDONTOWN.
				if(count==0)
					player.sendMessage(ChatColor.RED+Lang.PLAYERDONTOWN.getSentence());
			}
			else if(friends.get(args[1])!=null){
				// The friend list is looked up by the exact name typed, while the sender's name is
				// compared against it ignoring case.
				ArrayList<String> friendlist=friends.get(args[1]);
				for(int i=0;i<friendlist.size();i++){
					if(friendlist.get(i).equalsIgnoreCase(player.getName())){
						allowed=true;
						int count = 0;
						
						for(int index=0;index<chunks.size();++index){
							if(!players.get(index).equalsIgnoreCase(args[1]))
								continue;
							count++;
							if(args.length==3){
								try{
									if(Integer.parseInt(args[2]) == count-1){
										player.teleport(new Location(getServer().getWorld(worlds.get(index)),Integer.parseInt(chunks.get(index).split(";")[0])*16, getServer().getWorld(worlds.get(index)).getHighestBlockYAt(Integer.parseInt(chunks.get(index).split(";")[0])*16, Integer.parseInt(chunks.get(index).split(";")[1])*16),  Integer.parseInt(chunks.get(index).split(";")[1])*16));
										player.sendMessage(ChatColor.AQUA+Lang.TELEPORTED.getSentence());
										break;
									}
								}catch(NumberFormatException e){
									player.sendMessage(ChatColor.RED+"Please enter a valid number!");
								}
							}else{
								player.teleport(new Location(getServer().getWorld(worlds.get(index)),Integer.parseInt(chunks.get(index).split(";")[0])*16, getServer().getWorld(worlds.get(index)).getHighestBlockYAt(Integer.parseInt(chunks.get(index).split(";")[0])*16, Integer.parseInt(chunks.get(index).split(";")[1])*16),  Integer.parseInt(chunks.get(index).split(";")[1])*16));
								player.sendMessage(ChatColor.AQUA+Lang.TELEPORTED.getSentence());
								break;
							}
						}
						if(count==0)
							player.sendMessage(ChatColor.RED+Lang.PLAYERDONTOWN.getSentence());
							
						// Stops scanning the friend list once the sender is found, so the teleport
						// runs once even if the name is listed twice.
						break;
					}
				}
			}
				
			
				
			
			
			// allowed stays false when the sender isn't in the target's friend list, or when the
			// target has no friend list.
			if(!allowed){
				player.sendMessage(ChatColor.RED+Lang.CONTAINFRIENDLIST.getSentence());
			}
		}else{
			player.sendMessage(ChatColor.RED+Lang.PERMISSION.getSentence());
		}					
		return true;
	}
	
	/**
	 * Shows another player's claims to Vault admins, holders of the claimlist node, or ops; anyone
	 * else gets no reply. Names match ignoring case, and the header uses the owner name as stored.
	 */
	public boolean listChunks(CommandSender sender, String[] args){
		if(sender instanceof Player){
			Player player=(Player)sender;
			if((hasperm && (perm.has(player, Perms.ADMIN.getPerm()) || perm.has(player, Perms.CLAIMLIST.getPerm()))) || (player.isOp())){
				int count = 0;
				
				for(int i=0;i<chunks.size();i++){
					if(players.get(i).equalsIgnoreCase(args[1])){
						count++;
						if(count == 1)
							player.sendMessage(ChatColor.GREEN+players.get(i)+"'s chunks:");
						player.sendMessage(ChatColor.GREEN+"  "+worlds.get(i)+" "+chunks.get(i).split(";")[0]+" ; "+chunks.get(i).split(";")[1]);
						
					}
				}
				if(count == 0)
					player.sendMessage(ChatColor.GREEN+Lang.DONTOWN.getSentence());
				
			}
			return true;
			
		}
		sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
		return true;
	}
	
	/**
	 * Dispatches on argument count first, so "uc" alone unclaims the current chunk while "uc
	 * <player>" clears that player's claims, and "tp" accepts two or three arguments. A known
	 * subcommand with the wrong count, or an unknown one, falls through to return false, which
	 * Bukkit treats as wrong usage.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
		if(label.equalsIgnoreCase("imc")){
			if(args.length==1){
				if(args[0].equalsIgnoreCase("cc"))
					return claimChunk(sender);
				else if(args[0].equalsIgnoreCase("uc"))
					return unclaimChunk(sender);
				else if(args[0].equalsIgnoreCase("ucall"))
					return unclaimAllChunks(sender);
				else if(args[0].equalsIgnoreCase("friends"))
					return friends(sender);
				else if(args[0].equalsIgnoreCase("mc"))
					return myChunks(sender);
			}
			else if(args.length==2){
				if(args[0].equalsIgnoreCase("addfriend"))
					return addFriend(sender,args);
				else if(args[0].equalsIgnoreCase("removefriend"))
					return removeFriend(sender, args);
				else if(args[0].equalsIgnoreCase("uc"))
					return unclaimChunksOfPlayer(sender, args);
				else if(args[0].equalsIgnoreCase("tp"))
					return teleportToChunk(sender,args);
				else if(args[0].equalsIgnoreCase("list"))
					return listChunks(sender,args);
			}
			else if(args.length==3){
				if(args[0].equalsIgnoreCase("tp"))
					return teleportToChunk(sender,args);
			}
			else{
				// No arguments, or more than three, shows the help; only players receive it
				// because displayCommands casts to Player.
				if(!(sender instanceof Player)){
					sender.sendMessage(ChatColor.RED+Lang.ONLYPLAYERS.getSentence());
					return true;
				}
				displayCommands(sender);
			}
		}
		return false;
	}
	
	/*
	 * listener part
	 */
	
	@EventHandler
	public void onPlayerBreakBlock(BlockBreakEvent event){
		// Ops, Vault admins and break-node holders bypass protection. Anyone else is stopped in a
		// claimed chunk unless they own it or their exact name is in the owner's friend list.
		if(event.getPlayer().isOp() || (hasperm && (perm.has(event.getPlayer(),Perms.ADMIN.getPerm()) || perm.has(event.getPlayer(),Perms.BREAK.getPerm()))))
			return;				//Ignore admin can break whatever he want
		
		int chunkX=event.getBlock().getLocation().getChunk().getX();
		int chunkZ=event.getBlock().getLocation().getChunk().getZ();
		for(int i=0;i<chunks.size();i++){
			if(chunks.get(i).equals(chunkX+";"+chunkZ) && worlds.get(i).equals(event.getBlock().getWorld().getName())){
				if(!players.get(i).equals(event.getPlayer().getName())){
					if(friends.get(players.get(i))==null) //Si le joueur n'a pas d'amis
						friends.put(players.get(i), new ArrayList<String>()); //Ajouter le joueur dans la liste
					// contains compares names exactly, so a friend stored with different letter
					// case is still refused.
					if(!friends.get(players.get(i)).contains(event.getPlayer().getName())){
						event.setCancelled(true);
						if(Lang.DESTROY.getSentence()!=null)
							event.getPlayer().sendMessage(ChatColor.RED+Lang.DESTROY.getSentence());						
					}
				}
			}
		}
	}
	/**
	 * Returns the owner of the first claim matching the world and chunk coordinates, or null when
	 * the chunk is unclaimed.
	 */
	public String getChunkOwner(World world,int chunkX,int chunkZ){
		for(int i=0;i<chunks.size();i++)
			if(chunks.get(i).equals((chunkX + ";" + chunkZ)) && worlds.get(i).equals(world.getName()))
				return players.get(i);
		return null;
	}
	/**
	 * Last owner each player was seen standing under, keyed by player name, with the string "null"
	 * for unclaimed ground; used so enter and leave messages are sent only on a change.
	 */
	HashMap<String, String> position=new HashMap<String,String>();
	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event){
		// Runs on every movement, so the owner lookup scans all claims each time. A player with no
		// entry counts as coming from unclaimed ground, so a first move on unclaimed land sends
		// nothing.
		Location loc=event.getTo();
		String position="null";
		if(this.position.get(event.getPlayer().getName())!=null)
			position=this.position.get(event.getPlayer().getName());
		String chunkowner=getChunkOwner(loc.getWorld(), loc.getChunk().getX(), loc.getChunk().getZ());
		if(chunkowner==null)
			chunkowner="null";
		// Walking from one owner's chunk straight into another's sends ENTER again with the new
		// owner; stepping from a claim onto unclaimed ground sends LEAVE.
		if(!position.equals(chunkowner)){
			this.position.put(event.getPlayer().getName(), chunkowner);
			if(chunkowner.equals("null")){
				if(Lang.LEAVE.getSentence()!=null)
					event.getPlayer().sendMessage(ChatColor.GREEN+Lang.LEAVE.getSentence());
			}else{
				if(Lang.ENTER.getSentence()!=null)
					event.getPlayer().sendMessage(ChatColor.GREEN+Lang.ENTER.getSentence().replace("$owner", chunkowner));
			}
		}
		
	}
	@EventHandler
	public void onPlayerInteract(PlayerInteractEvent event){
		// Same bypass rule as breaking, using the interact node.
		if(event.getPlayer().isOp() || (hasperm && (perm.has(event.getPlayer(),Perms.ADMIN.getPerm()) || perm.has(event.getPlayer(),Perms.INTERACT.getPerm()))))
			return;				//Ignore admin can interact with whatever he want
		// Interactions with no clicked block, such as clicking air, are not checked.
		if(event.getClickedBlock()==null)
			return;
		
		int chunkX=event.getClickedBlock().getLocation().getChunk().getX();
		int chunkZ=event.getClickedBlock().getLocation().getChunk().getZ();
		for(int i=0;i<chunks.size();i++){
			if(chunks.get(i).equals(chunkX+";"+chunkZ) && worlds.get(i).equals(event.getClickedBlock().getWorld().getName())){
				if(!players.get(i).equals(event.getPlayer().getName())){
					if(friends.get(players.get(i))==null) //Si le joueur n'a pas d'amis
						friends.put(players.get(i), new ArrayList<String>()); //Ajouter le joueur dans la liste
					if(!friends.get(players.get(i)).contains(event.getPlayer().getName())){
						event.setCancelled(true);
						if(Lang.TOUCH.getSentence()!=null)
							event.getPlayer().sendMessage(ChatColor.RED+Lang.TOUCH.getSentence());
						
					}
				}
			}
		}
	}
	
	@EventHandler
	public void onPlayerPlaceBlock(BlockPlaceEvent event){
		// Same rule as breaking, using the place node; the chunk of the placed block decides, not
		// the chunk the player stands in.
		if(event.getPlayer().isOp() || (hasperm && (perm.has(event.getPlayer(),Perms.ADMIN.getPerm()) || perm.has(event.getPlayer(),Perms.PLACE.getPerm()))))
			return;				//Ignore admin can place whatever he want
		
		int chunkX=event.getBlock().getLocation().getChunk().getX();
		int chunkZ=event.getBlock().getLocation().getChunk().getZ();
		for(int i=0;i<chunks.size();i++){
			if(chunks.get(i).equals(chunkX+";"+chunkZ) && worlds.get(i).equals(event.getBlock().getWorld().getName())){
				if(!players.get(i).equals(event.getPlayer().getName())){
					if(friends.get(players.get(i))==null) //Si le joueur n'a pas d'amis
						friends.put(players.get(i), new ArrayList<String>()); //Ajouter le joueur dans la liste
					if(!friends.get(players.get(i)).contains(event.getPlayer().getName())){
						event.setCancelled(true);
						if(Lang.PLACE.getSentence()!=null)
							event.getPlayer().sendMessage(ChatColor.RED+Lang.PLACE.getSentence());
						
					}
				}
			}
		}
	}
}
