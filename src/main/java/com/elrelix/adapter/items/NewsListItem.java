package com.elrelix.adapter.items;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.elrelix.R;
import com.elrelix.api.model.News;
import com.elrelix.fragments.SettingsFragment;
import com.elrelix.utils.Convertor;
import com.elrelix.utils.UI;

public class NewsListItem extends ListItem {

	public final News news;

	public int position;

	public NewsListItem(News news) {
		this.news = news;
	}

	public NewsListItem(News news, int position) {
		this.news = news;
		this.position = position;
	}

	@Override
	public View render(View convertView, Context context) {
		Holder holder;
		if (convertView == null) {
			convertView = UI.inflate(context, R.layout.list_item_news);
			holder = new Holder(convertView);
		} else
			holder = (Holder) convertView.getTag();

		holder.info.setText(Convertor.ConvertAnecdoteDate(news.publishedOn));
		holder.commentCount.setVisibility(View.GONE);
		holder.title.setText(news.title);
		holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsFragment.getTextSize(context));
		holder.summary.setText(Html.fromHtml(news.summary));
		holder.summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsFragment.getTextSize(context));

		return convertView;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	private class Holder {
		public TextView summary;
		public TextView commentCount;
		public TextView title;
		public TextView info;

		public Holder(View convertView) {
			summary = (TextView) convertView.findViewById(R.id.summary);
			commentCount = (TextView) convertView.findViewById(R.id.comment_count);
			title = (TextView) convertView.findViewById(R.id.fa_tv_title);
			info = (TextView) convertView.findViewById(R.id.date);
			convertView.setTag(this);
		}

	}

}
