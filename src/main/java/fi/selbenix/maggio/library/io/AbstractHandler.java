/*
 * Base for parsers that turn character input into content provider operations and apply them as
 * one batch against the library authority. Subclasses implement parse to append operations.
 * parseAndApply creates the list, calls parse, then applies the list through the held
 * ContentResolver. Batch failures are logged and not rethrown, while an IOException from parsing
 * propagates before anything is applied.
 */
package fi.selbenix.maggio.library.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.provider.LibraryContract;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public abstract class AbstractHandler {

    public ContentResolver mResolver;

    public AbstractHandler(ContentResolver resolver) {
        mResolver = resolver;
    }

    public void parseAndApply(final InputStream in) throws IOException {
        // InputStreamReader without a charset argument decodes with the platform default charset.
        parseAndApply(new InputStreamReader(in));
    }

    public void parseAndApply(final Reader reader) throws IOException {
        final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        parse(reader, batch);
        try {
            // An empty batch is still passed to applyBatch, and the operations run in the order
            // parse added them.
            mResolver.applyBatch(LibraryContract.CONTENT_AUTHORITY, batch);
            Log.debug("applied batch of size " + batch.size());
        } catch (RemoteException e) {
            Log.error("applying batch failed", e);
        } catch (OperationApplicationException e) {
            Log.error("applying batch failed", e);
        }
    }

    public abstract void parse(Reader reader, ArrayList<ContentProviderOperation> batch) throws IOException;
}
