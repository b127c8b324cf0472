/*
 * Shows the AnecdoteList serialized in the launching intent as swipeable pages, one tab per
 * anecdote, and opens at a given position. Whenever a page becomes current (at creation, on
 * selection, after restore and after a tablet configuration change), it is marked read through the
 * proxy, and its local flag is set once that call succeeds. If the layout contains a list view,
 * that list keeps the current row checked. When a comment fragment reports a sent comment, its
 * intent goes back to the caller and the activity closes.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.elrelix.R;
import com.elrelix.adapter.AnecdotePagerAdapter;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.utils.UI;

import java.util.List;

public class AnecdoteDetailActivity extends SCMBActivity implements ViewPager.OnPageChangeListener, CommentFragment.Callback
{
	private static final String PARAMETER_ANECDOTES = "PARAMETER_ANECDOTES";
	private static final String PARAMETER_POSITION = "PARAMETER_POSITION";
	private static final String PARAMETER_TYPE = "PARAMETER_TYPE";

	private AnecdoteList anecdoteListObject;
	private ViewPager viewPager;

	public static Intent createIntent(Context context, AnecdoteList anecdoteList, int position, AnecdoteListType type)
	{
		// The type is stored as its enum ordinal, so reordering AnecdoteListType's constants
		// changes how existing intents are read.
		return new Intent(context, AnecdoteDetailActivity.class).putExtra(PARAMETER_ANECDOTES, anecdoteList).putExtra(PARAMETER_POSITION, position).putExtra(PARAMETER_TYPE, type.ordinal());
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_anecdote_detail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this block has to stay
		// ahead of super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
			Slide transition = new Slide();
			transition.setSlideEdge(Gravity.RIGHT);
			transition.setDuration(200);
			getWindow().setEnterTransition(transition);
			getWindow().setReenterTransition(transition);
			getWindow().setExitTransition(transition);
		}
		super.onCreate(savedInstanceState);

		setContentView(getLayoutId());

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		AnecdotePagerAdapter adapter = new AnecdotePagerAdapter(getSupportFragmentManager());

		anecdoteListObject = (AnecdoteList) getIntent().getSerializableExtra(PARAMETER_ANECDOTES);
		// With nothing to show, the pager gets no adapter and the activity closes, using the exit
		// transition where one is available.
		if (anecdoteListObject.anecdotes.isEmpty())
		{
			Toast.makeText(this, R.string.error_no_fact_to_display, Toast.LENGTH_LONG).show();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				finishAfterTransition();
			}
			else
			{
				finish();
			}
		}
		else
		{
			int position = getIntent().getIntExtra(PARAMETER_POSITION, 0);
			// A caller may pass -1 for "no selection", which opens the first page. Any other value
			// must be between 0 and size-1.
			if (position == -1)
			{
				position = 0;
			}
			initContent(viewPager, adapter);
			Anecdote anecdote = anecdoteListObject.anecdotes.get(position);
			markAsReaded(anecdote);
			viewPager.setCurrentItem(position, true);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The current item is read before anything else. On tablets the pager is rebuilt with a
		// fresh adapter and returned to that same position. Phones keep the existing pager.
		int position = viewPager.getCurrentItem();
		super.onConfigurationChanged(newConfig);
		if (!UI.isTablet(this))
		{
			return;
		}
		this.viewPager = (ViewPager) findViewById(R.id.viewpager);
		AnecdotePagerAdapter adapter = new AnecdotePagerAdapter(getSupportFragmentManager());
		initContent(viewPager, adapter);
		Anecdote anecdote = anecdoteListObject.anecdotes.get(position);
		markAsReaded(anecdote);
		viewPager.setCurrentItem(position, true);
	}

	private void initContent(ViewPager viewPager, AnecdotePagerAdapter adapter)
	{
		if (anecdoteListObject == null)
		{
			// A null list is treated as empty, which gives a pager with no tabs.
			anecdoteListObject = new AnecdoteList();
		}
		List<Anecdote> anecdotes = anecdoteListObject.anecdotes;
		int nbAnecdotes = anecdotes.size();
		// add anecdotes tabs
		for (int i = 0; i < nbAnecdotes; i++)
		{
			Bundle b = new Bundle();
			// Tabs are added in list order, so page index equals list index. onPageSelected and
			// onConfigurationChanged depend on this when they look anecdotes up by position.
			b.putSerializable("anecdote", anecdotes.get(i));
			adapter.addTab(b);
		}

		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void markAsReaded(final Anecdote anecdote)
	{
		// Every call sends a request, even for an anecdote already marked. The local flag changes
		// only on success, and a failed call leaves it as it was.
		events.add(getProxy().markAsRead(true, anecdote.id).addCallback(new DeferredCallback()
		{
			@Override
			public Object onSuccess(Object result) throws Exception
			{
				anecdote.markAsReaded = true;
				return super.onSuccess(result);
			}
		}));
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		Anecdote anecdote = anecdoteListObject.anecdotes.get(position);
		markAsReaded(anecdote);

		ListView list = (ListView) findViewById(R.id.list);
		if (list != null)
		{
			list.setItemChecked(position, true);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the index written by onSaveInstanceState. By this point onCreate has already
		// reloaded the list from the intent.
		int pos = savedInstanceState.getInt(PARAMETER_POSITION, 0);
		Anecdote anecdote = anecdoteListObject.anecdotes.get(pos);
		markAsReaded(anecdote);
		viewPager.setCurrentItem(pos, true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(PARAMETER_POSITION, viewPager.getCurrentItem());
	}

	@Override
	public void commentSent(Intent intent)
	{
		// Passes the sent comment's intent to the caller with RESULT_OK and closes the detail
		// screen.
		setResult(RESULT_OK, intent);
		finish();
	}
}
