/*
 * Runs the plug-in end to end: each test feeds typed action lines to a StandInServer whose plugins
 * folder sits in a fresh temporary directory, then checks what it printed and the files under
 * plugins/AHpack. A new server is started before every test, so both files begin as enabling first
 * writes them. restart builds a second server over the same directory to check what survives a
 * shutdown and what edits to config.yml do. Every server of a test prints into one buffer, and
 * play clears that buffer before running its own lines.
 */
package de.zaltanex.AHpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Plays the plug-in through the stand-in server, as the README's start does. */
class AHpackTest {
    /**
     * Compared with the text of backpacks.yml to tell whether Alice's and Bob's stored entries are
     * still there.
     */
    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
    private static final String BOB = "faa5dca3-c3d4-354b-ae1b-dde9e5a14b3b";

    @TempDir
    File dir;
    /**
     * Shared by every server a test builds, so restart can read the shutdown and startup messages
     * from it.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Plays the typed lines and returns what they printed. */
    private String play(String... lines) {
        output.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    private String restart(String... lines) throws Exception {
        server.stop();
        start();
        // The buffer is read before play clears it, since the left operand is evaluated first.
        // Nothing clears it at the start, so the result holds the last play's output, then the
        // stop and startup messages, then these lines' output.
        return output.toString(StandardCharsets.UTF_8) + play(lines);
    }

    private String file(String name) throws IOException {
        return Files.readString(new File(dir, "plugins/AHpack/" + name).toPath());
    }

    /**
     * This is a plain text replace: if from does not appear verbatim, the file is rewritten
     * unchanged. The tests follow each edit with a restart or /backpack reload.
     */
    private void editConfig(String from, String to) throws IOException {
        Files.writeString(new File(dir, "plugins/AHpack/config.yml").toPath(), file("config.yml").replace(from, to));
    }

    /**
     * Checks each part as a substring, in no set order, and shows the whole output when one is
     * missing.
     */
    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), "missing '" + part + "' in:\n" + out);
        }
    }

    @Test
    void enableCopiesConfigAndCreatesDataFileAndRejectsBadSizes() throws Exception {
        assertHas(file("config.yml"), "backpack-size: 27", "shared-backpacks:");
        assertTrue(new File(dir, "plugins/AHpack/backpacks.yml").isFile());
        for (String size : new String[] {"30", "63"}) {
            editConfig("backpack-size: 27", "backpack-size: " + size);
            assertHas(restart(), "Invalid backpack size: " + size, "Backpack size: 27");
            // Neither 30 nor 63 may be kept, and each must fall back to 27. The size is set back
            // to 27 after each check, because the next edit looks for the literal text
            // backpack-size: 27.
            editConfig("backpack-size: " + size, "backpack-size: 27");
        }
    }

    @Test
    void backpackKeepsItsItemsAcrossRestartButNotBeyondItsSize() throws Exception {
        editConfig("backpack-size: 27", "backpack-size: 54");
        restart("join Alice", "Alice /backpack", "put Alice 0 diamond 5", "put Alice 50 stone", "close Alice");
        assertHas(restart("join Alice", "Alice /backpack", "put Alice 1 iron"),
                "\"Backpack of Alice\" (54 slots): 0=DIAMOND x5, 50=STONE x1");
        editConfig("backpack-size: 54", "backpack-size: 27");
        // Alice never closes the backpack after putting iron in slot 1, so keeping that item is
        // left to the shutdown.
        String out = restart("join Alice", "Alice /backpack");
        // The trailing newline makes sure nothing follows IRON x1, so the stone in slot 50 must be
        // left out of the 27-slot view.
        assertHas(out, "Slot 50 is larger than backpack size 27", "(27 slots): 0=DIAMOND x5, 1=IRON x1\n");
    }

    @Test
    void assignSharesOneInventoryAndFreesTheOldPartner() throws Exception {
        play("join Alice", "join Bob", "op Alice", "Alice /backpack", "put Alice 0 dirt", "close Alice",
                "Bob /backpack", "put Bob 1 stone");
        String out = play("Alice /backpack assign Alice Bob", "Alice /backpack", "Bob /backpack", "put Bob 2 gold",
                "put Alice 3 apple", "close Alice", "close Bob");
        // The shared view starts at 1=STONE, so it holds Bob's items and not Alice's dirt from
        // slot 0. The [Bob] prefix shows that the notice went to Bob.
        assertHas(out, "[Bob] ", "You now share a backpack with Alice!",
                "Alice sees \"Backpack with Bob\" (27 slots): 1=STONE x1, 2=GOLD x1, 3=APPLE x1");
        assertHas(restart("join Alice", "join Bob", "Bob /backpack", "close Bob"),
                "Bob opens \"Backpack with Alice\" (27 slots): 1=STONE x1, 2=GOLD x1, 3=APPLE x1");
        // Pairing Alice with Carol is expected to free Bob, who keeps the shared items in a
        // backpack of his own.
        play("join Carol", "op Alice", "Alice /backpack assign Alice Carol");
        assertHas(restart("join Bob", "Bob /backpack"),
                "Bob opens \"Backpack of Bob\" (27 slots): 1=STONE x1, 2=GOLD x1, 3=APPLE x1");
    }

    @Test
    void assignRefusesBadRequests() {
        play("join Alice", "join Bob", "op Alice");
        // Each case fails a different check: permission, argument count, online players, and a
        // name repeated in another case.
        assertHas(play("Bob /backpack assign Alice Bob"), "[Bob] ", "You don't have permission for that.");
        assertHas(play("Alice /backpack assign Alice"), "Usage: /backpack assign <player1> <player2>");
        assertHas(play("Alice /backpack assign Alice Zed"), "One or both players are not online.");
        assertHas(play("Alice /backpack assign Alice alice"), "You cannot specify the same player twice.");
    }

    @Test
    void sharedBackpacksFromConfigApplyAtStartOrAtTheSecondLogin() throws Exception {
        play("join Alice", "join Bob");
        // Alice and Bob join before the restart and Carol and Dan do not. The first pair is
        // expected at startup and the second only once both have joined. odd is not a list, and
        // three names three players.
        editConfig("shared-backpacks: {}", "shared-backpacks:\n  team: [Alice, Bob]\n  late: [Carol, Dan]\n"
                + "  odd: Alice\n  three: [a, b, c]\n");
        assertHas(restart(), "Shared backpack for Alice and Bob has been assigned from config.",
                "between Carol and Dan yet", "Invalid format for backpack assignment: odd",
                "must contain exactly 2 players: three");
        assertHas(play("join Carol", "join Dan"), "[Dan] ", "You now share a backpack with Carol!", "[Carol] ",
                "You now share a backpack with Dan!");
    }

    @Test
    void deleteRemovesOnlineOrCachedPlayersAndUnpairsThePartner() throws Exception {
        play("join Alice", "join Bob", "join Carol", "op Carol", "Carol /backpack assign Alice Bob");
        assertHas(play("Carol /backpack delete Bob"), "[Alice] ", "Your shared backpack with Bob has been deleted!",
                "[Bob] ", "Your backpack has been deleted by Carol!");
        assertFalse(file("backpacks.yml").contains(BOB));
        assertFalse(file("backpacks.yml").contains("shared_with"));
        play("quit Alice");
        // Alice has quit, and her name in lower case must still find her stored backpack.
        assertHas(play("Carol /backpack delete alice"), "alice's backpack has been completely deleted!");
        assertFalse(file("backpacks.yml").contains(ALICE));
        assertHas(play("Carol /backpack delete Zed"), "Player not found: Zed");
    }

    @Test
    void dataclearNeedsConfirm() throws Exception {
        play("join Alice", "op Alice");
        // Neither a bare dataclear nor one followed by another word may delete anything.
        assertHas(play("Alice /backpack dataclear", "Alice /backpack dataclear now"),
                "This action will delete ALL backpack data!");
        assertTrue(file("backpacks.yml").contains(ALICE));
        assertHas(play("Alice /backpack dataclear confirm"), "All backpack data has been deleted!");
        // SnakeYAML writes an empty mapping as {}, so nothing else may be left in the file.
        assertEquals("{}", file("backpacks.yml").trim());
    }

    @Test
    void reloadReadsSizeAndAssignmentsAgain() throws Exception {
        play("join Alice", "join Bob", "op Alice", "Bob /backpack", "put Bob 0 dirt");
        editConfig("backpack-size: 27", "backpack-size: 54");
        editConfig("shared-backpacks: {}", "shared-backpacks:\n  team: [Alice, Bob]\n");
        assertHas(play("Alice /backpack reload", "Alice /backpack"), "Backpack size changed from 27 to 54",
                "Shared backpack for Alice and Bob has been assigned from config.",
                "Alice opens \"Backpack with Bob\" (54 slots)");
        // Bob still has his backpack open during the reload, and his dirt must stay in
        // backpacks.yml.
        assertHas(file("backpacks.yml"), "DIRT");
    }

    @Test
    void helpFollowsPermissionsAndOtherSendersAreAnswered() {
        play("join Alice", "join Bob", "op Alice");
        assertHas(play("Alice /backpack help"), "/backpack assign", "/backpack delete", "/backpack reload");
        assertFalse(play("Bob /backpack help").contains("/backpack assign"));
        assertHas(play("Bob /backpack open"), "Unknown subcommand. Use /backpack help for help.");
        assertHas(play("console /backpack"), "[console] ", "This command can only be used by players.");
    }

    @Test
    void tabCompletionFollowsPermissionPositionAndPrefix() {
        play("join Alice", "join Albert", "join Bob", "op Alice");
        // The trailing space gives an empty last argument, so every subcommand the sender may use
        // is offered.
        assertHas(play("tab Alice /backpack "), "[tab] [help, assign, delete, reload, dataclear]");
        assertHas(play("tab Bob /backpack "), "[tab] [help]");
        assertHas(play("tab Alice /backpack d"), "[tab] [delete, dataclear]");
        assertHas(play("tab Alice /backpack assign Al"), "[tab] [Alice, Albert]");
        assertHas(play("tab Alice /backpack assign Alice "), "[tab] [Albert, Bob]");
        assertHas(play("tab Alice /backpack dataclear "), "[tab] [confirm]");
        assertHas(play("tab Bob /backpack assign "), "[tab] []");
    }
}
