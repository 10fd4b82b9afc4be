package ae.calvaza.gov.tdrajs.employer.choice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of a /dynamic_list/ list, {"id": "...", "name": "..."}. Each subclass stands for one
 * list. An instance made with the no-arg constructor is used as the parser, and its inner adapter
 * shows the parsed entries in a Spinner. Every row view carries the entry's tag (the id) so the
 * screens read the selection back with view.getTag().
 */
public abstract class Choice<T extends Choice<T>> {

    String id;
    String name;

    /**
     * Returns a new, empty entry of the subclass; parse fills its id and name.
     */
    protected abstract T create();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The value a row view carries as its tag.
     */
    protected String tag() {
        return id;
    }

    /**
     * Reads every object of the array as one entry. Items that are not objects are skipped, and a
     * missing "id" or "name" gives "".
     */
    protected List<T> parse(JSONArray list) {
        List<T> items = new ArrayList<T>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry != null) {
                items.add(entry(entry.optString("id"), entry.optString("name")));
            }
        }
        return items;
    }

    protected T entry(String id, String name) {
        T item = create();
        item.id = id;
        item.name = name;
        return item;
    }

    /**
     * Shows the entries' names. Both the closed view and the dropdown rows carry tag().
     */
    public class ChoiceAdapter extends BaseAdapter implements SpinnerAdapter {

        private final List<T> items;
        private final Context context;

        public ChoiceAdapter(List<T> items, Context context) {
            this.items = items;
            this.context = context;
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
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return row(position, view, parent, android.R.layout.simple_spinner_item);
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return row(position, view, parent, android.R.layout.simple_spinner_dropdown_item);
        }

        private View row(int position, View view, ViewGroup parent, int layout) {
            // Reuses the recycled view when one is passed in.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(layout, parent, false);
            }
            TextView label = (TextView) view.findViewById(android.R.id.text1);
            label.setText(items.get(position).getName());
            view.setTag(items.get(position).tag());
            return view;
        }
    }
}
