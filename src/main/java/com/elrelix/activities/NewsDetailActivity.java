/*
 * Reads the serialized NewsList from its intent and builds one AnecdoteFragment per news in a
 * state-keeping pager. Both createIntent forms fill the same extras; the single-news form wraps
 * its item in a new list and delegates. When a CommentFragment reports a sent comment, the
 * activity ends with RESULT_OK and that intent as data.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elrelix.R;
import com.elrelix.anecdote.AnecdoteFragment;
import com.elrelix.api.model.News;
import com.elrelix.api.model.NewsList;
import com.elrelix.generic.SCMBActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over a list of news, each shown with its comments by AnecdoteFragment, opened at the
 * given position.
 */
public class NewsDetailActivity extends SCMBActivity implements CommentFragment.Callback
{
	/**
	 * Keys of the extras written by createIntent.
	 */
	private static final String PARAMETER_NEWS = "PARAMETER_NEWS";
	private static final String PARAMETER_POSITION = "PARAMETER_POSITION";
	private static final String PARAMETER_TYPE = "PARAMETER_TYPE";

	public static Intent createIntent(Context context, NewsList newsList, int position, AnecdoteListType type)
	{
		// The type is stored as its ordinal, an int, not as the enum itself.
		return new Intent(context, NewsDetailActivity.class).putExtra(PARAMETER_NEWS, newsList).putExtra(PARAMETER_POSITION, position).putExtra(PARAMETER_TYPE, type.ordinal());
	}

	/**
	 * A single news is shown as a list of one.
	 */
	public static Intent createIntent(Context context, News news, int position, AnecdoteListType type)
	{
		NewsList newsList = new NewsList();
		newsList.list = new ArrayList<>();
		newsList.list.add(news);
		// Delegating means both entry points put the extras in the same way.
		return createIntent(context, newsList, position, type);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_anecdote_detail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());

		// Cast back from Serializable. An intent built without createIntent leaves newsList null
		// here.
		NewsList newsList = (NewsList) getIntent().getSerializableExtra(PARAMETER_NEWS);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new NewsPagerAdapter(getSupportFragmentManager(), newsList.list));
		// The pager restores its own page after recreation.
		if (savedInstanceState == null)
		{
			// Falls back to the first page when no position was given.
			viewPager.setCurrentItem(getIntent().getIntExtra(PARAMETER_POSITION, 0));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void commentSent(Intent intent)
	{
		// The intent from the comment is passed unchanged to this activity's caller, and the pager
		// closes.
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * FragmentStatePagerAdapter keeps fragments only for pages near the current one and saves the
	 * state of the rest, which suits long news lists.
	 */
	private static class NewsPagerAdapter extends FragmentStatePagerAdapter
	{
		private final List<News> mNews;

		NewsPagerAdapter(FragmentManager fm, List<News> news)
		{
			super(fm);
			mNews = news;
		}

		@Override
		public int getCount()
		{
			return mNews.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			// A new fragment is made whenever the adapter asks for a page; saved pages are
			// restored by the manager itself.
			return AnecdoteFragment.newInstance(mNews.get(position));
		}
	}
}
