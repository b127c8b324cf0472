/*
 * Loads the keyword categories once the activity exists and fills a two-column grid with them.
 * getKeywords returns a Deferred kept in events. Its success callback builds the adapter, so the
 * grid stays empty until the list arrives. Each cell binds the category name, loads the category's
 * large icon through Picasso, and starts KeyListActivity with the category's id and name.
 */
package com.elrelix.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elrelix.R;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.Tag;
import com.elrelix.api.model.TagsList;
import com.elrelix.generic.GenericFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of the keyword categories, each with its icon. A category opens its keywords in
 * KeyListActivity, headed by the category's icon.
 */
public class KeyCategoryFragment extends GenericFragment {
    /**
     * Bound by ButterKnife in onViewCreated. The layout manager is set there, and the adapter only
     * when the keywords arrive.
     */
    @BindView(R.id.grid)
    RecyclerView mRecyclerView;

    public static KeyCategoryFragment newInstance() {
        return new KeyCategoryFragment();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.keywords_title);

        events.add(getProxy().getKeywords(-1).addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object result) throws Exception {
                // The result is cast to TagsList. The adapter keeps that list itself, so the grid
                // shows the entries in the order received.
                mRecyclerView.setAdapter(new CategoryAdapter(((TagsList) result).list));
                return super.onSuccess(result);
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_key_category, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Two columns, so four categories fill two rows.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
    }

    private class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder> {
        private final List<Tag> mTags;

        CategoryAdapter(List<Tag> tags) {
            mTags = tags;
        }

        @Override
        public int getItemCount() {
            return mTags.size();
        }

        @Override
        public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
            // The click lambda below captures this cell's tag. A recycled holder gets a new
            // listener on its next bind.
            Tag tag = mTags.get(position);
            holder.mName.setText(tag.name);
            // Each bind starts a new load of the "large" image for this id into the recycled
            // ImageView.
            Picasso.with(getActivity()).load(getProxy().getTagUrl(tag.id, "large")).into(holder.mImage);
            // The category id fills both id arguments of createIntent, and the name is the last
            // argument.
            holder.itemView.setOnClickListener(view -> startActivity(KeyListActivity.createIntent(getActivity(), tag.id, tag.id, tag.name)));
        }

        @NonNull
        @Override
        public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent but not attached, as RecyclerView attaches holders
            // itself.
            return new CategoryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_key_category, parent, false));
        }
    }

    private static class CategoryHolder extends RecyclerView.ViewHolder {
        final ImageView mImage;
        final TextView mName;

        CategoryHolder(View view) {
            super(view);
            // Views are looked up once per holder, so binding only sets their content.
            mImage = view.findViewById(R.id.image);
            mName = view.findViewById(android.R.id.text1);
        }
    }
}
