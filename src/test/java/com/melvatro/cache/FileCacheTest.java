/*
 * Tests FileCache.getItem on local paths, file URLs, data URIs and HTTP. Two local HttpServer
 * instances run for the whole class: one redirects /old to /new, the other acts as a proxy that
 * records each request URI it gets. Each test makes its own cache and checks the returned
 * CacheItem's bytes, MIME type, normalized encoding, BOM length, redirect target and not-found
 * state. Further cases cover offloading to files, loading through an executor, an interrupted
 * thread and EncodingNames.normalize.
 */
package com.melvatro.cache;

import static org.junit.jupiter.api.Assertions.*;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.util.EncodingNames;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileCacheTest {

    /**
     * The é is stored as the single byte 0xE9; the tests compare these raw bytes, not decoded
     * text.
     */
    static final byte[] PAGE = "<p>caf\u00e9</p>".getBytes(StandardCharsets.ISO_8859_1);
    static HttpServer server, proxy;
    static String base;
    /**
     * The proxy handler fills this on a server thread and the test thread reads it, so the list
     * must be thread-safe.
     */
    static final List<String> proxied = new CopyOnWriteArrayList<>();

    @TempDir
    Path dir;

    /**
     * For HttpServer, a length of -1 means no body, while 0 would mean a chunked body of unknown
     * length.
     */
    static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @BeforeAll
    static void startServers() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/old", ex -> {
            ex.getResponseHeaders().set("Location", "/new");
            answer(ex, 302, null, new byte[0]);
        });
        // The charset is quoted, so the cache must strip the quotes to report windows-1252.
        server.createContext("/new", ex -> answer(ex, 200, "text/html; charset=\"windows-1252\"", PAGE));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // a proxy receives the absolute URL in the request line; this one answers itself
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            proxied.add(ex.getRequestURI().toString());
            answer(ex, 200, "text/plain", "from proxy".getBytes(StandardCharsets.US_ASCII));
        });
        proxy.start();
    }

    @AfterAll
    static void stopServers() {
        server.stop(0);
        proxy.stop(0);
    }

    @Test
    void localFileByPathAndFileUrl() throws IOException {
        Path file = dir.resolve("page.html");
        byte[] data = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'h', 'i'};
        Files.write(file, data);
        FileCache cache = new FileCache((short) 0);
        // Surrounding spaces are trimmed and the same path gives the same item, so the second
        // lookup returns the identical object.
        CacheItem item = cache.getItem(" " + file + " ", false);
        assertSame(item, cache.getItem(file.toString(), false));
        assertArrayEquals(data, item.getBytes());
        assertEquals("text/html", item.getMimeType());
        assertEquals("UTF-8", item.getEncoding());
        // The three-byte UTF-8 BOM sets the encoding and a BOM length of 3, while getBytes still
        // includes it.
        assertEquals(3, item.getBomLength());
        assertNull(item.getRedirectUrl());
        assertEquals(file.toFile(), item.getFile());
        assertArrayEquals(data, cache.getItem(file.toUri().toString(), false).getBytes());
        // A folder counts as found but is flagged as a directory.
        CacheItem folder = cache.getItem(dir.toString(), false);
        assertFalse(folder.isNotFound());
        assertTrue(folder.isDirectory());
    }

    @Test
    void missingFileAndHttpErrorAreNotFound() throws IOException {
        FileCache cache = new FileCache((short) 0);
        // A missing local file and the test server's 404 for an unknown context both give an item
        // with no bytes, not an exception.
        for (String location : new String[] {dir.resolve("none.css").toString(), base + "/missing"}) {
            CacheItem item = cache.getItem(location, false);
            assertNull(item.getBytes());
            assertTrue(item.isNotFound());
            assertFalse(item.isAvailable());
        }
    }

    @Test
    void dataUris() throws IOException {
        FileCache cache = new FileCache((short) 0);
        // FF FE 00 00 must be read as the UTF-32LE BOM, not as the UTF-16LE BOM FF FE it starts
        // with; the next case with FF FE alone gives UTF-16LE.
        byte[] utf32 = {(byte) 0xFF, (byte) 0xFE, 0, 0, 'A', 0, 0, 0};
        CacheItem item = cache.getItem("data:text/plain;base64," + Base64.getEncoder().encodeToString(utf32), false);
        assertArrayEquals(utf32, item.getBytes());
        assertEquals("text/plain", item.getMimeType());
        assertEquals("UTF-32LE", item.getEncoding());
        assertEquals(4, item.getBomLength());

        byte[] utf16 = {(byte) 0xFF, (byte) 0xFE, 'A', 0};
        item = cache.getItem("data:;base64," + Base64.getEncoder().encodeToString(utf16), false);
        assertArrayEquals(utf16, item.getBytes());
        assertEquals("UTF-16LE", item.getEncoding());
        assertEquals(2, item.getBomLength());

        // Percent escapes decode to bytes, the broken escape %zz stays literal, a literal é comes
        // out as its two UTF-8 bytes, and latin1 is normalized to ISO-8859-1.
        item = cache.getItem("data:text/css;charset=latin1,a%20b%e9%zz\u00e9", false);
        assertArrayEquals(new byte[] {'a', ' ', 'b', (byte) 0xE9, '%', 'z', 'z', (byte) 0xC3, (byte) 0xA9}, item.getBytes());
        assertEquals("text/css", item.getMimeType());
        assertEquals("ISO-8859-1", item.getEncoding());
        assertEquals(0, item.getBomLength());

        // A data URI with no type and no charset defaults to text/plain and US-ASCII.
        item = cache.getItem("data:,plain", false);
        assertArrayEquals("plain".getBytes(StandardCharsets.US_ASCII), item.getBytes());
        assertEquals("text/plain", item.getMimeType());
        assertEquals("US-ASCII", item.getEncoding());
    }

    @Test
    void httpRedirectIsFollowedAndRecorded() throws IOException {
        CacheItem item = new FileCache((short) 0).getItem(base + "/old", false);
        assertArrayEquals(PAGE, item.getBytes());
        assertEquals("text/html", item.getMimeType());
        assertEquals("windows-1252", item.getEncoding());
        // getRedirectUrl records where the 302 led, as an absolute URL.
        assertEquals(base + "/new", item.getRedirectUrl());
    }

    @Test
    void httpGoesThroughProxy() throws IOException {
        FileCache cache = new FileCache((short) 0);
        // proxySpec is host:port, so the request goes to the local proxy; the .invalid host never
        // resolves, so only the proxy can answer.
        cache.proxySpec = "127.0.0.1:" + proxy.getAddress().getPort();
        CacheItem item = cache.getItem("http://origin.invalid/doc.txt", false);
        assertArrayEquals("from proxy".getBytes(StandardCharsets.US_ASCII), item.getBytes());
        assertTrue(proxied.contains("http://origin.invalid/doc.txt"), proxied.toString());
    }

    @Test
    void badProxySpecIsLoggedAndIgnored() throws IOException {
        FileCache cache = new FileCache((short) 256);
        // A port that is not a number must be logged at level 256, and the page must still come
        // straight from the server.
        cache.proxySpec = "127.0.0.1:port";
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped because Base.log prints there; finally restores it for later
        // tests.
        System.setErr(new PrintStream(log, true));
        try {
            assertArrayEquals(PAGE, cache.getItem(base + "/new", false).getBytes());
        }
        finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Invalid proxy specification [127.0.0.1:port]"), log.toString());
    }

    @Test
    void offloadAndAsyncGiveTheSameBytes() throws Exception {
        String data = "data:application/octet-stream;base64,AAEC/w==";
        String http = base + "/old";
        FileCache plain = new FileCache((short) 0);
        byte[] expectData = plain.getItem(data, false).getBytes();
        byte[] expectHttp = plain.getItem(http, false).getBytes();

        FileCache offload = new FileCache((short) 0);
        offload.offloadToFiles = true;
        CacheItem item = offload.getItem(data, false);
        assertArrayEquals(expectData, item.getBytes());
        // With offloadToFiles the bytes also land in the file that getFile returns, and getBytes
        // still gives them afterwards.
        assertArrayEquals(expectData, Files.readAllBytes(item.getFile().toPath()));
        assertArrayEquals(expectData, item.getBytes());

        ExecutorService loader = Executors.newFixedThreadPool(2);
        try {
            FileCache async = new FileCache((short) 0);
            async.asyncLoader = loader;
            async.offloadToFiles = true;
            // With asyncLoader set, passing true hands the load to that executor, and getBytes
            // then yields the finished result, redirect included.
            CacheItem a = async.getItem(http, true);
            CacheItem b = async.getItem(data, true);
            assertArrayEquals(expectHttp, a.getBytes());
            assertEquals(base + "/new", a.getRedirectUrl());
            assertArrayEquals(expectData, b.getBytes());
            loader.shutdown();
            // a loader that was shut down: the item is loaded at once instead of waiting forever
            assertArrayEquals(new byte[] {'x'}, async.getItem("data:,x", true).getBytes());
        }
        finally {
            loader.shutdown();
        }
    }

    @Test
    void interruptedThreadEndsTheLoad() throws IOException {
        Path file = dir.resolve("a.txt");
        Files.write(file, PAGE);
        FileCache cache = new FileCache((short) 0);
        // An interrupt flagged before the load must end it with ForcedTerminationException;
        // Thread.interrupted clears the flag so later tests on this thread are unaffected.
        Thread.currentThread().interrupt();
        try {
            assertThrows(ForcedTerminationException.class, () -> cache.getItem(file.toString(), false).getBytes());
        }
        finally {
            Thread.interrupted();
        }
    }

    @Test
    void encodingNames() {
        assertEquals("UTF-16BE", EncodingNames.normalize("UnicodeBig"));
        assertEquals("UTF-8", EncodingNames.normalize("UTF8"));
        assertEquals("Shift_JIS", EncodingNames.normalize(" shift_jis "));
        assertEquals("windows-1252", EncodingNames.normalize("CP1252"));
        // An unknown name comes back unchanged.
        assertEquals("x-no-such-set", EncodingNames.normalize("x-no-such-set"));
    }
}
