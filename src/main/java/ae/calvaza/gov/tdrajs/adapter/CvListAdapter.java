/*
 * Builds CV rows for a list, using the English or Arabic layout chosen by the session language.
 * Each row shows a Picasso-loaded photo, text fields and an arrow that is highlighted for the
 * session's selectedCvIndex. When a row among the last five is built, it asks the context for more
 * items once for each list size, if the context implements LoadMoreListener. Row clicks go to the
 * context, which must be a View.OnClickListener, and the row's tag holds its position. getItem
 * returns null and getItemId returns 0 for every position.
 */
package ae.calvaza.gov.tdrajs.adapter;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.employer.CVList.CvItem;
import ae.calvaza.gov.tdrajs.model.CvSession;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class CvListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<CvItem> cvItems;
    private LoadMoreListener loadMoreListener;
    /**
     * This is the list size at which onNearEnd was last called, 0 until then.
     */
    private int requestedCount = 0;

    public interface LoadMoreListener {
        void onNearEnd();
    }

    /**
     * textViewResourceId is ignored. data is used directly, so changes to that list show after the
     * next redraw.
     */
    public CvListAdapter(Context context, int textViewResourceId, ArrayList<CvItem> data) {
        this.context = context;
        cvItems = data;
        if (context instanceof LoadMoreListener) loadMoreListener = (LoadMoreListener) context;
    }

    @Override
    public int getCount() {
        return cvItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // implement Load More
        if (cvItems.size() - position <= 5 && requestedCount != cvItems.size()) {
            if (loadMoreListener != null) {
                loadMoreListener.onNearEnd();
                requestedCount = cvItems.size();
            }
        }

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String language = CvSession.getInstance().language;
            // The layout is chosen only when a row is inflated. Recycled rows keep the layout they
            // were built with.
            convertView = vi.inflate(language.equals("en") ? R.layout.cv_list_item : R.layout.ar_cv_list_item, null);
        }

        ImageView userPhotoImageView = (ImageView) convertView.findViewById(R.id.user_photo);
        // Picasso shows the placeholder until the photo loads. Loading into a recycled ImageView
        // replaces that view's earlier request.
        RequestCreator requestCreator = Picasso.with(CvSession.getInstance().homeActivity).load(cvItems.get(position).getPhoto());
        requestCreator.placeholder(R.drawable.photo);
        requestCreator.into(userPhotoImageView);

        ((TextView) convertView.findViewById(R.id.name)).setText(cvItems.get(position).getName());
        ((TextView) convertView.findViewById(R.id.cv_title)).setText(cvItems.get(position).getTitle());
        ((TextView) convertView.findViewById(R.id.gender)).setText(cvItems.get(position).getGender() + ", ");
        ((TextView) convertView.findViewById(R.id.age)).setText(cvItems.get(position).getAge() + " years old");

        // The cast throws ClassCastException if the context is not a View.OnClickListener. The tag
        // set below lets its handler find the clicked position.
        convertView.setOnClickListener((View.OnClickListener) context);
        convertView.setTag(position);

        ImageView leftSide = (ImageView) convertView.findViewById(R.id.list_left_side);
        // The marker and arrow are reset on every bind, because a recycled row may still carry an
        // earlier highlight.
        leftSide.setVisibility(View.INVISIBLE);
        ImageView disclosure = (ImageView) convertView.findViewById(R.id.disclosure);
        disclosure.setImageResource(CvSession.getInstance().language.equals("en") ? R.drawable.modon_list_arrow : R.drawable.modon_list_arrow_arabic);
        disclosure.setBackgroundColor(Color.WHITE);

        // Only the row at selectedCvIndex gets the highlighted arrow, theme background and left
        // marker.
        if (position == CvSession.getInstance().selectedCvIndex) {
            disclosure.setImageResource(CvSession.getInstance().language.equals("en") ? R.drawable.modon_list_hover : R.drawable.modon_list_hover_arabic);
            disclosure.setBackgroundColor(CvSession.getInstance().homeActivity.getResources().getColor(R.color.modon_theme_color));
            leftSide.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

}
