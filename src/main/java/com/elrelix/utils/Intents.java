/*
 * Builds intents for system features: camera capture into a fixed file, image picking, opening a
 * URL, text sharing, SMS and email, plus a tweet-posting intent. Most methods only build and
 * return an intent, and the caller starts it with the request codes declared here. Only doSendMail
 * starts an activity itself. sendTwitter asks the package manager which installed apps accept
 * plain-text sends and picks among a preference list, falling back to a web page when none match.
 */
package com.elrelix.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.elrelix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Factory pour les intentions Android, essentiellement pour
 * appeler les fonctionnalités du système.
 *
 */
public class Intents {

    /**
     * Request code pour sélectionner une image sur le téléphone
     */
    public static final int CODE_PICK_PHOTO = 6565;

    /**
     * Request code pour connecter sur Facebook
     */
    public static final int CODE_FB_CONNECT  = 6566;
    /**
     * Request code pour entrer son email
     */
    public static final int CODE_REGISTER_EMAIL  = 6569;


    /**
     * Starts the intent from sendMail directly, without a chooser, and shows a short toast when no
     * installed app can handle it.
     */
    public static void doSendMail(Context context, String titel, String shareTxt, String subject, String mail)
    {
        try
        {
            context.startActivity(sendMail(context,shareTxt,subject,mail));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context,"No email client",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Retourne l'URI pour que la caméra prenne une photo
     */
    public static Uri cameraImageUri() {
        // The photo goes under DCIM on primary external storage when that folder exists, otherwise
        // under Pictures.
        String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
        File picturesFolder = new File(sdcard, "DCIM");
        if (!picturesFolder.exists()) {
            picturesFolder = new File(sdcard, "Pictures");
        }
        File saveFolder = new File(picturesFolder, "tellmewhere");
        // Creates the whole folder chain if it is missing, so the camera app can write the file.
        saveFolder.mkdirs();
        // The file name is fixed, so each capture overwrites the previous one and the caller can
        // read the result from this same URI.
        return Uri.fromFile(new File(saveFolder, "camera.jpg"));
    }

    /**
     * Intent pour prendre une photo
     */
    public static Intent imageCapture() {
        // EXTRA_OUTPUT makes the camera app write the full image to that file rather than
        // returning a thumbnail in the result.
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri());
    }

    /**
     * Intent pour ouvrir une URL
     * @param url l'url sous forme http
     * @return  l'intent construit
     */
    public static Intent onpenUrl(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Intent pour choisir une photo
     *
     * @return l'intent d'action de sélection de l'image
     */
    public static Intent pickImage() {
        return new Intent(Intent.ACTION_PICK).setType("image/*");
    }

    /**
     * Intent pour partager du texte simple
     */
    public static Intent share(final Context context, String title, String text, String subject) {
        // The chooser lists every app that accepts plain text, with the title as its heading.
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, subject);
        return Intent.createChooser(shareIntent, title);
    }

    /**
     * Intent pour envoyer un texte Sms
     */
    public static Intent sendSms(final Context context, String title, String text, String address) {
        // The SMS body travels in the "sms_body" extra; the address is set as an "sms:" URI only
        // when one is given.
        Intent shareIntent = new Intent(Intent.ACTION_VIEW).setType("vnd.android-dir/mms-sms").putExtra("sms_body", text);
        if(!TextUtils.isEmpty(address))
            shareIntent.setData(Uri.parse("sms:" + address));
        return Intent.createChooser(shareIntent, title);
    }

    /**
     * Email intent
     */
    public static Intent sendMail(Context context, String body, String subject, String email) {
        // The message/rfc822 type narrows handlers to email apps, and the recipient is wrapped in
        // an array because EXTRA_EMAIL takes a list of addresses.
        Intent shareIntent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_TEXT, body)
                .putExtra(Intent.EXTRA_SUBJECT, subject);

        if (!TextUtils.isEmpty(email))
            shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

        return shareIntent;
    }

    /**
     * Ouvre twitter pour pouvoir tweeter
     */
    public static Intent sendTwitter(Context context, String str) {

        //Gather relevant application packages:
        final String[] twitterApps = {
                "com.twitter",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android",
                "com.teamboid.twitter",
                "com.levelup.touiteur",
                "com.hootsuite.droid",
                "com.happydroid.tweetline",
                "com.tweetlanes.android",
        };
        // Collects targeted intents for matched apps other than the first preference, in
        // preference order.
        List<Intent> intentSet = new ArrayList<Intent>();

        Intent baseIntent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, str)
                .setType("text/plain");
        // Lists every installed activity that accepts a plain-text send; only these are matched
        // against the preference list.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(baseIntent, 0);

        // The outer loop follows the preference order and the inner loop scans installed handlers,
        // matching by package prefix so related packages under the same prefix also match.
        for (int i = 0; i < twitterApps.length; i++) {
            String packageName = twitterApps[i];
            for (Iterator<ResolveInfo> iterator = resInfos.iterator(); iterator.hasNext();) {
                ResolveInfo resolveInfo = iterator.next();
                String p = resolveInfo.activityInfo.packageName;
                if (p.startsWith(packageName)) {
                    Intent wrappedIntent = new Intent(Intent.ACTION_SEND)
                        .putExtra(Intent.EXTRA_TEXT, str)
                        .setType("text/plain");
                    wrappedIntent.setPackage(p);

                    // Si twitter on arrête de chercher
                    if(twitterApps[0].equals(packageName)) {
                        // A match on the first entry of the list returns at once with a single
                        // targeted intent, and no chooser is shown.
                        return wrappedIntent;
                    }else{
                        intentSet.add(wrappedIntent);
                    }
                }
            }
        }

        // With several matches, the first becomes the chooser's main target and the rest are
        // offered through EXTRA_INITIAL_INTENTS, titled with the share string.
        if (intentSet.size() > 1) {
            //if there are though more than 1 intent, create a chooser
            Intent intent = Intent.createChooser(intentSet.remove(0), context.getString(R.string.share));
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentSet.toArray(new Parcelable[intentSet.size()]));
            return intent;
        } else if (intentSet.size() == 1) {
            return intentSet.get(0);
        } else {
            // No installed match falls back to the web tweet page with the text URL-encoded, so "a
            // b" becomes "a%20b".
            return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/intent/tweet?text=%s", Uri.encode(str))));
        }
    }

}
