/*
 * Checks, under Robolectric, how the game activity starts and how the engine's static file calls
 * behave. Files are opened by name to get a numeric id, then read, sought and closed by that id;
 * assets are read by name; and a save file is created filled with zeros. Every test starts the
 * game first, so the file calls always run against a started screen. The ff2_data.bin tests
 * compare reads at offsets from Fixtures with the expected bytes Fixtures provides.
 */
package com.valvirio.android_googleplay.finalfantasy2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game screen's start from the OBB, and the engine's file calls. */
@RunWith(RobolectricTestRunner.class)
public class GameFilesTest {
    private MainActivity game;

    @Before
    public void startGame() throws Exception {
        // Runs before every test, so each test's file calls see the state a game start leaves.
        game = Fixtures.startGame();
    }

    /**
     * US-ASCII gives one byte per character, so the expected arrays line up byte for byte with
     * what loadFile returns.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void gameScreenStartsFromTheObb() throws Exception {
        List<String> calls = Fixtures.engineCalls();
        // init must receive the native library directory with a trailing slash; the whole call
        // list is the failure message, so a miss shows every recorded call.
        assertTrue(calls.toString(), calls.contains("init(" + Fixtures.NATIVE_LIBRARY_DIR + "/)"));
        assertEquals(1, MainActivity.getLanguage());
        assertTrue(game.getApplication() instanceof MyApplication);
        // a block of ff2_data.bin reads through the file table, data000.bin's table and data001.bin
        int id = MainActivity.openFile("ff2_data.bin");
        // seekFile returns the new position; with mode 0 that is the offset itself.
        assertEquals(Fixtures.BLOCK_B_OFFSET, MainActivity.seekFile(id, Fixtures.BLOCK_B_OFFSET, 0));
        assertArrayEquals(Fixtures.BLOCK_B, MainActivity.loadFile(id, 16));
        // No call recorded during the start and the read may begin with four hashes.
        for (String call : Fixtures.engineCalls()) {
            assertFalse(call, call.startsWith("####"));
        }
    }

    @Test
    public void fileCallsByIdKeepTheirOwnPositions() throws Exception {
        // Two ids on the same file keep separate positions: a reads 0123 then 4567, b seeks to 10,
        // moves 2 further with mode 1 to 12 and reads cd, and a then carries on at 8 with 89.
        int a = MainActivity.openFile("text.txt");
        int b = MainActivity.openFile("text.txt");
        assertEquals(Fixtures.TEXT.length, MainActivity.getFileSize(a));
        assertArrayEquals(ascii("0123"), MainActivity.loadFile(a, 4));
        assertArrayEquals(ascii("4567"), MainActivity.loadFile(a, 4));
        assertEquals(10, MainActivity.seekFile(b, 10, 0));
        assertEquals(12, MainActivity.seekFile(b, 2, 1));
        assertArrayEquals(ascii("cd"), MainActivity.loadFile(b, 2));
        assertArrayEquals(ascii("89"), MainActivity.loadFile(a, 2));
        // Mode 2 counts from the end: -3 lands on the last three bytes, xyz.
        assertEquals(Fixtures.TEXT.length - 3, MainActivity.seekFile(b, -3, 2));
        assertArrayEquals(ascii("xyz"), MainActivity.loadFile(b, 3));
        MainActivity.closeFile(a);
        // Closing a does not disturb a fresh open, which starts again at position 0 and reads 01.
        assertArrayEquals(ascii("01"), MainActivity.loadFile(MainActivity.openFile("text.txt"), 2));
    }

    @Test
    public void ff2DataReadsItsHeaderRawAndBlocksOnlyAtTheirOffsets() throws Exception {
        int id = MainActivity.openFile("ff2_data.bin");
        // The header bytes come back exactly as Fixtures.ff2Data gives them.
        assertArrayEquals(Fixtures.ff2Data(), MainActivity.loadFile(id, Fixtures.FF2_DATA_HEADER_SIZE));
        MainActivity.seekFile(id, Fixtures.BLOCK_A_OFFSET, 0);
        assertArrayEquals(Fixtures.BLOCK_A, MainActivity.loadFile(id, 64));
        MainActivity.seekFile(id, Fixtures.BLOCK_A_OFFSET + 1, 0);
        // A read that starts one byte past a block's offset gives null, so blocks are readable
        // only from their exact start.
        assertNull(MainActivity.loadFile(id, 64));
    }

    @Test
    public void localFilesAndMissingNames() throws Exception {
        File local = new File(game.getFilesDir(), "local.bin");
        FileOutputStream out = new FileOutputStream(local);
        out.write(Fixtures.TEXT);
        out.close();
        // An absolute path opens a file in the app's files directory; offset 30 then reads uvwxyz.
        int id = MainActivity.openFile(local.getAbsolutePath());
        assertEquals(Fixtures.TEXT.length, MainActivity.getFileSize(id));
        MainActivity.seekFile(id, 30, 0);
        assertArrayEquals(ascii("uvwxyz"), MainActivity.loadFile(id, 6));

        // A name that does not exist still gets an id; its size is 0 and reads give null instead
        // of throwing.
        int missing = MainActivity.openFile("missing.bin");
        assertEquals(0, MainActivity.getFileSize(missing));
        assertNull(MainActivity.loadFile(missing, 4));
    }

    @Test
    public void assetsByName() throws Exception {
        // The expected bytes come from the source asset folder, relative to the directory the
        // tests run in.
        byte[] png = Files.readAllBytes(new File("src/main/assets/active.png").toPath());
        assertEquals(png.length, MainActivity.getFileSizeAsset("active.png"));
        assertArrayEquals(png, MainActivity.loadFileAsset("active.png"));
        assertEquals(0, MainActivity.getFileSizeAsset("missing.png"));
        assertNull(MainActivity.loadFileAsset("missing.png"));
    }

    @Test
    public void createSaveFileWritesZeroBytes() throws Exception {
        // A size of 16 produces SAVEDATA.SAV in the files directory holding 16 zero bytes.
        MainActivity.createSaveFile(16);
        byte[] save = Files.readAllBytes(new File(game.getFilesDir(), "SAVEDATA.SAV").toPath());
        assertArrayEquals(new byte[16], save);
    }
}
