package apps.r.compass;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps the saved places in one file in the app's files folder, written through PageStore.write
 * and read back through PageStore(DataInput). A missing or unreadable file gives an empty store.
 */
class PageDatabase {

    private final File file;
    private PageStore pageStore = new PageStore();

    PageDatabase(Context context) {
        file = new File(context.getFilesDir(), "pages.dat");
    }

    void open() {
        load();
    }

    /**
     * Saves the store, so changes made since open() are kept.
     */
    void close() {
        save();
    }

    PageStore load() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            pageStore = new PageStore(in);
        } catch (IOException e) {
            pageStore = new PageStore();
        }
        return pageStore;
    }

    void save() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            pageStore.write(out);
        } catch (IOException e) {
            Log.e("Compass", "Failed to save the places", e);
        }
    }

    PageStore getPageStore() {
        return pageStore;
    }
}
