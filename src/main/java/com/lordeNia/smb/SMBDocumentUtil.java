/*
 * Helpers for Android Storage Access Framework content URIs that work mostly by string handling of
 * the encoded "%2F" and "%3A" inside tree and document IDs. Tree URIs are first turned into
 * document URIs by buildDocumentUriUsingTree, and directory checks rely on the provider reporting
 * the directory MIME type. Other helpers list children by querying document IDs, derive display
 * names, and create and write new documents. Some test whether a URI, or an ancestor reached by
 * repeated parentDir and isTopDir calls, is among the app's persisted permission grants. Several
 * methods swallow failures and answer false, null or an empty result.
 */
package com.lordeNia.smb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.RequiresApi;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SMBDocumentUtil {

    /**
     * Any failure, including a null MIME type from the provider, yields false.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Boolean isDirectory(Activity act, String uri) {
        Boolean result = false;
        try {
            Uri fileUri = SMBDocumentUtil.buildDocumentUriUsingTree(uri);
            result = isDirectoryFromUri(act, fileUri);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * A null mimeType throws NullPointerException rather than returning false.
     */
    public static Boolean isDirectory(String mimeType) {
        return mimeType.equals(DocumentsContract.Document.MIME_TYPE_DIR);
    }

    public static Boolean isDirectoryFromUri(Activity act, Uri uri) {
        // getType asks the provider for the document's MIME type, which can be null for an unknown
        // or inaccessible URI.
        String mimeType = act.getContentResolver().getType(uri);
        return SMBDocumentUtil.isDirectory(mimeType);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Uri buildDocumentUriUsingTree(String uri) {
        Uri fileUri = Uri.parse(uri);
        try {
            // getDocumentId throws for a URI without a document ID, such as a bare tree URI. Only
            // then is the tree's root document ID used to build a document URI under that tree. If
            // both steps fail, the parsed URI is returned unchanged.
            DocumentsContract.getDocumentId(fileUri);
        } catch (Exception e) {
            try {
                String docId = DocumentsContract.getTreeDocumentId(fileUri);
                fileUri = DocumentsContract.buildDocumentUriUsingTree(fileUri, docId);
            } catch (Exception ee) {
            }
        }
        return fileUri;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Uri[] listFiles(Context context, Uri self, Boolean includeTrashUri) {
        final ContentResolver resolver = context.getContentResolver();
        // This runs outside the try, so a self URI with no document ID throws to the caller
        // instead of giving an empty array.
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(self, DocumentsContract.getDocumentId(self));
        final ArrayList<Uri> results = new ArrayList<Uri>();
        Cursor c = null;
        try {
            // Only the document ID column is requested, and each ID is rebuilt into a URI under
            // self's tree.
            c = resolver.query(childrenUri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null);

            // A query failure, including a null cursor, ends the loop, and the children gathered
            // so far are returned.
            while (c.moveToNext()) {
                final String documentId = c.getString(0);
                final Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(self, documentId);
                String uri = documentUri.toString();
                // With includeTrashUri false, any URI whose text contains ".trashed-" is skipped.
                if (!includeTrashUri) {
                    if (!uri.contains(".trashed-")) {
                        results.add(documentUri);
                    }
                } else {
                    results.add(documentUri);
                }
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(c);
        }
        return results.toArray(new Uri[results.size()]);
    }

    /**
     * Closes a possibly null resource. Runtime exceptions from close are rethrown, while checked
     * ones are dropped.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String getName(String uri, SMBExtensionContext extContext) throws UnsupportedEncodingException {
        String result  = null;
        Activity act = extContext.getActivity();
        // Directories take their name from the URI text alone, while files need a provider query
        // for the display name.
        if (isDirectory(act, uri)) {
            result = SMBDocumentUtil.getDirName(uri);
        } else {
            Uri fileUri = Uri.parse(uri);
            result = getFileNameFromURI(act.getApplicationContext(), fileUri, extContext);
        }
        return result;
    }

    /**
     * Returns the first row's DISPLAY_NAME, or null when the query gives no row or fails. A
     * missing column makes getColumnIndex return -1 and getString throw, which the catch turns
     * into null; the Range lint suppression silences the warning about that index.
     */
    @SuppressLint("Range")
    private static String getFileNameFromURI(Context context, Uri uri, SMBExtensionContext extContext) {
        Cursor cursor = null;
        String result = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                result = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String getDirName(String uri) throws UnsupportedEncodingException {
        String result = null;
        // Takes the text after whichever separator comes last: a real "/", an encoded slash "%2F"
        // or an encoded colon "%3A". A "%3A" at the very end does not count as a separator and is
        // cut off instead. Example: ".../tree/primary%3ADocs%2FMusic" gives "Music", and
        // ".../tree/primary%3A" gives "primary".
        int lastIndex = uri.lastIndexOf("/");
        int lastSlash = uri.lastIndexOf("%2F");
        int lastColon = uri.lastIndexOf("%3A");
        boolean endWithColon = false;
        if (lastColon != -1 && lastColon + 3 == uri.length()) {
            endWithColon = true;
            lastColon = -1;
        }
        if (lastSlash > lastIndex && lastSlash > lastColon) {
            result = uri.substring(lastSlash + "%2F".length());
        } else if (lastColon > lastIndex && lastColon > lastSlash) {
            result = uri.substring(lastColon + "%3A".length());
        } else if (lastIndex > "content://".lastIndexOf("/")) {
            if (!endWithColon) {
                result = uri.substring(lastIndex + 1);
            } else {
                result = uri.substring(lastIndex + 1, uri.length() - "%3A".length());
            }
        }
        // Decodes the remaining percent escapes and also turns any '+' into a space.
        result = URLDecoder.decode(result, StandardCharsets.UTF_8.name());
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Boolean exists(String uri, SMBExtensionContext extContext) {
        Boolean result = false;
        boolean isDir = false;
        try {
            Uri fileUri = SMBDocumentUtil.buildDocumentUriUsingTree(uri);
            // A directory MIME type counts as proof of existence. Any exception here, including
            // one from a null type, returns false before the file test.
            isDir = SMBDocumentUtil.isDirectoryFromUri(extContext.getActivity(), fileUri);
        } catch (Exception e) {
            return false;
        }
        if (isDir) {
            result = true;
        } else {
            Uri myUri = Uri.parse(uri);
            if (null != myUri) {
                try {
                    // A file counts as existing when the raw, unconverted URI can be opened for
                    // reading. The stream is closed straight away, and any failure leaves false.
                    InputStream inputStream = extContext.getActivity().getContentResolver().openInputStream(myUri);
                    inputStream.close();
                    result = true;
                } catch (Exception e) {
                }
            }
        }


        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String create(String uri, String title, byte[] ba, String mimeType, SMBExtensionContext extContext) throws IOException {
        String result = null;
        Activity act = extContext.getActivity();
        Uri fileUri = SMBDocumentUtil.buildDocumentUriUsingTree(uri);
        // The new document is created as a child of the document resolved from uri, with the given
        // MIME type and title.
        Uri newUri = DocumentsContract.createDocument(act.getContentResolver(), fileUri, mimeType, title);
        // A directory needs no content, so its URI is returned as is. Otherwise the file is opened
        // in "rwt" mode, which truncates it, and the bytes are written.
        boolean b = isDirectoryFromUri(act, newUri);
        if (false == b) {
            ParcelFileDescriptor target = extContext.getActivity().getContentResolver().openFileDescriptor(newUri, "rwt");
            FileOutputStream fOut = new FileOutputStream(target.getFileDescriptor());
            result = editDocument(newUri, target, fOut, ba);
        } else {
            result = newUri.toString();
        }
        return result;
    }

    /**
     * Closes the stream and then the descriptor even when the write throws. The URI string is
     * returned only after a successful write.
     */
    private static String editDocument(Uri uri, ParcelFileDescriptor target, FileOutputStream fOut, byte[] ba) throws IOException {
        String result = null;
        try {
            fOut.write(ba);
        } finally {
            fOut.close();
            target.close();
        }
        result = uri.toString();
        return result;
    }

    public static String getMimeTypeFromFileName(String fileName) {
        String result = null;
        String fileExtention = null;
        int lastIndex = fileName.lastIndexOf('.');
        if (lastIndex != -1) {
            fileExtention = fileName.substring(lastIndex + 1);
        }
        if (fileExtention != null) {
            if (fileExtention.isEmpty()) {
                fileExtention = null;
            }
        }
        result = "*/*";
        if (fileExtention != null) {
            result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtention);
        }
        if (result == null || result.isEmpty()) {
            result = "*/*";
        }
        return result;
    }

    /**
     * True only when uri exactly equals, as text, one persisted permission URI.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static Boolean isPersistebleUri(String uri, SMBExtensionContext extContext) {
        Boolean persist = false;
        List<UriPermission> list = extContext.getActivity().getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < list.size(); i++) {
            if (uri.equals(list.get(i).getUri().toString())) {
                persist = true;
                break;
            }
        }
        return persist;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static Boolean isPersistebleChildUri(String uri, SMBExtensionContext extContext) {
        Boolean persist = false;
        List<UriPermission> list = extContext.getActivity().getContentResolver().getPersistedUriPermissions();
        for (int i = 0; i < list.size(); i++) {
            if (isChildUri(list.get(i).getUri().toString(), uri)) {
                persist = true;
                break;
            }
        }
        return persist;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static String exists(String sourceDir, String fileName, SMBExtensionContext extContext) throws UnsupportedEncodingException {
        String result = null;

        // Trashed entries are excluded from the search.
        Uri[] list = listFiles(extContext.getActivity().getApplicationContext(), SMBDocumentUtil.buildDocumentUriUsingTree(sourceDir), false);

        if (list != null) {

            // Each child's name may need a provider query. The loop does not stop at a match, so
            // the last matching child's URI is returned, or null if none match.
            for (Uri uri : list) {
                if (fileName.equals(getName(uri.toString(), extContext))) {
                    result = uri.toString();
                }
            }
        }


        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public static Boolean isPersistebleTreeUri(String uri, SMBExtensionContext extContext) throws UnsupportedEncodingException {
        Boolean persist = false;
        List<UriPermission> list = extContext.getActivity().getContentResolver().getPersistedUriPermissions();
        // For each persisted URI, first tries an exact match. It then walks uri upward through
        // parentDir until isTopDir is true, comparing each ancestor with that persisted URI.
        for (int i = 0; i < list.size(); i++) {
            if (uri.equals(list.get(i).getUri().toString())) {
                persist = true;
                return persist;
            } else {
                String ancestor = uri;
                while (!isTopDir(ancestor)) {

                    ancestor = parentDir(ancestor, extContext);
                    if (ancestor.equals(list.get(i).getUri().toString())) {
                        persist = true;
                        return persist;
                    }
                }
            }
        }
        return persist;
    }

    public static String parentDir(String uri, SMBExtensionContext extContext) throws UnsupportedEncodingException {
        // Drops the last path component, and where the result is a document URI inside its own
        // tree, reduces it to the tree URI.
        return treeDocumentExtract(getParentDocumentUri(uri));
    }

    private static String getParentDocumentUri(String uri) {

        String result = null;
        // Cuts before the last separator, except that for "%3A" the colon itself is kept so the
        // volume prefix survives. Example: ".../document/primary%3ADocs%2FMusic" gives
        // ".../document/primary%3ADocs", and that gives ".../document/primary%3A". A trailing
        // "%3A" is ignored, so the next cut falls at the last "/". Returns null when no separator
        // lies past the scheme.
        int lastIndex = uri.lastIndexOf("/");
        int lastSlash = uri.lastIndexOf("%2F");
        int lastColon = uri.lastIndexOf("%3A");

        if (lastColon != -1 && lastColon + 3 == uri.length()) {
            lastColon = -1;
        }
        if (lastSlash > lastIndex && lastSlash > lastColon) {
            result = uri.substring(0, lastSlash);
        } else if (lastColon > lastIndex && lastColon > lastSlash) {
            result = uri.substring(0, lastColon + 3);
        } else if (lastIndex > "content://".lastIndexOf("/")) {
            result = uri.substring(0, lastIndex);
        }
        return result;
    }

    private static String treeDocumentExtract(String uri) {
        String _uri = uri;
        if (uri.indexOf("content://") != 0) return _uri;
        uri = uri.substring("content://".length());
        String result = null;
        int treeIndex = uri.indexOf("/tree/");
        int firstIndex = 0;
        String[] slash = uri.split("/");
        if (slash.length < 5) return _uri;
        if (slash[0].length() != treeIndex) return _uri;
        if (slash[4].indexOf("%2F") != -1) return _uri;

        firstIndex = slash[2].indexOf("%3A");
        if (firstIndex != -1 && firstIndex != 0 && firstIndex != slash[2].length() - "%3A".length()) {

        } else {
            return _uri;
        }


        firstIndex = slash[4].indexOf("%3A");

        if (firstIndex != -1 && firstIndex != 0 && firstIndex != slash[4].length() - "%3A".length()) {

        } else {
            return _uri;
        }

        if ((slash[0] + "/tree/" + slash[2] + "/document/" + slash[4])
                .equals(uri)) {
            result = "content://" + slash[0] + "/tree/" + slash[2];
        }

        return result;
    }

    public static Boolean isTopDir(String uri) throws UnsupportedEncodingException {
        // The Charset overload of decode is used only from API 33; both branches decode as UTF-8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            uri = URLDecoder.decode(uri, StandardCharsets.UTF_8);
        } else {
            uri = URLDecoder.decode(uri, "UTF-8");
        }
        final char targetChar = '/';
        int count = 0;
        for (int i = 0; i < uri.length(); i++) {
            if (uri.charAt(i) == targetChar) {
                count++;
            }
        }
        boolean endWithColon = uri.charAt(uri.length() - 1) == ':';
        return count == 4 && endWithColon;
    }

    private static boolean isChildUri(String parentUri, String childUri) {
        // This is a plain prefix test on the text, so an equal string also counts as a child.
        if (parentUri.length() > childUri.length()) return false;
        String uri = childUri.substring(0, parentUri.length());
        if (uri.equals(parentUri)) return true;
        return false;
    }


    public static String getDirFromLastSlash(String uri) {
        int lastSlash = uri.lastIndexOf("/");
        if (lastSlash == uri.length() - 1) return null;
        int lastColon = uri.lastIndexOf("%3A");
        int lastPercent = uri.lastIndexOf("%2F");
        if (lastColon != -1 && lastSlash != -1) {
            if (lastPercent > lastSlash) return null;
            if (lastSlash > lastColon) {
                return uri.substring(0, lastSlash);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static String getName(String uri) {
        // Returns the text after the last "/", or the whole string when there is none; escapes are
        // not decoded.
        int lastSlash = uri.lastIndexOf("/");
        return uri.substring(lastSlash + 1);
    }


}
