/*
 * Keeps at most five named locations in insertion order. addPage removes any entry with the same
 * name, drops index 0 (the oldest) when five remain, and appends the new one. write and the
 * DataInput constructor share one layout: an int count, that many items, then lastIndex.
 */
package apps.r.compass;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

class PageStore {

    private final List<PageItem> pages;
    private int lastIndex;

    PageStore() {
        pages = new LinkedList<>();
        clearPages();
    }

    PageStore(DataInput in) throws IOException {
        int length = in.readInt();
        pages = new LinkedList<>();
        for (int i = 0; i < length; i++) {
            pages.add(new PageItem(in));
        }
        lastIndex = in.readInt();
    }

    void addPage(String name, double lat, double lon) {

        //Check if a page with the same name already exists and remove it.
        for (PageItem item : new LinkedList<>(pages)) {
            if (item.getName().equals(name)) {
                pages.remove(item);
            }
        }

        if (pages.size() >= 5) {
            pages.remove(0);
        }
        pages.add(new PageItem(name, lat, lon));
        // After every change lastIndex points at the newest entry, or is -1 when the list is
        // empty.
        lastIndex = pages.size() - 1;
        onPagesChanged();
    }

    private void clearPages() {
        pages.clear();
        lastIndex = -1;
        onPagesChanged();
    }

    private void onPagesChanged() {
    }

    List<PageItem> getPages() {
        return pages;
    }

    void removePage(int index) {
        pages.remove(index);
        lastIndex = pages.size() - 1;
        onPagesChanged();
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(pages.size());
        for (PageItem item : pages) {
            item.write(out);
        }
        out.writeInt(lastIndex);
    }
}
