/*
 * Feeds a list view one row per secondary user from two parallel arrays: names supply the row text
 * and ids go onto each row as its tag, so a click handler can read the user's id straight from the
 * clicked view. A row view passed back by the list is reused rather than inflated again.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavorio.smartlink.R;

/**
 * Lists the secondary users of one vehicle by name. Each row carries the user's id as its tag.
 */
public class SecondaryUsersAdapter extends BaseAdapter {

    private Context context;
    private String[] names;
    private String[] ids;

    /**
     * The ids array must be at least as long as names, because getCount reads only names while
     * getView indexes ids at the same position.
     */
    public SecondaryUsersAdapter(Context context, String[] names, String[] ids) {
        this.context = context;
        this.names = names;
        this.ids = ids;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_secondary_user, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_secondary_user_name)).setText(names[position]);
        convertView.setTag(ids[position]);
        return convertView;
    }
}
