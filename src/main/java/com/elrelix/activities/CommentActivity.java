/*
 * Hosts a CommentFragment for commenting on the item given by an id and an isFact flag, optionally
 * carrying an existing comment, or for editing that comment. The createIntent overloads chain: the
 * edit builder adds isForEdit to the comment builder's intent, which adds the comment to the basic
 * one. When the fragment reports a sent comment, its intent goes back to the caller with
 * RESULT_OK.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrelix.R;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.generic.SCMBActivity;

public class CommentActivity extends SCMBActivity implements CommentFragment.Callback
{

	public static Intent createIntent(Context context, int id, boolean isFact, AnecdoteComment comment)
	{
		return createIntent(context, id, isFact).putExtra("comment", comment);
	}

	public static Intent createIntentEdit(Context context, int id, boolean isFact, AnecdoteComment comment)
	{
		return createIntent(context, id, isFact, comment).putExtra("isForEdit", true);
	}

	public static Intent createIntent(Context context, int id, boolean isFact)
	{
		return new Intent(context, CommentActivity.class).putExtra("id", id).putExtra("isFact", isFact);
	}

	private boolean isForEdit = false;
	private boolean isFact = true;
	private int mId;
	private AnecdoteComment mComment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comment);
		this.mComment = (AnecdoteComment) getIntent().getSerializableExtra("comment");
		// A missing id becomes -1, and a missing isFact counts as true.
		this.mId = getIntent().getIntExtra("id", -1);
		this.isForEdit = getIntent().getBooleanExtra("isForEdit", false);
		this.isFact = getIntent().getBooleanExtra("isFact", true);

		// Extras are read on every creation, but the fragment is added only once. After recreation
		// the fragment manager restores it.
		if (savedInstanceState == null)
		{
			CommentFragment fragment;

			// Edit mode wins over everything else. Outside it, the fragment variant depends on
			// whether a comment was passed.
			if (this.isForEdit)
			{
				fragment = CommentFragment.newInstanceEdit(this.mId, this.isFact, this.mComment);
			}
			else
			{
				fragment = this.mComment != null ? CommentFragment.newInstance(this.mId, this.isFact, this.mComment) : CommentFragment.newInstance(this.mId, this.isFact);
			}

			getSupportFragmentManager().beginTransaction().replace(R.id.vc_ll_content, fragment).commit();
		}
	}

	@Override
	public void commentSent(Intent intent)
	{
		setResult(RESULT_OK, intent);
		finish();
	}
}
