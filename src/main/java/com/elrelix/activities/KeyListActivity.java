/*
 * Shows the keywords under a parent tag as a filterable list, with the grandparent tag's image and
 * a title from the intent. Keywords load asynchronously from the proxy into mTags and the adapter.
 * If the result is not a TagsList, the activity replaces itself with the anecdote list for the
 * parent tag. Tapping a keyword opens its anecdote list only when SubscriptionManager reports a
 * subscription. Filtering always searches the full mTags and writes the matches into the adapter.
 */
package com.elrelix.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Tag;
import com.elrelix.api.model.TagsList;
import com.elrelix.generic.SCMBActivity;
import com.elrelix.subscription.SubscriptionManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class KeyListActivity extends SCMBActivity implements AdapterView.OnItemClickListener {
    @BindView(android.R.id.list)
    ListView mListView;
    @BindView(R.id.image)
    ImageView mImage;
    @BindView(R.id.akl_tv_title)
    TextView mTvTitle;
    private FilterArrayAdapter mAdapter;
    /**
     * The full, unfiltered keyword list. The filter searches this list rather than the adapter's
     * contents, so narrowing and then widening a filter brings items back.
     */
    private List<Tag> mTags;

    public static Intent createIntent(Context c, int grandParentId, int parentId, String title) {
        return new Intent(c, KeyListActivity.class)
                .putExtra("grandParent", grandParentId)
                .putExtra("parent", parentId)
                .putExtra("title", title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_keys_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setMainContentView(getLayoutId());
        ButterKnife.bind(this);

        // Both ids fall back to -1 when the extras are missing.
        int parent = getIntent().getIntExtra("parent", -1);
        int grandParent = getIntent().getIntExtra("grandParent", -1);
        mTvTitle.setText(getIntent().getStringExtra("title"));


        String url = getProxy().getTagUrl(grandParent, "extra_large");
        Picasso.with(this).load(url).into(mImage);

        // With text filtering on, typing in the list forwards to the adapter's getFilter.
        mListView.setTextFilterEnabled(true);
        mListView.setOnItemClickListener(this);

        mAdapter = new FilterArrayAdapter(this);
        mListView.setAdapter(mAdapter);

        events.add(getProxy().getKeywords(parent).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                mAdapter.clear();

                if (result instanceof TagsList) {
                    mTags = ((TagsList) result).list;
                    // Turning off auto-notify makes clear and addAll trigger a single refresh. The
                    // following notifyDataSetChanged also turns auto-notify back on, as
                    // ArrayAdapter defines.
                    mAdapter.setNotifyOnChange(false);
                    mAdapter.clear();
                    mAdapter.addAll(mTags);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Passes the activity's title from getTitle, not the "title" extra shown in
                    // mTvTitle.
                    finish();
                    startActivity(AnecdoteListActivity.createIntentTags(KeyListActivity.this, parent, getTitle().toString()));
                }

                return super.onSuccess(result);
            }
        }));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        SubscriptionManager.control(this, new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void isSubscribed() {
                Tag t = mAdapter.getItem(position);
                startActivity(AnecdoteListActivity.createIntentTags(KeyListActivity.this, t.id, t.name));
            }

            @Override
            public void isNotSubscribed() {

            }
        });

    }

    /**
     * ArrayAdapter shows each Tag's toString in text1 of menu_row_item.
     */
    private class FilterArrayAdapter extends ArrayAdapter<Tag> implements Filterable {

        Filter mFilter;

        public FilterArrayAdapter(Context context) {
            super(context, R.layout.menu_row_item, android.R.id.text1);
        }

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new Filter() {

                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        List<Tag> matches = new ArrayList<>();

                        // Until the keywords arrive mTags is null and nothing matches.
                        if (constraint != null && mTags != null) {
                            for (Tag t : mTags) {
                                if (t.name.toUpperCase().contains(constraint.toString().toUpperCase())) {
                                    matches.add(t);
                                }
                            }
                        }
                        FilterResults result = new FilterResults();
                        result.values = matches;
                        result.count = matches.size();
                        return result;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // Runs on the UI thread and rebuilds the adapter from the matches, leaving
                        // mTags untouched. A null result only invalidates the list.
                        FilterArrayAdapter.this.clear();
                        if (results != null) {
                            for (Tag t : (List<Tag>) results.values) {
                                FilterArrayAdapter.this.add(t);
                            }
                            if (results.count > 0) {
                                FilterArrayAdapter.this.notifyDataSetChanged();
                            }
                        } else {
                            FilterArrayAdapter.this.notifyDataSetInvalidated();
                        }
                    }
                };
            }
            return mFilter;
        }
    }
}
