/*
 * Renders a non-clickable section header in the comment list, showing a string-resource title and
 * an optional start icon.
 */
package com.elrelix.adapter.items;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elrelix.R;
import com.elrelix.utils.UI;

public class CommentSection extends ListItem
{
    /**
     * A resource id of 0 means no icon is drawn.
     */
    public int icon = 0;
    public final int title;
	public final int count;

	public CommentSection(int title, int count)
	{
		this.title = title;
		this.count = count;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public View render(View view, Context context)
	{
		if (view == null)
		{
			view = UI.inflate(context, R.layout.comment_section);
		}

		TextView tv = (TextView) view.findViewById(android.R.id.text1);
        // A count of 0 shows the title resource as is; otherwise the title is a format string
        // filled with the count, e.g. count 3 fills its placeholder with 3.
        if ( count == 0 )
        {
            tv.setText(title);
        }
        else
        {
            tv.setText(context.getString(title, count));
        }
        tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		return view;
	}
}
