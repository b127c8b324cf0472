/*
 * Shows a user's profile in a dialog fragment. The profile is built from a userId and an optional
 * username passed as arguments through newInstance. onViewCreated binds the views, starts two
 * avatar loads and shows the passed username at once. onActivityCreated then fetches the User if
 * none is held, and showUserInfo fills in every field. The avatar and anecdote-count views stay
 * disabled until user is set, because their click handlers read user.
 */
package com.elrelix.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.elrelix.R;
import com.elrelix.activities.AnecdoteListActivity;
import com.elrelix.activities.ImageActivity;
import com.elrelix.activities.ReportActivity;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.model.User;
import com.elrelix.generic.SCMBDialogFragment;
import com.elrelix.utils.CircleBorderTransform;
import com.elrelix.utils.UI;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProfileFragment extends SCMBDialogFragment {
    @BindView(R.id.bluredAvatar)
    ImageView ivBlurred;
    @BindView(R.id.vc_avatar)
    ImageView ivAvatar;
    @BindView(R.id.pseudo)
    TextView tvPseudo;
    @BindView(R.id.city)
    TextView tvCity;
    @BindView(R.id.job)
    TextView tvJob;
    @BindView(R.id.registered_date)
    TextView tvRegistered;
    @BindView(R.id.comment_count)
    TextView tvCommentCount;
    @BindView(R.id.anecdote_count)
    TextView tvAnecdoteCount;
    /**
     * Read from the arguments in onCreate; it is -1 when the argument is missing, and it is used
     * both for the avatar URLs and for the user fetch.
     */
    private int userId;
    /**
     * Stays null until the fetch in onActivityCreated succeeds; showUserInfo and the click
     * handlers dereference it.
     */
    private User user;

    /**
     * The username is stored so the name can appear before the full profile has loaded.
     */
    public static ProfileFragment newInstance(int userId, String username) {
        Bundle bundle = new Bundle();
        bundle.putInt("userId", userId);
        bundle.putString("username", username);
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Needs user set and the view created, since it reads getView(). If parsing fails, the stack
     * trace is printed and the date is shown as the server sent it.
     */
    private void showUserInfo() {
        String registeredDate = null;
        try {
            // The pattern expects a time-zone text between the date and the time, and is parsed
            // with the default locale. The result is shown in the device's date format.
            Date date = new SimpleDateFormat("yyyy-MM-ddzHH:mm:ss", Locale.getDefault()).parse(user.getRegisteredOn());
            registeredDate = DateFormat.getDateFormat(getActivity()).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            registeredDate = user.getRegisteredOn();
        }


        tvPseudo.setText(user.getUsername());
        tvCity.setText(user.getLocation());
        // A null or empty occupation shows a placeholder string instead of a blank field.
        tvJob.setText(TextUtils.isEmpty(user.getOccupation()) ? getString(R.string.profil_field_empty) : user.getOccupation());
        tvRegistered.setText(getString(R.string.profil_detail_registered_date, registeredDate));

        // The count both selects the plural form and fills the format argument. For example, 3
        // gives the "other" form with 3 in it.
        tvCommentCount.setText(getResources().getQuantityString(R.plurals.profil_detail_comments, user.getCommentCount(), user.getCommentCount()));

        // This is the same view as tvAnecdoteCount. Disabling it blocks clicks, so showUserFacts
        // cannot open an empty list.
        View anecdotes = getView().findViewById(R.id.anecdote_count);
        anecdotes.setEnabled(user.getAnecdoteCount() > 0);

        // Zero gets its own string rather than a plural form.
        if (user.getAnecdoteCount() == 0) {
            anecdotes.setEnabled(false);
            tvAnecdoteCount.setText(R.string.zero_anecdotes);
        } else {
            anecdotes.setEnabled(true);
            tvAnecdoteCount.setText(getResources().getQuantityString(R.plurals.profil_detail_anecdotes_count, user.getAnecdoteCount(), user.getAnecdoteCount()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While user is unset, both clickable views are disabled so showBigAvatar and
        // showUserFacts cannot run on a null user. The success callback turns them back on before
        // it fills the fields.
        if (user == null) {
            ivAvatar.setEnabled(false);
            View anecdotes = getView().findViewById(R.id.anecdote_count);
            anecdotes.setEnabled(false);
            activityEvents.add(getProxy().getUser(userId).addCallback(new DeferredCallback() {
                @Override
                public Object onSuccess(Object o) throws Exception {
                    user = (User) o;
                    ivAvatar.setEnabled(true);
                    anecdotes.setEnabled(true);
                    showUserInfo();
                    return super.onSuccess(o);
                }
            }));
        } else {
            showUserInfo();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the fallback when no userId argument was given.
        userId = getArguments().getInt("userId", -1);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profil, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding must happen before any bound field is touched below.
        ButterKnife.bind(this, view);

        Target blurTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                ivBlurred.setImageBitmap(UI.blur(bitmap));
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Picasso keeps only a weak reference to a Target, so storing it as the view's tag keeps
        // it alive until the bitmap arrives.
        ivBlurred.setTag(blurTarget);
        // The large avatar is blurred into the background. The medium one below is drawn
        // circle-cropped in the foreground.
        Picasso.with(getActivity()).load(getProxy().getAvatarUrl(userId, "large")).into(blurTarget);

        Picasso.with(getActivity()).load(getProxy().getAvatarUrl(userId, "medium")).transform(new CircleBorderTransform()).into(ivAvatar);

        // This is a placeholder name; showUserInfo overwrites it with the fetched username.
        if (getArguments().containsKey("username")) {
            tvPseudo.setText(getArguments().getString("username"));
        }

        // An 8 dp elevation is converted to pixels for the current screen density.
        ViewCompat.setElevation(ivAvatar, UI.px(getActivity(), 8f));
    }

    @OnClick(R.id.vc_avatar)
    public void showBigAvatar() {
        // user is non-null here, because the avatar view is enabled only after the user has
        // loaded.
        startActivity(ImageActivity.createIntent(getContext(), user.getId()));
    }

    @OnClick(R.id.anecdote_count)
    public void showUserFacts() {
        startActivity(AnecdoteListActivity.createIntentUser(getContext(), user.getId(), user.getUsername()));
    }

    @OnClick(R.id.tv_report_user)
    public void reportUser() {
        // When the fragment is detached, getActivity() is null and the click does nothing.
        if (getActivity() != null)
            ContextCompat.startActivity(getActivity(), ReportActivity.createReportUserIntent(getContext(), user), null);
    }
}
