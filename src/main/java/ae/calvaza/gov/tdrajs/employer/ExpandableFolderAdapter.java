package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;

import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * The CV folders of FolderMainActivity: each row shows a folder's title and how many CVs it holds.
 */
public class ExpandableFolderAdapter extends FolderAdapter<FolderMainActivity.GroupFolder> {

    public ExpandableFolderAdapter(Context context, List<String> groups, HashMap<String, List<FolderMainActivity.GroupFolder>> children) {
        super(context, groups, children);
    }

    @Override
    protected void bindChild(TextView title, TextView detail, FolderMainActivity.GroupFolder folder) {
        title.setText(folder.getTitle());
        detail.setText(context.getString(R.string.ch_folder_row_count, folder.getCount()));
    }
}
