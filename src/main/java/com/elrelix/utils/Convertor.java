/*
 * Parses server timestamps in the "yyyy-MM-dd HH:mm:ss" pattern and turns them into display text:
 * a localized medium date, a two-line styled day/month block, or a short localized date-time. All
 * three methods first replace "UTC" with a space and then parse with one shared formatter. Empty
 * or unparsable input falls back to an empty string, the untouched builder, or the raw string.
 */
package com.elrelix.utils;

import android.content.Context;
import android.text.TextUtils;

import com.elrelix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Convertir les dates en format lisible
 * 
 */
public class Convertor {

    private static final String DATE_FORMAT_IN_STRING = "yyyy-MM-dd HH:mm:ss";
    /**
     * One instance is shared by every method here, parsing in the device's default locale; the
     * time part is required by the pattern.
     */
    private static final SimpleDateFormat DATE_IN_FORMAT = new SimpleDateFormat(DATE_FORMAT_IN_STRING, Locale.getDefault());

    /**
     * Keeps only the date part, formatted at medium length in the device locale; empty or
     * unparsable input gives "".
     */
    public static CharSequence ConvertAnecdoteDate(String dateDebut) {
        Date date;
        if (TextUtils.isEmpty(dateDebut)) {
            return "";
        }

        try {
            // Each "UTC" becomes a space so it can stand where the pattern expects the space
            // between date and time; parse reads from the start and ignores any trailing text.
            dateDebut = dateDebut.replace("UTC", " ");
            date = DATE_IN_FORMAT.parse(dateDebut);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }


    /**
     * Appends the day in one style, a newline, then the month abbreviation and two-digit year in
     * another, and returns the same builder so calls can chain.
     */
    public static StyledStringBuilder ConvertAnecdoteDateItem(Context context, StyledStringBuilder txtDate, String dateDebut) {
        Date date;
        if (TextUtils.isEmpty(dateDebut)) {
            return txtDate;
        }

        try {
            dateDebut = dateDebut.replace("UTC", " ");
            date = DATE_IN_FORMAT.parse(dateDebut);
        } catch (ParseException e) {
            e.printStackTrace();
            return txtDate;
        }

        CharSequence jour = android.text.format.DateFormat.format("dd", date);
        CharSequence mois = android.text.format.DateFormat.format("MMM", date);
        // Dots that some locales add to month abbreviations are stripped and at most three letters
        // are kept, e.g. "janv." becomes "jan"; Math.min keeps substring in range for shorter
        // names.
        String moisFormat = mois.toString().replace(".", "").substring(0, Math.min(3, mois.toString().replace(".", "").length()));
        // The leading space in the pattern separates month from year, so "jan" plus " 15" becomes
        // "JAN 15" after upper-casing.
        CharSequence annee = android.text.format.DateFormat.format(" yy", date);
        moisFormat += annee;

        txtDate.appendStyle(jour, context, R.style.Anecdote_Date_Jour);
        txtDate.append("\n");
        txtDate.appendStyle(moisFormat.toUpperCase(), context, R.style.Anecdote_Date);

        return txtDate;
    }


    /**
     * Unlike the other two methods there is no empty check, and on a parse failure the original
     * string is returned instead of an empty one.
     */
    public static String ConvertCommentDate(String dateDebut) {
        String sDate = dateDebut;
        try {
            dateDebut = dateDebut.replace("UTC", " ");
            Date date = DATE_IN_FORMAT.parse(dateDebut);
            int type = SimpleDateFormat.SHORT;
            DateFormat dated = DateFormat.getDateTimeInstance(type, type);
            String sd = dated.format(date);
            return sd;

        } catch (ParseException e) {
            e.printStackTrace();
            return sDate;
        }
    }
}
