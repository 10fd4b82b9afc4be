/*
 * Builds job rows from a list of JobPosting, in the English or Arabic layout chosen by the
 * session. Each row shows the title and "JB" plus the job id in the shaped typeface, plus a
 * friends line. The row at selectedJobIndex is highlighted. A row among the last five asks a
 * context that implements LoadMoreListener for more, once for each list size. Clicks go to the
 * context through a cast to View.OnClickListener, and the row's tag holds its position.
 */
package ae.calvaza.gov.tdrajs.adapter;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.model.JobPosting;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class JobListAdapter extends ArrayAdapter<JobPosting> {

    /**
     * The typeface is loaded once here and reused for every row.
     */
    private Typeface typeface;
    /**
     * This is the same list passed to super, so the size check below and getItem both read the
     * same items.
     */
    private ArrayList<JobPosting> data;
    private LoadMoreListener loadMoreListener;
    private int requestedCount = 0;

    public interface LoadMoreListener {
        void onNearEnd();
    }

    public JobListAdapter(Context context, int textViewResourceId, ArrayList<JobPosting> data) {
        super(context, textViewResourceId, data);
        typeface = ArabicTextShaper.getTypeface(context);
        this.data = data;
        if (context instanceof LoadMoreListener) loadMoreListener = (LoadMoreListener) context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // implement Load More
        if (data.size() - position <= 5 && requestedCount != data.size()) {
            if (loadMoreListener != null) {
                loadMoreListener.onNearEnd();
                requestedCount = data.size();
            }
        }

        JobPosting jobPosting = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(CvSession.getInstance().isEnglish() ? R.layout.job_list_item : R.layout.ar_job_list_item, null);
        }

        ImageView leftSide = (ImageView) convertView.findViewById(R.id.list_left_side);
        // The marker and arrow are reset on every bind, so a recycled row does not keep an earlier
        // highlight.
        leftSide.setVisibility(View.INVISIBLE);
        ImageView disclosure = (ImageView) convertView.findViewById(R.id.disclosure);
        disclosure.setImageResource(CvSession.getInstance().isEnglish() ? R.drawable.modon_list_arrow : R.drawable.modon_listingmenuarrowarabic);
        disclosure.setBackgroundColor(Color.WHITE);
        // Only the row at selectedJobIndex is highlighted.
        if (position == CvSession.getInstance().selectedJobIndex) {
            disclosure.setImageResource(CvSession.getInstance().isEnglish() ? R.drawable.modon_list_hover : R.drawable.modon_list_hover_arabic);
            disclosure.setBackgroundColor(CvSession.getInstance().homeActivity.getResources().getColor(R.color.modon_theme_color));
            leftSide.setVisibility(View.VISIBLE);
        }

        TextView jobTitle = (TextView) convertView.findViewById(R.id.jobTitle);
        TextView jobRegionAndCompany = (TextView) convertView.findViewById(R.id.jobRegionAndCompany);
        CvSession.setTextViewFont(jobTitle, jobPosting.jobTitle, typeface);
        // A jobID of 4521 shows as "JB4521" on the second line.
        CvSession.setTextViewFont(jobRegionAndCompany, "JB" + jobPosting.jobID, typeface);
        // When friendsWorking is zero or less, the text is set to empty, which clears any count
        // left from a recycled row.
        if (jobPosting.friendsWorking > 0)
            ((TextView) convertView.findViewById(R.id.jobFriendsCount)).setText(jobPosting.friendsWorking + " friends work in this company");
        else
            ((TextView) convertView.findViewById(R.id.jobFriendsCount)).setText("");
        // The context must implement View.OnClickListener, or this cast throws.
        convertView.setOnClickListener((View.OnClickListener) getContext());
        convertView.setTag(position);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

}
