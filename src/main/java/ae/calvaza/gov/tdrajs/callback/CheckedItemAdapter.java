/*
 * Supplies rows for a multiple-choice list: each string becomes a built-in checked-text row whose
 * label is shaped by ArabicTextShaper, drawn in its typeface and coloured grey. The adapter keeps
 * the caller's list reference rather than a copy, so getCount and getView always reflect that
 * list's current contents.
 */
package ae.calvaza.gov.tdrajs.callback;

import ae.calvaza.gov.tdrajs.R;
import ae.calvaza.gov.tdrajs.model.CvSession;
import ae.calvaza.gov.tdrajs.util.ArabicTextShaper;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

public class CheckedItemAdapter extends BaseAdapter {
	private Context context;
    private ArrayList<String>items;

    private LayoutInflater inflater;

    public CheckedItemAdapter(Context context, ArrayList<String>items) {
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids cannot tell items apart and selections have to be
        // tracked by position.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when the list passes no view to reuse. Text, colour and font are
        // set again on every call, so a recycled row never keeps its previous item's label.
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);

        CheckedTextView cbox = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        cbox.setTextColor(context.getResources().getColor(R.color.job_subtitle_greycolor));

        Typeface typeface = ArabicTextShaper.getTypeface(context);
        CvSession.setTextViewFont(cbox, items.get(position), typeface);

        return convertView;
    }




}
