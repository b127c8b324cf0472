package com.elrelix.adapter.items;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elrelix.R;
import com.elrelix.SCMBApp;
import com.elrelix.api.model.News;
import com.elrelix.utils.UI;

public class NewsDetailItem extends ListItem {

	private News mNews;

	private NewseHolder holder;

	public NewsDetailItem(News news) {
		this.mNews = news;
	}

	public void createHolder(View convertView) {
		holder = new NewseHolder(convertView);
	}

	public void getHolder(View convertView) {
		holder = (NewseHolder) convertView.getTag();
	}

	@Override
	public View render(View convertView, Context context) {
		if (convertView == null) {
			convertView = UI.inflate(context, getLayoutListItem());
			createHolder(convertView);
		} else {
			getHolder(convertView);
		}

		StringBuilder sb = new StringBuilder();
		if (SCMBApp.config != null) {
            sb.append("<head><style media=\"screen\" type=\"text/css\">").append(SCMBApp.config.global_css).append("</style>");
		}
        sb.append("<body>");
        sb.append("<br />");
		sb.append(mNews.summary);
        if (!TextUtils.isEmpty(mNews.details)){
            sb.append("<br />");
            sb.append(mNews.details);
        }
        sb.append("</body>");

		holder.content.loadDataWithBaseURL("anecdotes.example", sb.toString(), "text/html", "UTF-8", null);

		return convertView;
	}

	public int getLayoutListItem() {
		return R.layout.list_item_news_detail;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public static class NewseHolder {
		public WebView content;

		@SuppressLint("WrongViewCast")
		public NewseHolder(View view) {
			content = (WebView) view.findViewById(R.id.vc_ll_content);
			content.setScrollbarFadingEnabled(false);

			WebSettings settings = content.getSettings();
			settings.setBuiltInZoomControls(true);
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setDatabaseEnabled(true);
			settings.setDatabasePath("data/data/com.elrelix/databases");
			settings.setDomStorageEnabled(true);
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
			settings.setAllowFileAccess(true);
			settings.setAppCacheEnabled(true);
			settings.setAppCachePath("");
			settings.setAppCacheMaxSize(5 * 1024 * 1024); // 5 Mo
			settings.setLoadWithOverviewMode(true);

			view.setTag(this);
		}
	}
}
