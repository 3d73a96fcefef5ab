// Stand-in for the Vault API (see README): only the members ItsMyChunk and the stand-in server call.
package net.milkbowl.vault.economy;

public interface Economy{
}
