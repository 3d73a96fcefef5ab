// Stand-in for the game server's plug-in API (see README): only the members ItsMyChunk and the stand-in server call.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T>{
	
	private final T provider;
	
	public RegisteredServiceProvider(T provider){
		this.provider=provider;
	}
	
	public T getProvider(){return provider;}
}
