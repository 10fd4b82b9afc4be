package ae.calvaza.gov.tdrajs.employer;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.employer.choice.JobSummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Named folders, each expanding to its items. The folder names are also the keys of the children
 * map, and the lists are read live, so items added to them later show on the next redraw. This
 * class lists jobs (JobSummary); ExpandableFolderAdapter lists CV folders.
 */
public class FolderAdapter<T> extends BaseExpandableListAdapter {

    protected Context context;
    private List<String> groups;
    private HashMap<String, List<T>> children;

    public FolderAdapter(Context context, List<String> groups, HashMap<String, List<T>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    /**
     * Fills a child row: the item's title and one line of details.
     */
    protected void bindChild(TextView title, TextView detail, T item) {
        JobSummary job = (JobSummary) item;
        title.setText(job.getTitle());
        detail.setText(context.getString(R.string.ch_job_row_detail, job.getApplicantsCount(), job.getStatus(),
                job.getExpiration(), job.getViewCount()));
    }

    private List<T> childrenOf(int groupPosition) {
        return children.get(groups.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<T> items = childrenOf(groupPosition);
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        return childrenOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_folder_group, parent, false);
        }
        ((TextView) view.findViewById(R.id.row_group_title)).setText(groups.get(groupPosition));
        ((TextView) view.findViewById(R.id.row_group_count)).setText(String.valueOf(getChildrenCount(groupPosition)));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.row_folder_child, parent, false);
        }
        bindChild((TextView) view.findViewById(R.id.row_child_title), (TextView) view.findViewById(R.id.row_child_detail),
                getChild(groupPosition, childPosition));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows must be selectable, or the list never calls the screens' child click listeners.
        return true;
    }
}
