/*
 * Drives the account screens under Robolectric against the stub API server: login, sign-up,
 * Facebook login, password reset, profile editing with an avatar, logout, and a session the server
 * ends. Each test builds the next activity from the intent the previous one started, and replies
 * come back on other threads, so it waits with idleUntil rather than a single idle. Results
 * between separately built activities are not delivered on their own; they are handed back with
 * receiveResult, using the intent that started the activity. galleryPicture, isWhite and
 * contentType, at the end, supply a picture and check what the app and server did with it.
 */
package com.elrelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elrelix.activities.AccountActivity;
import com.elrelix.activities.ChooseLoginActivity;
import com.elrelix.activities.ForgetPassActivity;
import com.elrelix.activities.LoginActivity;
import com.elrelix.activities.RegisterActivity;
import com.elrelix.activities.RootActivity;
import com.elrelix.activities.SignupFacebookActivity;
import com.elrelix.api.model.User;
import com.elrelix.generic.ActivityEvents;
import com.elrelix.generic.SCMBActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

public class AccountTest extends AppTestBase {

    @Test
    public void loginFromFavouritesComesBackToFavourites() {
        RootActivity root = launch();
        openMenu(root, R.id.menu_stared);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chooser was started for a result, so its intent is kept to return that result to
        // root later.
        ShadowActivity.IntentForResult chooser = shadowOf(root).getNextStartedActivityForResult();
        ChooseLoginActivity choose = Robolectric.buildActivity(ChooseLoginActivity.class, chooser.intent).setup().get();
        choose.findViewById(R.id.login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.login)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alicepass");
        shadowOf(login).clickMenuItem(R.id.action_check);
        // A successful login finishes both the login screen and the chooser under it.
        idleUntil(() -> login.isFinishing() && choose.isFinishing());
        assertEquals(1, shadowOf(login).getResultCode());

        // Hands the chooser's result to root under the request it started, as the system would.
        shadowOf(root).receiveResult(chooser.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        idle();
        Fragment screen = root.getSupportFragmentManager().findFragmentById(R.id.container);
        // The container's fragment was built for the starred type, which it carries in its "type"
        // argument.
        assertEquals(SCMBActivity.AnecdoteListType.STARED.ordinal(), screen.getArguments().getInt("type"));
        assertEquals("alice", ((TextView) root.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersError() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.login);
        EditText password = login.findViewById(R.id.password);
        shadowOf(login).clickMenuItem(R.id.action_check);
        assertEquals(login.getString(R.string.error_field_empty), String.valueOf(name.getError()));
        assertEquals(login.getString(R.string.error_field_empty), String.valueOf(password.getError()));
        // With both fields empty, no dialog opens at all.
        assertNull(ShadowDialog.getLatestDialog());

        name.setText("alice");
        password.setText("wrong");
        shadowOf(login).clickMenuItem(R.id.action_check);
        idleUntil(() -> "Wrong username or password.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(login.isFinishing());
        // The failed attempt leaves the screen open and the app logged out.
        assertFalse(proxy().isLoggued());
    }

    @Test
    public void registerShowsTheServersFieldErrorsThenSignsUp() {
        ChooseLoginActivity choose = Robolectric.buildActivity(ChooseLoginActivity.class).setup().get();
        choose.findViewById(R.id.signin).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        EditText name = register.findViewById(R.id.login);
        name.setText("alice");
        ((EditText) register.findViewById(R.id.email)).setText("emma@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("emmapass");
        shadowOf(register).clickMenuItem(R.id.action_check);
        // The refusal arrives asynchronously, so the test waits for the field error to appear.
        idleUntil(() -> name.getError() != null);
        assertEquals("This username is already taken.", name.getError().toString());

        name.setText("emma");
        shadowOf(register).clickMenuItem(R.id.action_check);
        idleUntil(() -> register.isFinishing() && choose.isFinishing());
        assertEquals(1, shadowOf(register).getResultCode());
        assertEquals(1, shadowOf(choose).getResultCode());
        assertEquals("emma", proxy().getLoguedUser().getUsername());
    }

    @Test
    public void facebookLoginOfANewAccountSignsUp() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.signin_facebook).performClick();
        // The sign-up screen starts only after the asynchronous Facebook step, so peek waits
        // without using up the intent that get takes next.
        idleUntil(() -> shadowOf(register).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signup = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(SignupFacebookActivity.class.getName(), signup.intent.getComponent().getClassName());

        SignupFacebookActivity activity = Robolectric.buildActivity(SignupFacebookActivity.class, signup.intent).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText("frank");
        shadowOf(activity).clickMenuItem(R.id.action_check);
        idleUntil(() -> activity.isFinishing() && register.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(register).getResultCode());
        assertEquals("frank", proxy().getLoguedUser().getUsername());
    }

    @Test
    public void facebookLoginOfAKnownAccountLogsIn() {
        // The property is cleared in finally, so it cannot reach other tests whatever the outcome.
        System.setProperty("facebook.token", "facebook-token-david");
        try {
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            register.findViewById(R.id.signin_facebook).performClick();
            idleUntil(register::isFinishing);
            assertEquals(1, shadowOf(register).getResultCode());
            // A known account is logged in directly: no sign-up screen is started.
            assertNull(shadowOf(register).getNextStartedActivity());
            assertEquals("david", proxy().getLoguedUser().getUsername());
        } finally {
            System.clearProperty("facebook.token");
        }
    }

    @Test
    public void forgottenPasswordIsAskedForAKnownAddress() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        ForgetPassActivity forget = Robolectric.buildActivity(ForgetPassActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        EditText address = forget.findViewById(R.id.login);
        address.setText("nobody");
        shadowOf(forget).clickMenuItem(R.id.action_check);
        // The format check is synchronous, so the toast is already there without idling.
        assertEquals(forget.getString(R.string.error_invalid_email), ShadowToast.getTextOfLatestToast());

        address.setText("nobody@example.com");
        shadowOf(forget).clickMenuItem(R.id.action_check);
        idleUntil(() -> "No account matches this username or email address.".equals(ShadowToast.getTextOfLatestToast()));

        address.setText("alice@example.com");
        shadowOf(forget).clickMenuItem(R.id.action_check);
        idleUntil(() -> forget.getString(R.string.toast_password_request).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one request was recorded, so neither refused address reached the reset step.
        assertEquals(1, server().getPasswordResets().size());
        assertEquals("alice@example.com", server().getPasswordResets().get(0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accountSavesProfilePasswordAndAvatarThenLogsOut() throws Exception {
        login("alice", "alicepass");
        RootActivity root = launch();
        openMenu(root, R.id.user);
        ShadowActivity.IntentForResult opened = shadowOf(root).getNextStartedActivityForResult();
        // Root opens the account screen for a result under request code 11.
        assertEquals(11, opened.requestCode);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, opened.intent).setup().get();
        EditText location = account.findViewById(R.id.location);
        // The form is filled from the server's profile; waiting for the seeded location proves the
        // load finished before the fields are edited.
        idleUntil(() -> "Lyon".equals(location.getText().toString()));
        location.setText("Paris");
        ((EditText) account.findViewById(R.id.occupation)).setText("Baker");
        EditText newPass = account.findViewById(R.id.newPass);
        String updated = account.getString(R.string.toast_success_account_updated);
        // A password the server refuses: the account is not told updated.
        newPass.setText("abc");
        shadowOf(account).clickMenuItem(R.id.action_menu_save);
        // The save is over once the field shows the error and the latest dialog is closed.
        idleUntil(() -> newPass.getError() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowToast.showedToast(updated));

        // A cancelled gallery queues no picture: the save goes through.
        account.findViewById(R.id.choosePicture).performClick();
        // The second item of the picture dialog opens the gallery, as the ACTION_PICK check below
        // confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        // A cancelled pick returns no data.
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        newPass.setText("alicenew");
        shadowOf(account).clickMenuItem(R.id.action_menu_save);
        idleUntil(() -> ShadowToast.showedToast(updated));
        // Clears the toasts, so a later wait cannot be met by this save's toast.
        ShadowToast.reset();

        Uri picture = galleryPicture(account);
        account.findViewById(R.id.choosePicture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Intent pick = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(account).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // A camera cancelled after that keeps the picked picture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(account.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(account.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        account.findViewById(R.id.choosePicture).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent capture = shadowOf(account).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(account).receiveResult(capture, Activity.RESULT_CANCELED, null);

        shadowOf(account).clickMenuItem(R.id.action_menu_save);
        // The toasts were reset, so this toast comes from the save that carries the picture.
        idleUntil(() -> updated.equals(ShadowToast.getTextOfLatestToast()));
        // The picture supplied was a PNG, yet the stored large avatar is served as JPEG.
        assertEquals("image/jpeg", contentType("users/1/avatar/large"));
        ImageView drawerAvatar = root.findViewById(R.id.vc_avatar);
        idleUntil(() -> {
            // Picasso hands its images over after a delay: let the clock run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return isWhite(drawerAvatar);
        });
        // The profile is fetched again from the server, so the saved fields are checked there and
        // not in the form.
        User saved = (User) await(proxy().getUser(-1));
        assertEquals("Paris", saved.getLocation());
        assertEquals("Baker", saved.getOccupation());

        // Logging out finishes the account screen with result 1; root gets that result and resets
        // its drawer.
        account.findViewById(R.id.logout).performClick();
        idleUntil(account::isFinishing);
        assertEquals(1, shadowOf(account).getResultCode());
        shadowOf(root).receiveResult(opened.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        idle();
        assertFalse(proxy().isLoggued());
        assertEquals(root.getString(R.string.menu_connect), ((TextView) root.findViewById(R.id.username)).getText().toString());
        assertEquals(root.getString(R.string.toast_success_logout), ShadowToast.getTextOfLatestToast());

        // Logging in with the new password proves the second save stored it.
        login("alice", "alicenew");
    }

    @Test
    public void sessionEndedByTheServerLogsOutAndAsksToLogInAgain() throws Exception {
        // The flag is static: a 401 handled by an earlier test must not hide this one's dialog.
        ActivityEvents.isAuthFailHandled = false;
        login("alice", "alicepass");
        RootActivity root = launch();
        String token = PreferenceManager.getDefaultSharedPreferences(root).getString("token", null);
        HttpURLConnection end = (HttpURLConnection) new URL(server().getUrl() + "auth/token").openConnection();
        end.setRequestMethod("DELETE");
        end.setRequestProperty("Cookie", "token=" + token);
        // A 204 confirms the server ended the session behind the app's back.
        assertEquals(204, end.getResponseCode());

        openMenu(root, R.id.user);
        // The screen the drawer entry started; its profile request is the one the server refuses.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, shadowOf(root).getNextStartedActivity()).setup().get();
        idleUntil(() -> !proxy().isLoggued());
        // The logout happens before the dialog, so the wait for each is separate.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(account.getString(R.string.dialog_need_to_reauthenticate), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        idle();
        assertEquals(root.getString(R.string.menu_connect), ((TextView) root.findViewById(R.id.username)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ChooseLoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    }

    private void idle() {
        // Runs only tasks already queued; work on other threads needs idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A white gallery picture behind a content Uri, as the media provider answers it (orientation 0). */
    private Uri galleryPicture(Activity activity) throws Exception {
        // Without a colour set, the image's graphics fill with white, so the whole 96 by 96
        // picture is white.
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 96, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The supplier builds a new stream on each call, so the picture can be opened more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // The cursor answers 0 for any int column, whichever column the app reads.
        shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getInt(int column) {
                return 0;
            }
        });
        return uri;
    }

    /** The centre of the picture the view shows is white (the test's gallery picture is). */
    private static boolean isWhite(ImageView view) {
        // A placeholder or a missing image is not a BitmapDrawable, so the wait goes on until the
        // real bitmap arrives.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Blue, green and red are each masked out and must be above 0xf0, so near-white passes:
        // 0xFFF5F5F5 does, but 0xFFE0E0E0 fails on every channel.
        return (c & 0xff) > 0xf0 && (c >> 8 & 0xff) > 0xf0 && (c >> 16 & 0xff) > 0xf0;
    }

    private String contentType(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server().getUrl() + path).openConnection();
        // Reading the content type sends the request, so the header reflects what the server
        // stores now.
        return c.getContentType();
    }
}
