/*
 * Runs the plug-in end to end: most tests start standin.StandInServer as a separate Java process
 * in a fresh temporary folder, feed it a script of player lines on standard input, then check the
 * captured console output and the .etv files left under plugins/ItsMyChunk. run is the one way in,
 * and said picks out the "[name] message" lines the server prints for each message a player gets.
 * file, write and read resolve paths in that folder, so a test can seed data before a run and
 * inspect it after. Tests that run twice in one folder check what a stop leaves for the next
 * start. The last test uses ETVFile directly, with no server.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test starts the stand-in server with the plug-in in a scratch server folder, types lines
 * into it as a person would, then reads what it printed and the files under plugins/ItsMyChunk.
 */
public class ItsMyChunkTest{
	
	/**
	 * A joined player starts at world 0 64 0, which is chunk 0;0 of world, so alice claims that
	 * chunk and chunks.etv should read "alice:world;0;0". The trailing newline lets further lines
	 * be appended.
	 */
	static final String ALICE_CLAIMS="join alice\nperm alice imc.claim\nas alice /imc cc\n";
	
	/**
	 * A new folder for each test, so data files written by one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	String run(String lines, String... args) throws Exception{
		// The server runs on the same Java installation with this test's class path, so the
		// server, the library classes and the plug-in all come from the same build; extra args
		// such as novault are appended after the class name.
		ArrayList<String> command=new ArrayList<String>(Arrays.asList(System.getProperty("java.home")+"/bin/java", "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "standin.StandInServer"));
		command.addAll(Arrays.asList(args));
		Process process=new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
		// A final stop ends the server's read loop, so onDisable runs before the process exits;
		// the tests expect the data files to be written by then. Closing the stream also ends
		// input if the script never reaches stop.
		process.getOutputStream().write((lines+"\nstop\n").getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().close();
		// With the \A delimiter the whole stream is one token, so this blocks until the server has
		// closed its output. Reading before waitFor means a full output pipe cannot stall the
		// process.
		String out=new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		process.waitFor();
		// Because standard error is merged into the output, a stack trace printed by the server
		// fails the test and shows everything that was printed.
		assertFalse(out, out.contains("Exception"));
		return out;
	}
	
	/**
	 * Whether a message sent to who ends with text.
	 */
	boolean said(String out, String who, String text){
		// The "[who] " prefix matches the server's per-player print format. Matching on the end
		// lets colour codes come before the text. An empty text matches any message to who, which
		// listChunks uses to assert that bob got nothing.
		for(String line:out.split("\n"))
			if(line.startsWith("["+who+"] ") && line.endsWith(text))
				return true;
		return false;
	}
	
	File file(String name){
		// The temporary folder is the server's working directory, so this is where the plug-in
		// keeps its data.
		return new File(folder.getRoot(), "plugins/ItsMyChunk/"+name);
	}
	
	void write(String name, String text) throws Exception{
		// The folders are created first, so a test can seed files before the first start has made
		// them.
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
	
	String read(String name) throws Exception{
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}
	
	@Test
	public void startLoadsClaimsAndFriendsAndWritesLang() throws Exception{
		// bob owns chunk 0;0 and has alice as a friend. Block 1 64 1 lies in chunk 0;0 because
		// floorDiv(1,16)=0, so alice's break should be allowed and carol's refused. The start
		// should also write the default lang.etv.
		write("chunks.etv", "bob:world;0;0\n");
		write("friends.etv", "bob:alice\n");
		String out=run("join alice\nbreak alice 1 64 1\njoin carol\nbreak carol 1 64 1");
		assertTrue(out.contains("break allowed"));
		assertTrue(said(out, "carol", "Sorry, but you can't destroy here!"));
		assertTrue(read("lang.etv").contains("NOW_YOUR_CHUNK=It's your chunk now!\n"));
	}
	
	@Test
	public void stopWritesDataFoundAtNextStart() throws Exception{
		// The first run should write exact file contents at stop. The second run in the same
		// folder should read them back.
		run(ALICE_CLAIMS+"perm alice imc.friend\nas alice /imc addfriend bob");
		assertEquals("maxchunkbyplayer=-1\ndebug=false\n", read("config.etv"));
		assertEquals("alice:world;0;0\n", read("chunks.etv"));
		assertEquals("alice:bob\n", read("friends.etv"));
		String out=run("join alice\nas alice /imc mc\nas alice /imc friends");
		assertTrue(said(out, "alice", "world 0 ; 0"));
		assertTrue(said(out, "alice", "- bob"));
	}
	
	@Test
	public void claimChunk() throws Exception{
		String out=run(ALICE_CLAIMS);
		assertTrue(said(out, "alice", "It's your chunk now!"));
		assertEquals("alice:world;0;0\n", read("chunks.etv"));
	}
	
	@Test
	public void unclaimChunk() throws Exception{
		String out=run(ALICE_CLAIMS+"as alice /imc uc");
		assertTrue(said(out, "alice", "Chunk unclaimed!"));
		assertEquals("", read("chunks.etv"));
	}
	
	@Test
	public void unclaimAllChunks() throws Exception{
		String out=run(ALICE_CLAIMS+"join bob\nas bob /imc ucall\njoin admin\nperm admin imc.admin\nas admin /imc ucall");
		assertTrue(said(out, "bob", "You don't have permission to do that!"));
		assertTrue(said(out, "admin", "Chunks cleared!"));
		assertEquals("", read("chunks.etv"));
	}
	
	@Test
	public void unclaimChunksOfPlayer() throws Exception{
		// bob at x=20 is in chunk floorDiv(20,16)=1. uc alice should remove only alice's claim and
		// leave "bob:world;1;0".
		String out=run(ALICE_CLAIMS+"join bob\nperm bob imc.claim\nmove bob world 20 0\nas bob /imc cc\njoin admin\nperm admin imc.admin\nas admin /imc uc alice");
		assertTrue(said(out, "admin", "Chunks cleared for alice!"));
		assertEquals("bob:world;1;0\n", read("chunks.etv"));
	}
	
	@Test
	public void myChunks() throws Exception{
		// bob asks before any claim exists. alice then claims chunk 0;0 and, at 40 -1, chunk 2;-1,
		// because floorDiv(-1,16)=-1, not 0.
		String out=run("join bob\nas bob /imc mc\n"+ALICE_CLAIMS+"move alice world 40 -1\nas alice /imc cc\nas alice /imc mc");
		assertTrue(said(out, "bob", "You don't own any chunk!"));
		assertTrue(said(out, "alice", "world 0 ; 0"));
		assertTrue(said(out, "alice", "world 2 ; -1"));
	}
	
	@Test
	public void listChunks() throws Exception{
		// bob lacks imc.claimlist, and the check below expects no message at all to bob.
		String out=run(ALICE_CLAIMS+"join mod\nperm mod imc.claimlist\nas mod /imc list alice\njoin bob\nas bob /imc list alice");
		assertTrue(said(out, "mod", "alice's chunks:"));
		assertTrue(said(out, "mod", "world 0 ; 0"));
		assertFalse(said(out, "bob", ""));
	}
	
	@Test
	public void friends() throws Exception{
		String out=run("join alice\nperm alice imc.friend\nas alice /imc addfriend bob\nas alice /imc friends");
		assertTrue(said(out, "alice", "Your friends:"));
		assertTrue(said(out, "alice", "- bob"));
	}
	
	@Test
	public void addFriend() throws Exception{
		String out=run(ALICE_CLAIMS+"perm alice imc.friend\nas alice /imc addfriend bob\njoin bob\nbreak bob 1 64 1");
		assertTrue(said(out, "alice", "Friend added!"));
		assertTrue(out.contains("break allowed"));
	}
	
	@Test
	public void removeFriend() throws Exception{
		// The second removefriend finds no bob and should give the not-found message. bob, no
		// longer a friend, should then be refused the break.
		String out=run(ALICE_CLAIMS+"perm alice imc.friend\nas alice /imc addfriend bob\nas alice /imc removefriend bob\nas alice /imc removefriend bob\njoin bob\nbreak bob 1 64 1");
		assertTrue(said(out, "alice", "Friend removed!"));
		assertTrue(said(out, "alice", "You don't have any friend with that name!"));
		assertTrue(out.contains("break cancelled"));
	}
	
	@Test
	public void teleportToChunk() throws Exception{
		// bob claims chunk 2;0 at x=32, then chunk -2;2 at -20 40, since floorDiv(-20,16)=-2. The
		// expected targets are chunk X times 16, ground height 64, and Z times 16: "tp bob 1" goes
		// to the second claim at -32 64 32, and "tp bob" to the first at 32 64 0. alice, with
		// imc.tp and in bob's friend list, goes to claim 0.
		String out=run(ALICE_CLAIMS+"join bob\nperm bob imc.claim\nmove bob world 32 0\nas bob /imc cc\nmove bob world -20 40\nas bob /imc cc\n"
				+"join admin\nperm admin imc.tp.admin\nas admin /imc tp bob 1\nas admin /imc tp bob\nas admin /imc tp nobody\n"
				+"perm bob imc.friend\nas bob /imc addfriend alice\nperm alice imc.tp\nas alice /imc tp bob 0");
		assertTrue(out.contains("admin teleported to world -32 64 32\n"));
		assertTrue(out.contains("admin teleported to world 32 64 0\n"));
		assertTrue(said(out, "admin", "This player doesn't own any chunk!"));
		assertTrue(out.contains("alice teleported to world 32 64 0\n"));
	}
	
	@Test
	public void displayCommands() throws Exception{
		// alice has no permissions and admin has imc.admin; the help should show the ucall line
		// only to admin.
		String out=run("join alice\nas alice /imc\njoin admin\nperm admin imc.admin\nas admin /imc");
		assertTrue(said(out, "alice", "/imc tp <player> [chunknumber] - Teleport to a player chunk"));
		assertFalse(said(out, "alice", "/imc ucall - Unclaim all chunks"));
		assertTrue(said(out, "admin", "/imc ucall - Unclaim all chunks"));
	}
	
	@Test
	public void protectsClaimedChunks() throws Exception{
		// bob has none of imc.break, imc.place or imc.interact, so each action in alice's chunk
		// should be cancelled with its own message.
		String out=run(ALICE_CLAIMS+"join bob\nbreak bob 1 64 1\nplace bob 1 64 1\ninteract bob 1 64 1");
		assertTrue(out.contains("break cancelled") && out.contains("place cancelled") && out.contains("interact cancelled"));
		assertTrue(said(out, "bob", "Sorry, but you can't destroy here!"));
		assertTrue(said(out, "bob", "Sorry, but you can't place here!"));
		assertTrue(said(out, "bob", "Sorry, but you can't touch this block!"));
	}
	
	@Test
	public void tellsEnterOnceAndLeave() throws Exception{
		// bob starts in unclaimed chunk 2;0, enters alice's chunk 0;0 at 5 5, stays in it at 10
		// 10, then leaves. A split length of 2 means "You entered" was printed exactly once.
		String out=run(ALICE_CLAIMS+"join bob\nmove bob world 40 0\nmove bob world 5 5\nmove bob world 10 10\nmove bob world 40 0");
		assertTrue(said(out, "bob", "You entered in a chunk owned by alice"));
		assertEquals(2, out.split("You entered").length);
		assertTrue(said(out, "bob", "You left a claimed chunk"));
	}
	
	@Test
	public void editedLangSentenceIsSent() throws Exception{
		// An empty script only lets the plug-in write the default lang.etv. The sentence is then
		// edited with $, ;, and quotes, and the next run should send it exactly as written.
		run("");
		write("lang.etv", read("lang.etv").replace("It's your chunk now!", "Claimed: $1; it's 'yours'!"));
		assertTrue(said(run(ALICE_CLAIMS), "alice", "Claimed: $1; it's 'yours'!"));
	}
	
	@Test
	public void debugShowsLines() throws Exception{
		// With debug=true, alice should get the debug line for her claim.
		write("config.etv", "maxchunkbyplayer=-1\ndebug=true\n");
		assertTrue(said(run(ALICE_CLAIMS), "alice", "CLAIM: true"));
	}
	
	@Test
	public void withoutVaultClaimsUnderGlobalLimit() throws Exception{
		write("config.etv", "maxchunkbyplayer=1\ndebug=true\n");
		// With novault no permission service is registered, so alice can claim with no permissions
		// given. Her second claim, chunk 1;0 at x=20, should be refused under the limit of 1.
		// "join op op" makes an operator who can run ucall.
		String out=run("join alice\nas alice /imc cc\nmove alice world 20 0\nas alice /imc cc\njoin op op\nas op /imc ucall", "novault");
		assertTrue(said(out, "alice", "It's your chunk now!"));
		assertTrue(said(out, "alice", "You have too many chunks!"));
		assertTrue(said(out, "op", "Chunks cleared!"));
	}
	
	@Test
	public void claimLimits() throws Exception{
		// The global limit is 0 and group vip gets 1. vip claims once and is then refused. admin
		// is in vip but holds imc.admin, so should not be limited: it claims chunks 2;0 and 3;0,
		// then uc at x=60 removes 3;0, which mc must no longer list. bob, in group default, gets
		// limit 0. carol is in vip but lacks imc.claim.
		write("config.etv", "maxchunkbyplayer=0\ndebug=false\nmaxchunkbyplayer.vip=1\n");
		String out=run("join vip\nperm vip imc.claim\ngroup vip vip\nas vip /imc cc\nmove vip world 20 0\nas vip /imc cc\n"
				+"join admin\nperm admin imc.admin\ngroup admin vip\nmove admin world 40 0\nas admin /imc cc\nmove admin world 60 0\nas admin /imc cc\nas admin /imc uc\nas admin /imc mc\n"
				+"join bob\nperm bob imc.claim\nmove bob world 80 0\nas bob /imc cc\njoin carol\ngroup carol vip\nmove carol world 100 0\nas carol /imc cc");
		assertTrue(said(out, "vip", "It's your chunk now!"));
		assertTrue(said(out, "vip", "You have too many chunks!"));
		assertFalse(said(out, "admin", "You have too many chunks!"));
		assertTrue(said(out, "admin", "world 2 ; 0"));
		assertFalse(said(out, "admin", "world 3 ; 0"));
		assertTrue(said(out, "bob", "You have too many chunks!"));
		assertTrue(said(out, "carol", "You don't have permission to do that!"));
	}
	
	@Test
	public void claimedChunkRefusedButSameChunkInOtherWorldFree() throws Exception{
		// bob stands in alice's chunk 0;0 of world and should be refused. The same coordinates in
		// nether are a different chunk and should be granted, and the lines in chunks.etv keep the
		// order of the claims.
		String out=run(ALICE_CLAIMS+"join bob\nperm bob imc.claim\nas bob /imc cc\nmove bob nether 0 0\nas bob /imc cc");
		assertTrue(said(out, "bob", "This chunk already belongs to someone!"));
		assertEquals("alice:world;0;0\nbob:nether;0;0\n", read("chunks.etv"));
	}
	
	@Test
	public void onlyOwnerOrOpUnclaims() throws Exception{
		// bob does not own the chunk, and an operator should be able to unclaim it anyway.
		String out=run(ALICE_CLAIMS+"join bob\nas bob /imc uc\njoin op op\nas op /imc uc");
		assertTrue(said(out, "bob", "It's not your chunk or it not belongs to someone."));
		assertTrue(said(out, "op", "Chunk unclaimed!"));
	}
	
	@Test
	public void protectionLetsThrough() throws Exception{
		// The expected allowed actions are, in order: alice in her own chunk, an operator, bob
		// holding imc.break, imc.place and imc.interact, carol clicking air (no coordinates, so no
		// block), and carol in unclaimed chunk 1;0 at x=20. That makes 7, so splitting on "
		// allowed" gives 8 pieces.
		String out=run(ALICE_CLAIMS+"break alice 1 64 1\njoin op op\nbreak op 1 64 1\njoin bob\nperm bob imc.break\nbreak bob 1 64 1\nperm bob imc.place\nplace bob 1 64 1\n"
				+"perm bob imc.interact\ninteract bob 1 64 1\njoin carol\ninteract carol\nbreak carol 20 64 1");
		assertFalse(out.contains("cancelled"));
		assertEquals(8, out.split(" allowed").length);
	}
	
	@Test
	public void teleportRefusals() throws Exception{
		// "x" is not a number. bob has imc.tp but is not in alice's friend list. carol has no
		// permission. None of them should be teleported.
		String out=run(ALICE_CLAIMS+"join admin\nperm admin imc.tp.admin\nas admin /imc tp alice x\njoin bob\nperm bob imc.tp\nas bob /imc tp alice\njoin carol\nas carol /imc tp alice");
		assertTrue(said(out, "admin", "Please enter a valid number"));
		assertTrue(said(out, "bob", "This player doesn't exist or his friendlist doesn't contain you!"));
		assertTrue(said(out, "carol", "You don't have permission to do that!"));
		assertFalse(out.contains("teleported"));
	}
	
	@Test
	public void consoleIsRefused() throws Exception{
		// A line starting with / runs as the console. Both commands should be refused, so the
		// split gives 3 pieces.
		String out=run("/imc cc\n/imc");
		assertEquals(3, out.split("\\[console\\] .*Only players can execute that command!").length);
	}
	
	@Test
	public void configWithoutKeysReplacedByDefaults() throws Exception{
		// The config lacks maxchunkbyplayer and should be rewritten with the defaults, which also
		// turns debug back off, so no debug line is expected.
		write("config.etv", "debug=true\n");
		String out=run(ALICE_CLAIMS);
		assertFalse(said(out, "alice", "CLAIM: true"));
		assertEquals("maxchunkbyplayer=-1\ndebug=false\n", read("config.etv"));
	}
	
	@Test
	public void etvFileGivesBackValuesAndEmptyLists() throws Exception{
		// The saved value holds '=', ':', ';', quotes and '$'. Its line reads back as a string
		// because its first '=' comes before any ':'. Each list line has ':' first. bob's "bob:"
		// must give an empty array, not one empty element, and the keys keep their insertion
		// order.
		String path=new File(folder.getRoot(), "test.etv").getPath();
		ETVFile file=new ETVFile(path);
		file.load();
		file.setValue("ENTER", "Hi $owner; it's 'mine'! a=b: c");
		file.setListValue("alice", new ArrayList<String>(Arrays.asList("world;3;-7", "nether;0;1")));
		file.setListValue("bob", new ArrayList<String>());
		file.save();
		ETVFile loaded=new ETVFile(path);
		loaded.load();
		assertEquals(Arrays.asList("ENTER", "alice", "bob"), loaded.getKeys());
		assertEquals("Hi $owner; it's 'mine'! a=b: c", loaded.getValue("ENTER"));
		assertArrayEquals(new String[]{"world;3;-7", "nether;0;1"}, loaded.getListValue("alice"));
		assertEquals(0, loaded.getListValue("bob").length);
	}
}
