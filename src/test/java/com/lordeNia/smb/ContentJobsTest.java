package com.lordeNia.smb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import documents.FolderDocumentsProvider;

/** The content-URI functions, with the storage provider's stand-in serving a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends ShareTestBase {

    private Path folder;
    private final String tree = DocumentsContract.buildTreeDocumentUri(
            FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT + ":").toString();

    @Before
    public void pickFolder() throws Exception {
        folder = Files.createTempDirectory("documents");
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info).get().setFolder(folder.toFile());
        context.getActivity().getContentResolver().takePersistableUriPermission(Uri.parse(tree),
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    @After
    public void removeFolder() throws Exception {
        deleteTree(folder);
    }

    private String document(String relative) {
        return DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree),
                FolderDocumentsProvider.ROOT + ":" + relative).toString();
    }

    @Test
    public void nameOfAPersistedTreeUri() throws Exception {
        JSONObject result = json(call("smbGetName", tree));
        assertEquals("SUCCESS", result.getString("type"));
        assertEquals(FolderDocumentsProvider.ROOT, result.getString("value"));
    }

    @Test
    public void uriThatIsNotPersistedGivesError() throws Exception {
        String other = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "other:").toString();
        JSONObject result = json(call("smbGetName", other));
        assertEquals("ERROR", result.getString("type"));
        assertTrue(result.getString("message").startsWith("It isn't a persistable Uri"));

        JSONObject copy = json(callShare("smbCopySMBToContent", "a.txt", other));
        assertTrue(copy.getString("message").startsWith("It isn't a persistable Uri"));
    }

    @Test
    public void copyContentFolderToSmb() throws Exception {
        Files.createDirectories(folder.resolve("src/sub"));
        Files.writeString(folder.resolve("src/a.txt"), "a");
        Files.writeString(folder.resolve("src/sub/b.txt"), "b");
        put("dest/keep.txt", "k");
        put("destAsync/keep.txt", "k");

        JSONObject result = json(callShare("smbCopyContentToSMB", document("src"), "dest"));
        assertEquals(result.toString(), "dest", result.getString("value"));
        assertEquals("a", read("dest/a.txt"));
        assertEquals("b", read("dest/sub/b.txt"));

        assertNull(callShare("smbCopyContentToSMBAsync", document("src/a.txt"), "destAsync/a.txt"));
        assertArrayEquals(new String[]{"EDIT", "destAsync/a.txt"}, event());
        assertEquals("a", read("destAsync/a.txt"));
    }

    @Test
    public void copySmbFileToContent() throws Exception {
        put("docs/a.txt", "a");

        JSONObject result = json(callShare("smbCopySMBToContent", "docs/a.txt", tree));
        assertEquals(result.toString(), document("a.txt"), result.getString("value"));
        assertEquals("a", Files.readString(folder.resolve("a.txt")));

        JSONObject again = json(callShare("smbCopySMBToContent", "docs/a.txt", tree));
        assertTrue(again.getString("message").startsWith("File already exists"));

        Files.createDirectories(folder.resolve("in"));
        assertNull(callShare("smbCopySMBToContentAsync", "docs/a.txt", document("in") + "/renamed.txt"));
        assertArrayEquals(new String[]{"EDIT", document("in/renamed.txt")}, event());
        assertEquals("a", Files.readString(folder.resolve("in/renamed.txt")));
    }

    @Test
    public void copySmbFolderToContent() throws Exception {
        put("tree/a.txt", "a");
        put("tree/sub/b.txt", "b");

        JSONObject result = json(callShare("smbCopySMBToContent", "tree", tree));
        assertEquals(result.toString(), tree, result.getString("value"));
        assertEquals("a", Files.readString(folder.resolve("a.txt")));
        assertEquals("b", Files.readString(folder.resolve("sub/b.txt")));
    }
}
