/*
 * Hosts one AnecdoteListFragment whose source comes from the launching intent: explicit ids,
 * anecdotes related to one id, a tag, or a user. Each static builder puts a "type" ordinal plus
 * one source extra. onCreate chooses the fragment by which source extra is present, not by the
 * type value. The fragment is created only on first launch; after recreation the fragment manager
 * restores it.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.elrelix.R;
import com.elrelix.anecdote.AnecdoteListFragment;
import com.elrelix.generic.SCMBActivity;

public class AnecdoteListActivity extends SCMBActivity
{
	private Fragment mFragment;

	public static Intent createIntentIds(Context context, int[] ids)
	{
		return new Intent(context, AnecdoteListActivity.class).putExtra("type", AnecdoteListType.IDS.ordinal()).putExtra("ids", ids);
	}

	public static Intent createIntentRelated(Context context, int id)
	{
		return new Intent(context, AnecdoteListActivity.class).putExtra("type", AnecdoteListType.RELATED.ordinal()).putExtra("related", id);
	}

	public static Intent createIntentTags(Context context, int id, String name)
	{
		// Only the tag builder sets "title". The user builder passes "username" instead, which
		// onCreate applies as the title.
		return new Intent(context, AnecdoteListActivity.class).putExtra("type", AnecdoteListType.TAGS.ordinal()).putExtra("title", name).putExtra("tag", id);
	}

	public static Intent createIntentUser(Context context, int id, String userName)
	{
		return new Intent(context, AnecdoteListActivity.class).putExtra("type", AnecdoteListType.USER.ordinal()).putExtra("user", id).putExtra("username", userName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_fact_list);

		if (savedInstanceState == null)
		{
			if (getIntent().hasExtra("title"))
			{
				setTitle(getIntent().getStringExtra("title"));
			}

			// Extras are checked in the order ids, related, tag, user, and the first one present
			// wins. An intent must carry one of them for mFragment to be set before the
			// transaction.
			if (getIntent().hasExtra("ids"))
			{
				mFragment = AnecdoteListFragment.newInstanceIds(getIntent().getIntArrayExtra("ids"));
			}
			else if (getIntent().hasExtra("related"))
			{
				mFragment = AnecdoteListFragment.newInstanceRelated(getIntent().getIntExtra("related", 0));
			}
			else if (getIntent().hasExtra("tag"))
			{
				mFragment = AnecdoteListFragment.newInstanceTag(getIntent().getIntExtra("tag", 0));
			}
			else if (getIntent().hasExtra("user"))
			{
				mFragment = AnecdoteListFragment.newInstanceUser(getIntent().getIntExtra("user", 0));
				// Set after the generic title step, so the user name is the title that shows.
				setTitle(getIntent().getStringExtra("username"));
			}

			getSupportFragmentManager().beginTransaction().replace(R.id.container, mFragment).commit();
		}
	}
}
