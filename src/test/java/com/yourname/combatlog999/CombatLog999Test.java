/*
 * Runs the plugin end to end on the Server from stubs. Each test may write config.yml into a fresh
 * plugins folder, enables the plugin from the test classpath, then feeds it console lines such as
 * join, hit, tp, say, wait and quit. Every check reads server.log, the list of printed lines, so
 * expectations are exact strings that include the § colour codes. Helpers build the boss bar line,
 * search or count the log, and tag Alice and Bob with one hit.
 */
package com.yourname.combatlog999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads the plugin as the stand-in server does and drives it with console lines. */
class CombatLog999Test {
    /**
     * The exact enter-combat line Bob sees under the jar's config, where the timer is 20 seconds.
     */
    private static final String BOB_TAGGED = "[Bob] §cYou entered combat! Stay for 20 seconds.";

    /**
     * JUnit gives each test its own folder, so a config.yml or combat-tags.dat written by one test
     * never reaches the next.
     */
    @TempDir
    Path plugins;
    Server server;
    CombatLog999 plugin;

    @BeforeEach
    void startServer() {
        // A new Server also becomes Bukkit's static server; its printed output is thrown away,
        // which leaves server.log as the only record.
        server = new Server(plugins.toFile(), new PrintStream(OutputStream.nullOutputStream()));
    }

    /** Enables the plugin over a config.yml of these lines, or the jar's when there are none. */
    private void enable(String... config) throws IOException {
        writeConfig(config);
        // loadPlugin reads plugin.yml through this loader, so the plugin classes and resources on
        // the test classpath are used, and onEnable has run by the time this returns.
        plugin = (CombatLog999) server.loadPlugin(getClass().getClassLoader());
    }

    private void writeConfig(String... lines) throws IOException {
        // With no lines nothing is written, so a file already there stays; the folder is created
        // first because Files.write makes no parent folders.
        if (lines.length > 0) {
            Files.createDirectories(file(""));
            Files.write(file("config.yml"), List.of(lines));
        }
    }

    private static String bar(String player, int seconds, double progress) {
        // Mirrors the BossBar print; bar("Bob", 19, 0.95) gives "[Bob] boss bar: §eCombat: §619
        // §eseconds remaining (0.95)", and a progress of 1 prints as 1.0.
        return "[" + player + "] boss bar: §eCombat: §6" + seconds + " §eseconds remaining (" + progress + ")";
    }

    private Path file(String name) {
        // The data folder is named after plugin.yml's name, so this path holds only while that
        // name is CombatLog999.
        return plugins.resolve("CombatLog999/" + name);
    }

    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    private boolean saw(String line) {
        // Whole-line match, whereas mentioned below looks for the text anywhere inside a line.
        return server.log.contains(line);
    }

    private boolean mentioned(String text) {
        return server.log.stream().anyMatch(line -> line.contains(text));
    }

    private long count(String line) {
        return server.log.stream().filter(line::equals).count();
    }

    private void fight() {
        // One hit from Alice on Bob, which tags both of them.
        run("join Alice", "join Bob", "hit Alice Bob");
    }

    @Test
    void enableWritesTheJarsConfigUnchanged() throws IOException {
        enable();
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()), Files.readString(file("config.yml")));
    }

    @Test
    void hitTagsBothAndASecondHitResetsWithoutASecondMessage() throws IOException {
        enable();
        fight();
        // After five seconds Bob has 15 left; Alice's hit resets him to 20, and a second later the
        // bar shows 19 at 19/20 = 0.95, which is the second time that line appears.
        run("wait 5", "hit Bob Alice", "wait 1");
        assertTrue(saw("[Alice] §cYou entered combat! Stay for 20 seconds."));
        assertEquals(1, count(BOB_TAGGED));
        assertEquals(2, count(bar("Bob", 19, 0.95)));
    }

    @Test
    void nobodyIsTaggedWhenExemptOrOutsidePermittedWorldsOrHitByANonPlayerOrCancelled() throws IOException {
        enable();
        // Bob first stands in a world the default config does not permit; the cancelled event,
        // Alice made exempt by the console command and the hit from a plain Entity must then tag
        // nobody either.
        run("join Alice", "join Bob nowhere", "hit Alice Bob", "tp Bob world");
        var blocked = new EntityDamageByEntityEvent(server.getPlayer("Alice"), server.getPlayer("Bob"));
        blocked.setCancelled(true);
        server.getPluginManager().callEvent(blocked);
        run("combatlog Alice", "hit Alice Bob");
        server.getPluginManager().callEvent(new EntityDamageByEntityEvent(new Entity(), server.getPlayer("Bob")));
        // The log supplier prints every line when the assertion fails.
        assertFalse(mentioned("entered combat"), server.log::toString);

        // This toggles Alice's exemption off again, so Bob's own exemption is what keeps him
        // untagged.
        run("combatlog Alice");
        plugin.setExempt(server.getPlayer("Bob"), true);
        run("hit Alice Bob");
        assertFalse(saw(BOB_TAGGED));

        // After the reload an empty permitted-worlds list still lets a hit in nowhere tag Bob,
        // once his exemption is toggled off.
        writeConfig("permitted-worlds: []");
        run("combatlogreload", "combatlog Bob", "tp Bob nowhere", "hit Alice Bob");
        assertTrue(saw(BOB_TAGGED));
    }

    @Test
    void countdownShowsTheBarAndEndsWithTheExitMessage() throws IOException {
        enable("combat-timer-duration: 2");
        fight();
        run("wait 2");
        // With a 2-second timer, one second in the bar shows 1 left at 1/2 = 0.5.
        assertTrue(saw(bar("Bob", 1, 0.5)));
        assertTrue(saw("[Bob] §aCombat timer expired. You may now leave safely.") && saw("[Bob] boss bar removed"));
    }

    @Test
    void actionBarModeInAnyCaseShowsThroughActionBarUtilAndNoneShowsNothing() throws IOException {
        enable("timer-display-mode: action_bar");
        fight();
        run("wait 1");
        // The lower-case mode name still selects the action bar.
        assertTrue(saw("[Bob] action bar: §eCombat: §619 §eseconds remaining"));

        writeConfig("timer-display-mode: NONE");
        run("combatlogreload", "wait 1");
        // Under NONE no countdown line is printed for the next second, so nothing mentions 18.
        assertFalse(mentioned("18"));
    }

    @Test
    void quitInCombatRunsThePunishmentsAsConsole() throws IOException {
        enable();
        fight();
        run("give Bob dirt", "quit Bob", "join Bob", "quit Bob");
        // Only the first quit, made while tagged, runs the kill; after rejoining, the second quit
        // runs nothing, and the dirt is never dropped.
        assertEquals(1, count("server ran: kill Bob (as CONSOLE)"));
        assertTrue(saw("[Bob] boss bar removed"));
        assertFalse(mentioned("dirt"));
    }

    @Test
    void inventoryDropsOnlyWhenCustomPunishmentsAreOffAndOnlyForTaggedQuits() throws IOException {
        enable("use-custom-punishments: false");
        // Carol was never hit, so her quit drops nothing; Bob's stack prints as "3 x diamond"
        // through World.dropItemNaturally.
        run("join Carol", "give Carol dirt", "quit Carol");
        fight();
        run("give Bob diamond 3", "quit Bob");
        assertTrue(saw("3 x diamond dropped in world"));
        assertFalse(mentioned("kill") || mentioned("dirt"));
    }

    @Test
    void blockedCommandsAreRefusedInAnyCaseOnlyInCombat() throws IOException {
        enable();
        run("join Carol", "say Carol /home");
        fight();
        // /HOME set is refused despite its case and arguments, while /msg is not blocked; Carol,
        // who is untagged, could run /home.
        run("say Bob /HOME set", "say Bob /msg Alice hi");
        assertTrue(saw("[Bob] §cYou cannot use that command while in combat!"));
        assertFalse(saw("server ran: HOME set (as Bob)"));
        assertTrue(saw("server ran: msg Alice hi (as Bob)") && saw("server ran: home (as Carol)"));
    }

    @Test
    void teleportInCombatOnlyIntoPermittedWorlds() throws IOException {
        enable();
        fight();
        // arena lies outside the default permitted worlds, world_nether inside them.
        run("tp Bob arena", "tp Bob world_nether");
        assertTrue(saw("[Bob] §cYou cannot teleport to that world while in combat!"));
        assertFalse(saw("Bob teleported to arena"));
        assertTrue(saw("Bob teleported to world_nether"));
    }

    @Test
    void combatlogTogglesExemptionForAdminsOnly() throws IOException {
        enable();
        run("join Alice", "join Bob", "say Bob /combatlog Alice", "op Bob");
        // The lines checked below start at index 2, after the two join lines: a refusal before op,
        // then a lower-case name that still matches, a second toggle, an unknown name and no name.
        run("say Bob /combatlog alice", "say Bob /combatlog Alice", "say Bob /combatlog Nobody", "say Bob /combatlog");
        assertEquals(List.of("[Bob] §cYou don't have permission for this command!",
            "[Bob] §aAlice's combat exemption: GRANTED", "[Bob] §aAlice's combat exemption: REMOVED",
            "[Bob] §cPlayer not found!", "[Bob] §cUsage: /combatlog <player>"), server.log.subList(2, 7));
    }

    @Test
    void combatlogreloadReadsTheEditedConfigForAdminsOnlyAndTheBarStaysClamped() throws IOException {
        enable();
        fight();
        writeConfig("combat-timer-duration: 5", "messages:", "  enter-combat: '&cFight %time%'");
        // The console reload sets the timer to 5 while Bob has 19 left, so 19/5 = 3.8 is held at
        // 1.0; Carol's new tag uses the edited message, with %time% as 5.
        run("say Bob /combatlogreload", "combatlogreload", "wait 1", "join Carol", "hit Carol Alice");
        assertTrue(saw("[Bob] §cYou don't have permission for this command!") && saw("[CONSOLE] §aCombatLog999 config reloaded!"));
        assertTrue(saw(bar("Bob", 19, 1.0)) && saw("[Carol] §cFight 5"));
        // The three written lines lack blocked-commands, yet after the reload the file holds it.
        assertTrue(Files.readString(file("config.yml")).contains("blocked-commands:"));
    }

    @Test
    void tagsAreKeptAcrossDisableAndEnableSkippingMalformedEntries() throws IOException {
        enable();
        fight();
        // After five seconds both players have 15 left.
        run("wait 5");
        server.disablePlugins();
        assertTrue(saw("[Bob] boss bar removed"));
        String alice = server.getPlayer("Alice").getUniqueId().toString();
        String tags = Files.readString(file("combat-tags.dat"));
        // Alice's entry is made unreadable and a line with a bad UUID is added.
        Files.writeString(file("combat-tags.dat"), tags.replace(alice + "=15", alice + "=x") + "not-a-uuid=3\n");

        enable();
        run("wait 1");
        // Only Bob is restored: a second later he has 14 left, 14/20 = 0.7, and the tag file is
        // gone after being read.
        assertTrue(saw(bar("Bob", 14, 0.7)));
        assertFalse(saw(bar("Alice", 14, 0.7)));
        assertFalse(Files.exists(file("combat-tags.dat")));
    }
}
