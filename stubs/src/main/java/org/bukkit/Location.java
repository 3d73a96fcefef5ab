// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit;

import org.bukkit.block.Block;

public class Location{
	
	private final World world;
	private final double x, y, z;
	
	public Location(World world, double x, double y, double z){
		this.world=world;
		this.x=x;
		this.y=y;
		this.z=z;
	}
	
	public World getWorld(){return world;}
	public int getBlockX(){return (int) Math.floor(x);}
	public int getBlockY(){return (int) Math.floor(y);}
	public int getBlockZ(){return (int) Math.floor(z);}
	
	public Block getBlock(){
		final Location location=new Location(world, getBlockX(), getBlockY(), getBlockZ());
		return new Block(){
			public World getWorld(){return world;}
			public Chunk getChunk(){return location.getChunk();}
			public Location getLocation(){return location;}
		};
	}
	
	/**
	 * A chunk is 16x16 blocks: its X and Z are the block's divided by 16, rounded down.
	 */
	public Chunk getChunk(){
		return new Chunk(){
			public int getX(){return Math.floorDiv(getBlockX(), 16);}
			public int getZ(){return Math.floorDiv(getBlockZ(), 16);}
			public World getWorld(){return world;}
		};
	}
}
