package com.lordeNia.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** The share functions of JOBS.md, each through the context as the runtime calls it, against Samba. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest extends ShareTestBase {

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void assertSuccess(Object expected, JSONObject result) throws Exception {
        assertEquals(result.toString(), "SUCCESS", result.getString("type"));
        assertEquals(expected, result.get(expected instanceof Boolean ? "success" : "value"));
    }

    @Test
    public void readFileSyncAndAsyncWithSmbBA() throws Exception {
        String content = "x".repeat(2500) + "end";
        put("docs/a.txt", content);

        assertEquals(content, text(callShare("smbReadFile", "docs/a.txt")));

        assertNull(callShare("smbReadFileAsync", "docs/a.txt"));
        assertArrayEquals(new String[]{"READ", "docs/a.txt"}, event());
        assertEquals(content, text(call("smbBA")));
        assertNull(call("smbBA"));
    }

    @Test
    public void createFileSyncAndAsync() throws Exception {
        assertSuccess(true, json(callShare("smbCreateFile", "new.txt", utf8("hello"))));
        assertEquals("hello", read("new.txt"));

        assertNull(callShare("smbCreateFileAsync", "newAsync.txt", utf8("async")));
        assertArrayEquals(new String[]{"EDIT", "newAsync.txt"}, event());
        assertEquals("async", read("newAsync.txt"));
    }

    @Test
    public void writingOverAnExistingFileFails() throws Exception {
        put("a.txt", "old");
        put("b.txt", "b");
        Path local = Files.writeString(Files.createTempFile("local", ".txt"), "local");

        assertEquals("ERROR", json(callShare("smbCreateFile", "a.txt", utf8("new"))).getString("type"));
        assertEquals("ERROR", json(callShare("smbCopyTo", "b.txt", "a.txt")).getString("type"));
        assertEquals("ERROR", json(callShare("smbCopyLocalToSMB", local.toString(), "a.txt")).getString("type"));

        assertNull(callShare("smbCreateFileAsync", "a.txt", utf8("new")));
        assertEquals("ERROR", event()[0]);
        assertEquals("old", read("a.txt"));
        Files.delete(local);
    }

    @Test
    public void missingSourceGivesErrorIdZero() throws Exception {
        String[][] calls = {{"smbRename", "missing", "new"}, {"smbCopyTo", "missing", "dest"},
                {"smbMoveTo", "missing", "dest"}, {"smbCopySMBToLocal", "missing", "/tmp/dest"},
                {"smbCopyLocalToSMB", "/nonexistent/missing", "dest"}};
        for (String[] c : calls) {
            JSONObject result = json(callShare(c[0], c[1], c[2]));
            assertEquals(c[0], "ERROR", result.getString("type"));
            assertEquals(c[0], 0, result.getInt("errorID"));
        }
    }

    @Test
    public void overwriteFileCreatesOrTruncates() throws Exception {
        put("a.txt", "a longer old content");

        assertSuccess(true, json(callShare("smbOverwriteFile", "a.txt", utf8("short"))));
        assertEquals("short", read("a.txt"));

        assertNull(callShare("smbOverwriteFileAsync", "b.txt", utf8("created")));
        assertArrayEquals(new String[]{"EDIT", "b.txt"}, event());
        assertEquals("created", read("b.txt"));
    }

    @Test
    public void deleteFileSyncAndAsync() throws Exception {
        put("a.txt", "a");
        put("b.txt", "b");

        assertSuccess(true, json(callShare("smbDeleteFile", "a.txt")));
        assertFalse(Files.exists(SHARE_DIR.resolve("a.txt")));

        assertNull(callShare("smbDeleteFileAsync", "b.txt"));
        assertArrayEquals(new String[]{"DELETE", "b.txt"}, event());
        assertFalse(Files.exists(SHARE_DIR.resolve("b.txt")));
    }

    @Test
    public void deletingAMissingFileOrDirGivesErrorIdZero() throws Exception {
        for (String name : new String[]{"smbDeleteFile", "smbDeleteDir"}) {
            JSONObject result = json(callShare(name, "missing"));
            assertEquals("ERROR", result.getString("type"));
            assertEquals(0, result.getInt("errorID"));
        }
        for (String name : new String[]{"smbDeleteFileAsync", "smbDeleteDirAsync"}) {
            assertNull(callShare(name, "missing"));
            String[] event = event();
            assertEquals("ERROR", event[0]);
            assertEquals(0, new JSONObject(event[1]).getInt("errorID"));
        }
    }

    @Test
    public void createDirThenAgainGivesErrorIdZero() throws Exception {
        assertSuccess(true, json(callShare("smbCreateDir", "docs")));
        assertTrue(Files.isDirectory(SHARE_DIR.resolve("docs")));

        JSONObject again = json(callShare("smbCreateDir", "docs"));
        assertEquals("ERROR", again.getString("type"));
        assertEquals(0, again.getInt("errorID"));
    }

    @Test
    public void deleteDirIsRecursive() throws Exception {
        put("one/sub/a.txt", "a");
        put("two/b.txt", "b");

        assertSuccess(true, json(callShare("smbDeleteDir", "one")));
        assertFalse(Files.exists(SHARE_DIR.resolve("one")));

        assertNull(callShare("smbDeleteDirAsync", "two"));
        assertArrayEquals(new String[]{"DELETE", "two"}, event());
        assertFalse(Files.exists(SHARE_DIR.resolve("two")));
    }

    @Test
    public void directoryListing() throws Exception {
        put("docs/a.txt", "a");
        put("docs/sub/b.txt", "b");

        JSONObject result = json(callShare("smbDirectoryListing", "docs"));
        JSONArray entries = new JSONArray(result.getString("value"));
        Map<String, Boolean> isDir = new HashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            assertEquals("docs/" + entry.getString("name"), entry.getString("path"));
            isDir.put(entry.getString("name"), entry.getBoolean("isDir"));
        }
        assertEquals(false, isDir.get("a.txt"));
        assertEquals(true, isDir.get("sub"));

        // A guest passes no password; scripts/samba's "guest" share shows the same folder.
        JSONObject guest = json(call("smbDirectoryListing", HOST, "Guest", null, DOMAIN, "guest", "docs"));
        assertEquals(guest.toString(), result.getString("value"), guest.getString("value"));
    }

    @Test
    public void existsAndIsDirectory() throws Exception {
        put("docs/a.txt", "a");

        assertSuccess(true, json(callShare("smbExists", "docs")));
        assertSuccess(true, json(callShare("smbExists", "docs/a.txt")));
        assertSuccess(false, json(callShare("smbExists", "docs/missing.txt")));

        assertSuccess(true, json(callShare("smbIsDirectory", "docs")));
        assertSuccess(false, json(callShare("smbIsDirectory", "docs/a.txt")));
        assertSuccess(false, json(callShare("smbIsDirectory", "missing")));
    }

    @Test
    public void renameKeepsTheFolder() throws Exception {
        put("docs/a.txt", "a");
        put("docs/sub/c.txt", "c");

        assertSuccess(true, json(callShare("smbRename", "docs/a.txt", "b.txt")));
        assertEquals("a", read("docs/b.txt"));
        assertFalse(Files.exists(SHARE_DIR.resolve("docs/a.txt")));

        assertSuccess(true, json(callShare("smbRename", "docs/sub", "renamed")));
        assertEquals("c", read("docs/renamed/c.txt"));

        put("top.txt", "t");
        assertSuccess(true, json(callShare("smbRename", "top.txt", "top2.txt")));
        assertEquals("t", read("top2.txt"));
    }

    @Test
    public void copyToCopiesAFileAndATree() throws Exception {
        put("a.txt", "a");
        put("tree/sub/b.txt", "b");
        put("dest/keep.txt", "k");
        put("destAsync/keep.txt", "k");

        assertSuccess("copy.txt", json(callShare("smbCopyTo", "a.txt", "copy.txt")));
        assertEquals("a", read("copy.txt"));
        assertSuccess("dest", json(callShare("smbCopyTo", "tree", "dest")));
        assertEquals("b", read("dest/sub/b.txt"));

        assertNull(callShare("smbCopyToAsync", "tree", "destAsync"));
        assertArrayEquals(new String[]{"EDIT", "destAsync"}, event());
        assertEquals("b", read("destAsync/sub/b.txt"));
        assertEquals("b", read("tree/sub/b.txt"));
    }

    @Test
    public void moveToMovesAFileAndATree() throws Exception {
        put("a.txt", "a");
        put("tree/sub/b.txt", "b");
        put("dest/keep.txt", "k");

        assertSuccess(true, json(callShare("smbMoveTo", "a.txt", "dest/a.txt")));
        assertEquals("a", read("dest/a.txt"));
        assertFalse(Files.exists(SHARE_DIR.resolve("a.txt")));

        assertNull(callShare("smbMoveToAsync", "tree", "dest"));
        assertArrayEquals(new String[]{"EDIT", "dest"}, event());
        assertEquals("b", read("dest/sub/b.txt"));
        assertFalse(Files.exists(SHARE_DIR.resolve("tree")));

        // A destPath that doesn't exist yet is created.
        put("tree2/c.txt", "c");
        assertSuccess(true, json(callShare("smbMoveTo", "tree2", "new")));
        assertEquals("c", read("new/c.txt"));
        Files.createDirectories(SHARE_DIR.resolve("empty"));
        assertNull(callShare("smbMoveToAsync", "empty", "newEmpty"));
        assertArrayEquals(new String[]{"EDIT", "newEmpty"}, event());
        assertTrue(Files.isDirectory(SHARE_DIR.resolve("newEmpty")));
    }

    @Test
    public void copyLocalToSmb() throws Exception {
        Path local = Files.createTempDirectory("local");
        Files.writeString(local.resolve("a.txt"), "a");
        Files.createDirectories(local.resolve("sub"));
        Files.writeString(local.resolve("sub/b.txt"), "b");
        put("dest/keep.txt", "k");

        assertSuccess("a.txt", json(callShare("smbCopyLocalToSMB", local.resolve("a.txt").toString(), "a.txt")));
        assertEquals("a", read("a.txt"));

        assertNull(callShare("smbCopyLocalToSMBAsync", local.toString(), "dest"));
        assertArrayEquals(new String[]{"EDIT", "dest"}, event());
        assertEquals("b", read("dest/sub/b.txt"));
        assertEquals("a", read("dest/a.txt"));
        deleteTree(local);
    }

    @Test
    public void copySmbToLocal() throws Exception {
        put("a.txt", "a");
        put("tree/sub/b.txt", "b");
        Path local = Files.createTempDirectory("local");

        String dest = local.resolve("a.txt").toString();
        assertSuccess(dest, json(callShare("smbCopySMBToLocal", "a.txt", dest)));
        assertEquals("a", Files.readString(local.resolve("a.txt")));

        assertNull(callShare("smbCopySMBToLocalAsync", "tree", local.toString()));
        assertArrayEquals(new String[]{"EDIT", local.toString()}, event());
        assertEquals("b", Files.readString(local.resolve("sub/b.txt")));

        JSONObject again = json(callShare("smbCopySMBToLocal", "a.txt", dest));
        assertEquals("ERROR", again.getString("type"));
        deleteTree(local);
    }

    @Test
    public void parentAndNameOfAPath() throws Exception {
        assertEquals("dir/sub", call("smbParent", "dir/sub/a.txt").getAsString());
        assertEquals("", call("smbParent", "a.txt").getAsString());
        assertSuccess("a.txt", json(call("smbGetName", "/sdcard/dir/a.txt")));
        assertSuccess("a.txt", json(call("smbGetName", "dir/a.txt")));
    }

    @Test
    public void wrongPasswordGivesError() throws Exception {
        JSONObject result = json(call("smbExists", HOST, USER, "wrong", DOMAIN, SHARE, "a.txt"));
        assertEquals("ERROR", result.getString("type"));

        assertNull(call("smbReadFileAsync", HOST, USER, "wrong", DOMAIN, SHARE, "a.txt"));
        assertEquals("ERROR", event()[0]);
    }
}
