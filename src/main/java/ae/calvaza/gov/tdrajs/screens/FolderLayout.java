/*
 * Lists the entries of one folder on disk and lets the user walk the tree. setDirectory rebuilds
 * both the path label and the list, and keeps the entries list index-aligned with the adapter's
 * names so that onItemClick can map a tapped row back to a File. Tapping a folder that can be
 * listed calls setDirectory again. Folders that cannot be listed, and all files, go to the
 * FolderListener when one is set. The constructor opens the external storage root, so the view
 * shows content before any caller acts.
 */
package ae.calvaza.gov.tdrajs.screens;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A simple file browser: the current folder's path above a list of its entries, ".." first (when
 * there is a parent), then folders, then files, each group sorted by name. Tapping a folder opens
 * it; tapping a file reports it to the listener.
 */
public class FolderLayout extends LinearLayout implements AdapterView.OnItemClickListener {

    public interface FolderListener {
        /**
         * Called for a folder whose canRead is false or whose listFiles returns null; the folder
         * already shown stays as it was.
         */
        void onFolderUnreadable(File file);

        void onFileSelected(File file);
    }

    private static final String PARENT = "..";

    private FolderListener listener;
    private final TextView pathView;
    private final ListView listView;
    /**
     * Set by every setDirectory call; getCurrentPath and the ".." row both read it.
     */
    private File currentDir;
    // Parallel to the list rows; null stands for "..".
    private final ArrayList<File> entries = new ArrayList<File>();

    public FolderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        pathView = new TextView(context);
        pathView.setPadding(8, 8, 8, 8);
        addView(pathView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        listView = new ListView(context);
        listView.setOnItemClickListener(this);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        setDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    public String getCurrentPath() {
        return currentDir.getAbsolutePath();
    }

    /** Shows the given folder. A folder that cannot be listed shows no entries. */
    public void setDirectory(String path) {
        currentDir = new File(path);
        // Cleared first so that index 0 of entries lines up with index 0 of the names list built
        // below.
        entries.clear();
        ArrayList<String> names = new ArrayList<String>();

        // A filesystem root such as "/" has no parent, so it gets no ".." row.
        if (currentDir.getParentFile() != null) {
            entries.add(null);
            names.add(PARENT);
        }

        // listFiles returns null when the folder cannot be listed; the list then holds only the
        // ".." row, if there is one.
        File[] files = currentDir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and names within each group compare ignoring
                    // case, so "b.txt" comes before "C.txt".
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : files) {
                entries.add(f);
                // The trailing slash only marks folders in the list; entries keeps the plain File.
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }

        pathView.setText(currentDir.getAbsolutePath());
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes entries directly, which is why setDirectory must add to entries and
        // names in the same order.
        File file = entries.get(position);
        if (file == null) {
            file = currentDir.getParentFile();
        }

        if (file.isDirectory()) {
            // canRead alone is not enough; listFiles is checked too, so a folder that cannot be
            // listed is reported rather than opened as an empty list.
            if (file.canRead() && file.listFiles() != null) {
                setDirectory(file.getAbsolutePath());
            } else if (listener != null) {
                listener.onFolderUnreadable(file);
            }
        } else if (listener != null) {
            listener.onFileSelected(file);
        }
    }
}
