package com.valvirio.android_googleplay.finalfantasy2;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * A small OBB built the way FF2FileAccessor reads it, and the steps a test takes as the host
 * (Robolectric) leaves them to it.
 */
final class Fixtures {
    static final byte[] TEXT = "0123456789abcdefghijklmnopqrstuvwxyz".getBytes(StandardCharsets.US_ASCII);
    static final byte[] BLOCK_A = "first block of ff2_data".getBytes(StandardCharsets.US_ASCII);
    static final byte[] BLOCK_B = "second block of ff2_data".getBytes(StandardCharsets.US_ASCII);
    /** ff2_data.bin's two blocks sit at these offsets, past its 0xC0-byte header. */
    static final int BLOCK_A_OFFSET = 0x100;
    static final int BLOCK_B_OFFSET = 0x180;
    static final int FF2_DATA_HEADER_SIZE = 0x40 + 2 * 0x40;

    private Fixtures() {
    }

    /** A 4-byte big-endian length and a gzip stream, as unzip reads it. */
    static byte[] packed(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    /** data000.bin: big-endian count at 4, then 12-byte entries from 12 (archive, entry, name offset). */
    static byte[] data000(String... names) {
        int namesAt = 12 + names.length * 12;
        ByteBuffer buf = ByteBuffer.allocate(namesAt + names.length * 32);
        buf.putInt(4, names.length);
        int nameOffset = namesAt;
        for (int i = 0; i < names.length; i++) {
            buf.putInt(12 + i * 12, 1).putInt(16 + i * 12, i).putInt(20 + i * 12, nameOffset);
            byte[] name = names[i].getBytes(StandardCharsets.US_ASCII);
            buf.position(nameOffset);
            buf.put(name).put((byte) 0);
            nameOffset += name.length + 1;
        }
        return buf.array();
    }

    /** data001.bin: big-endian start offsets from word 1, then each packed entry. */
    static byte[] dataArchive(byte[]... entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ByteBuffer offsets = ByteBuffer.allocate((entries.length + 2) * 4);
        offsets.putInt(0, entries.length);
        int at = offsets.capacity();
        for (int i = 0; i < entries.length; i++) {
            offsets.putInt((i + 1) * 4, at);
            byte[] p = packed(entries[i]);
            body.write(p);
            at += p.length;
        }
        offsets.putInt((entries.length + 1) * 4, at);
        return concat(offsets.array(), body.toByteArray());
    }

    /** ff2_data.bin's header: little-endian block count at 4, 0x40-byte records from 0x40. */
    static byte[] ff2Data() {
        ByteBuffer buf = ByteBuffer.allocate(FF2_DATA_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(4, 2);
        buf.putInt(0x40, BLOCK_A_OFFSET).putInt(0x80, BLOCK_B_OFFSET);
        buf.position(0x48);
        buf.put("blockA".getBytes(StandardCharsets.US_ASCII));
        buf.position(0x88);
        buf.put("blockB".getBytes(StandardCharsets.US_ASCII));
        return buf.array();
    }

    /**
     * The archive: a 16-byte little-endian header ("ARC1", file length, table offset, table
     * length), the packed entries, then the packed table of names sorted by byte, with offset and
     * size; the whole file encoded by the engine stand-in's encodeGP keyed by ENCODE_KEY.
     */
    static byte[] obb(Map<String, byte[]> files) throws IOException {
        TreeMap<String, byte[]> sorted = new TreeMap<String, byte[]>(files);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count = sorted.size();
        ByteBuffer table = ByteBuffer.allocate(4 + count * 12 + count * 64).order(ByteOrder.LITTLE_ENDIAN);
        table.putInt(0, count);
        int nameOffset = 4 + count * 12;
        int i = 0;
        for (Map.Entry<String, byte[]> e : sorted.entrySet()) {
            byte[] p = packed(e.getValue());
            table.putInt(4 + i * 12, nameOffset).putInt(8 + i * 12, 16 + body.size()).putInt(12 + i * 12, p.length);
            body.write(p);
            byte[] name = e.getKey().getBytes(StandardCharsets.US_ASCII);
            table.position(nameOffset);
            table.put(name).put((byte) 0);
            nameOffset += name.length + 1;
            i++;
        }
        byte[] packedTable = packed(table.array());
        int tableAt = 16 + body.size();
        ByteBuffer header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        header.put("ARC1".getBytes(StandardCharsets.US_ASCII)).putInt(tableAt + packedTable.length)
                .putInt(tableAt).putInt(packedTable.length);
        byte[] file = concat(header.array(), body.toByteArray(), packedTable);
        MainActivity.encodeGP(file, FF2FileAccessor.ENCODE_KEY);
        return file;
    }

    /** The game's OBB: a text file, ff2_data.bin with its blocks, and two sounds. */
    static byte[] gameObb() throws IOException {
        Map<String, byte[]> files = new TreeMap<String, byte[]>();
        files.put("text.txt", TEXT);
        files.put("data000.bin", data000("blockA", "blockB"));
        files.put("data001.bin", dataArchive(BLOCK_A, BLOCK_B));
        files.put("ff2_data.bin", ff2Data());
        files.put("sound/se.ogg", new byte[2000]);
        files.put("sound/bgm.ogg", new byte[30000]);
        return obb(files);
    }

    static File obbFile() {
        return new File(ResourceDownload.getObbFilePath(RuntimeEnvironment.getApplication()));
    }

    static void writeObb(byte[] data) throws IOException {
        File f = obbFile();
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }

    /** The folder of the engine's native library, as the package manager reports it. */
    static final String NATIVE_LIBRARY_DIR = System.getProperty("java.library.path");

    /** MainActivity started with the game's OBB in place. */
    static MainActivity startGame() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.nativeLibraryDir = NATIVE_LIBRARY_DIR;
        writeObb(gameObb());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the engine stand-in was given, as it reports it through MainActivity.trace. */
    static List<String> engineCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Lets the bind of the download service reach it, as the system would. */
    static ServiceController<CustomDownloaderService> bindableDownloaderService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CustomDownloaderService> service = Robolectric.buildService(CustomDownloaderService.class).create();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CustomDownloaderService.class), service.get().onBind(null));
        return service;
    }

    /** Presses a dialog's button; its listener runs once the main looper is idled. */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for results posted from other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A one-shot HTTP peer on 127.0.0.1 that answers with the given head and body. Returns its port. */
    static int rawHttpAnswer(String head, byte[] body) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                socket.getInputStream().read(new byte[4096]);
                socket.getOutputStream().write(concat(head.getBytes(StandardCharsets.US_ASCII), body));
            } catch (IOException e) {
            }
        }).start();
        return server.getLocalPort();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
