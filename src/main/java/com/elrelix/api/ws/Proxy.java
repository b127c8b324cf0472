/*
 * Wraps the app's REST web service as a set of asynchronous calls, each of which builds a URL from
 * a URI template and an optional JSON body, then hands it to callWS or callBO. Those two run the
 * request through callLater on the Reactor and return a Deferred that settles with either the raw
 * WSResponse or an object parsed by ObjectParser. Every response first passes through
 * handleCookie, which saves a returned token, and handleApiError, which turns an error payload
 * into an APIException. Login state is shared through the default SharedPreferences ("token",
 * "api_user", "api_isFacebook", "api_facebook_token"), plus an in-memory user and counter cache. A
 * static in-flight request counter drives one global RunningChangedListener.
 */
package com.elrelix.api.ws;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.damnhandy.uri.template.UriTemplate;
import com.fasterxml.jackson.core.type.TypeReference;
import com.elrelix.api.Broadcast;
import com.elrelix.api.Logger;
import com.elrelix.api.async.Deferred;
import com.elrelix.api.async.DeferredBoth;
import com.elrelix.api.async.DeferredCallback;
import com.elrelix.api.async.Reactor;
import com.elrelix.api.model.Anecdote;
import com.elrelix.api.model.AnecdoteComment;
import com.elrelix.api.model.AnecdoteList;
import com.elrelix.api.model.CommentList;
import com.elrelix.api.model.Configuration;
import com.elrelix.api.model.ContactSubjects;
import com.elrelix.api.model.CoordinatesList;
import com.elrelix.api.model.Counter;
import com.elrelix.api.model.NewsComment;
import com.elrelix.api.model.NewsList;
import com.elrelix.api.model.PreselectedAnecdote;
import com.elrelix.api.model.TagsList;
import com.elrelix.api.model.User;
import com.elrelix.api.model.Vote;
import com.elrelix.api.model.VoteList;
import com.elrelix.api.model.parser.ObjectParser;
import com.elrelix.api.utils.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.openudid.android.OpenUDID;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Proxy {
    private Logger log = new Logger(Proxy.class);
    /**
     * Cached counters from the last successful getUserCounters call; null forces the next call to
     * hit the server.
     */
    private Counter mCounter;
    private Context mContext;
    private String mDeviceIdentifier;
    private SharedPreferences mPrefs;
    /**
     * Static, so one listener serves every Proxy instance; it is told only when activity switches
     * between idle and busy.
     */
    private static RunningChangedListener mRunListener;
    /**
     * Number of requests started by callLater that have not settled yet, shared by all instances;
     * changed only through setRunningCount.
     */
    private static int mRunningCount;
    /**
     * Lazily filled from the "api_user" preference by getLoguedUser, replaced by updateUser, and
     * cleared by logout and sessionExpired.
     */
    private User mLoguedUser;
    private WsCaller mWsCaller;

    /**
     * Builds the user agent from the installed version name (falling back to "0.0" if the package
     * lookup fails) and the hd flag. It then creates the caller with the OpenUDID device id and
     * restores the saved token, or "" when none was ever stored.
     */
    public Proxy(Context context, boolean hd) {

        if (context == null) {
            throw new NullPointerException("context");
        }
        String versionName = "0.0";

        try {
            final String packageName = context.getApplicationContext().getPackageName();
            versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // OpenUDID must be synced with a context before getOpenUDIDInContext can return the
        // identifier.
        OpenUDID.syncContext(mContext);
        mDeviceIdentifier = OpenUDID.getOpenUDIDInContext();
        mWsCaller = new WsCaller(context, makeUserAgent(versionName, hd), mDeviceIdentifier);
        mWsCaller.setToken(mPrefs.getString("token", ""));
    }

    public interface RunningChangedListener {
        void onChange(boolean isRunning);
    }

    /**
     * Joins by plain concatenation with no separator added, so every relative path below is
     * written to fit directly after the base URL.
     */
    private String appendBaseUrl(String uri) {
        return mWsCaller.getBaseUrl() + uri;
    }

    /**
     * Runs a request and parses the body into clazz. A NO_CONTENT status skips parsing and hands
     * back the raw WSResponse, so callers may receive either type. A NEED_LOGIN status clears the
     * session and the in-memory token before failing with the response code and body. Any other
     * status still goes through handleApiError, so an error payload fails the Deferred instead of
     * being parsed.
     */
    private Deferred callBO(final String url, final StringEntity entity, final Class<?> clazz,
            final IWSCaller.Method method) {
        return callLater(new Reactor.Action(url) {
            @Override
            public Object call() throws APIException {
                WSResponse response = mWsCaller.makeCall(url, entity, method);
                handleCookie(response.cookies);
                if (response.code == ErrorCode.NO_CONTENT) {
                    return response;
                } else if (response.code == ErrorCode.NEED_LOGIN) {
                    sessionExpired();
                    removeToken();
                    throw new APIException (response.code, response.data);
                }
                handleApiError(response.data);
                return ObjectParser.GetObject(response.data, clazz);
            }
        });
    }

    /**
     * Same flow as the Class-based overload but parses a generic list through the TypeReference;
     * there is no NO_CONTENT shortcut here, so an empty body goes to the parser.
     */
    private <T> Deferred callBO(final String url, final StringEntity entity, final TypeReference<T> pType,
            final IWSCaller.Method method) {
        return callLater(new Reactor.Action(url) {
            @Override
            public Object call() throws Exception {
                WSResponse response = mWsCaller.makeCall(url, entity, method);
                handleCookie(response.cookies);
                if (response.code == ErrorCode.NEED_LOGIN) {
                    sessionExpired();
                    removeToken();
                    throw new APIException(response.code, response.data);
                }
                handleApiError(response.data);
                return ObjectParser.GetObjectList(response.data, pType);
            }
        });
    }

    /**
     * The counter is raised before the action is scheduled and lowered in onBoth, which runs on
     * success and failure alike, so each request is counted exactly once. Exceptions are logged
     * under the action's name and then passed on unchanged, so callbacks added later still see the
     * failure.
     */
    private Deferred callLater(final Reactor.Action action) {
        setRunningCount(mRunningCount + 1);
        return Reactor.call(action).addCallback(new DeferredBoth() {
            @Override
            public Object onBoth(Object pArgument) {
                setRunningCount(mRunningCount - 1);
                if (pArgument instanceof Exception) {
                    Exception exception = (Exception) pArgument;
                    log.error(action.name, exception);
                }
                    return pArgument;
                }
        });
    }

    /**
     * Sends an optional JSON body and resolves with the raw WSResponse rather than a parsed
     * object. A null json sends no body. Unlike callBO there is no status-code check, so an
     * expired session is detected only through the error payload in handleApiError.
     */
    public Deferred callWS(final String url, final JSONObject json, final IWSCaller.Method method) {
        return callLater(new Reactor.Action(url) {
            @Override
            public Object call() throws APIException {
                StringEntity entity = null;
                try {
                    if (json != null) {
                        entity = new StringEntity(json.toString(), "UTF-8");
                    }

                    WSResponse response = mWsCaller.makeCall(url, entity, method);
                    handleCookie(response.cookies);
                    handleApiError(response.data);

                    return response;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // The -1 code marks a local encoding failure, as opposed to a server error
                        // code.
                        throw new APIException(-1, e.getMessage());
                    }
                }
        });
    }

    /**
     * Derives a stable UUID from device identifiers. The most significant 64 bits come from the
     * ANDROID_ID hash, and the least significant from the device-id hash shifted into the upper 32
     * bits, OR-ed with the SIM serial hash. Each value is prefixed with "", so a null becomes the
     * string "null" and still hashes.
     */
    private String createDeviceIdentifier() {
        final TelephonyManager telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        final String deviceId = "" + telephonyManager.getDeviceId();
        final String simSerialNumber = "" + telephonyManager.getSimSerialNumber();
        String androidId = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                                android.provider.Settings.Secure.ANDROID_ID);

        return new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32) | simSerialNumber.hashCode())
                .toString();
    }

    /**
     * Compresses to JPEG at quality 80 and then recycles the bitmap, so the caller must not draw
     * or reuse the Bitmap after passing it in.
     */
    private static String encodeImageToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOS =  new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOS);
        image.recycle();

        return Base64.encodeBytes(byteArrayOS.toByteArray());
    }

    /**
     * The substring check on "error_code" and "type" is a cheap filter that avoids parsing every
     * body as an APIException. Error code 4 is swallowed and the call goes on. NEED_LOGIN wipes
     * the saved token and user, clears the in-memory token, then falls through to default and
     * throws like any other code. A body that parses to null raises nothing.
     */
    private void handleApiError(String json) throws APIException {
        if (!TextUtils.isEmpty(json) && json.contains("error_code") && json.contains("type")) {
            APIException exception = ObjectParser.GetObject(json, APIException.class);

            if (exception != null) {
                switch (exception.errorCode) {
                    case 4:
                        break;
                    case ErrorCode.NEED_LOGIN:
                        SharedPreferences.Editor editor =
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                        editor.remove("token");
                        editor.remove("api_user");
                        editor.apply();
                        removeToken();

                    default: throw exception;
                    }
                }
        }
    }

    /**
     * Persisting the token means the constructor of a later Proxy restores it, and setting it on
     * the caller makes the very next request use it.
     */
    private void handleCookie(Map<String, String> cookies) throws APIException {
        if (cookies != null && cookies.containsKey("token")) {
            String token = cookies.get("token");
            mPrefs.edit().putString("token", token).apply();
            mWsCaller.setToken(token);
        }
    }

    public static boolean isRunning() {
        return mRunningCount > 0;
    }

    /**
     * Yields e.g. "ScmbClientHD/<versionName> (android; <release>; <locale>; <manufacturer>;
     * <model>)", with "HD" left out when hd is false.
     */
    private static String makeUserAgent(String versionName, boolean hd) {
        return String.format("ScmbClient%s/%s (android; %s; %s) (%s; %s)", hd ? "HD" : "", versionName,
                android.os.Build.VERSION.RELEASE, Locale.getDefault().toString(), android.os.Build.MANUFACTURER,
                android.os.Build.MODEL);
    }

    /**
     * Fires once right away with the current state so a new listener starts in sync; passing null
     * just detaches the previous one.
     */
    public static void setRunningChangedListner(RunningChangedListener listener) {
        mRunListener = listener;
        if (listener != null) {
            listener.onChange(isRunning());
        }
    }

    /**
     * Notifies only on a transition: 0 to 1 fires onChange(true), 1 to 2 and 2 to 1 fire nothing,
     * and 1 to 0 fires onChange(false).
     */
    private static void setRunningCount(int count) {
        boolean wasRunning = isRunning();
        mRunningCount = count;

        if (mRunListener != null && wasRunning != isRunning()) {
            mRunListener.onChange(isRunning());
        }
    }

    /**
     * Chooses the verb from the anecdote's current flag: a favorite gets DELETE, anything else
     * gets PUT. The flag on anec is not changed here, so the caller updates it after success.
     */
    public Deferred addRemoveAnecdoteFav(Anecdote anec) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/anecdotes/favorites/{anecdote}"));
        url.set("anecdote", anec.id);
        return callWS(url.expand(), null, anec.isFavorite ? IWSCaller.Method.DELETE : IWSCaller.Method.PUT);
    }

    /**
     * Any idToReply above -1, including 0, adds a "parent" object and makes the comment a reply.
     * Passing -1 posts a top-level comment. For isAnec true and id 12 the URL ends
     * "anecdotes/12/comments", and the reply is parsed as AnecdoteComment, or as NewsComment for
     * news.
     */
    public Deferred commentAnecdote(boolean isAnec, int id, int idToReply, String content) {
        JSONObject jo = new JSONObject();
        JSONObject joParent = new JSONObject();
        StringEntity entity = null;


        try {
            jo.put("body", content);

            if (idToReply > -1) {
                joParent.put("id", idToReply);
                jo.put("parent", joParent);
            }

            entity = new StringEntity(jo.toString(), "UTF-8");
        } catch (JSONException e) {
            // A JSON failure settles immediately without starting a request, so the running count
            // is not touched.
            return Deferred.failure(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        UriTemplate urlBuilder = UriTemplate.fromTemplate(appendBaseUrl(isAnec ? "anecdotes{/id}/comments" :
                                                                      "news{/id}/comments"));
        urlBuilder.set("id", id);

        return callBO(urlBuilder.expand(), entity, isAnec ? AnecdoteComment.class : NewsComment.class,
                        IWSCaller.Method.POST);
    }

    /**
     * Updates only the body of an existing comment with PATCH, addressed by comment id rather than
     * by the parent item's id.
     */
    public Deferred editCommentAnecdote(boolean isAnec, int commentId, String content) {
        JSONObject jo = new JSONObject();
        StringEntity entity = null;
        try {
            jo.put("body", content);
            entity = new StringEntity(jo.toString(), "UTF-8");
        } catch (JSONException e) {
            return Deferred.failure(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        UriTemplate urlBuilder = UriTemplate.fromTemplate(appendBaseUrl(isAnec ? "anecdotes/comments/{id}" :
                "news/comments/{id}"));
        urlBuilder.set("id", commentId);

        return callBO(urlBuilder.expand(), entity, isAnec ? AnecdoteComment.class : NewsComment.class,
                        IWSCaller.Method.PATCH);
    }

    public Deferred getAnecdote(int id) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("anecdotes{/id}"));
        url.set("id", id);

        return callBO(url.expand(), null, Anecdote.class, IWSCaller.Method.GET);
    }

    /**
     * Each id is added as its own "ids[]" parameter after the count. For ids {3, 7} the query is
     * "count=2&ids[]=3&ids[]=7". The length check is always true once "count=" is written, so
     * every id gets a leading "&".
     */
    public Deferred getAnecdoteList(int[] ids) {
        StringBuilder queryString = new StringBuilder();
        queryString.append("count=");
        queryString.append(ids.length);
        for (int id : ids) {
            if (queryString.length() > 0) {
                queryString.append("&");
            }
            queryString.append("ids[]=");
            queryString.append(id);

        }
        return callBO(appendBaseUrl("anecdotes?" + queryString.toString()), null, AnecdoteList.class, IWSCaller.Method.GET);
    }

    public Deferred getAnecdoteList(String kind, int page, int count, int tag) {
        return getAnecdoteList(kind, page, count, tag, null);
    }

    /**
     * Tag and period filters are appended to the template after the {?page,count} expression, so
     * they follow the expanded query. For kind "tops", page 2, count 20, tag 5 and a period p, the
     * URL ends "anecdotes/tops?page=2&count=20&tags[]=5&periods[]=p". A negative tag or an empty
     * period leaves that filter out.
     */
    public Deferred getAnecdoteList(String kind, int page, int count, int tag, String period) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("anecdotes{/kind}{?page,count}"));
        url.set("kind", kind).set("page", page).set("count", count);

        if (!TextUtils.isEmpty(period)) {
            url.set("periods", period);
        }

        if (tag >= 0) {
            url.append("&tags[]=" + tag);
        }

        if (!TextUtils.isEmpty(period)) {
            url.append("&periods[]=" + period);
        }

        return callBO(url.expand(), null, AnecdoteList.class, IWSCaller.Method.GET);
    }

    /**
     * Same shape as the anecdote list, but under the user's own collections, where filter picks
     * the collection (favorites, unread, followed, answered). A negative tag adds no tag filter.
     */
    public Deferred getAnecdoteUserList(String filter, int page, int count, int tag) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/anecdotes{/kind}{?page,count}"));
        url.set("kind", filter).set("page", page).set("count", count).set("tags", tag);

        if (tag >= 0) {
            url.append("&tags[]=" + tag);
        }

        return callBO(url.expand(), null, AnecdoteList.class, IWSCaller.Method.GET);
    }

    /**
     * ids must already be a complete query string; it is appended without encoding.
     */
    public Deferred getAnecdoteVotes(String ids) {
        return callBO(appendBaseUrl("votes/anecdotes?" + ids), null, VoteList.class, IWSCaller.Method.GET);
    }

    /**
     * Fixed page size of 20. A non-empty search text fills q. Without one, page 1 first reports
     * activity on the "new_anecdotes" topic and starts the list request only once that call
     * settles, whether it succeeded or failed. Other pages, and any search, go straight to the
     * list request.
     */
    public Deferred getAnecdotes(final int page, int tags, String queryString) {
        final UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("anecdotes{?page,count,q}"));
        url.set("page", page).set("count", 20);

        if (tags >= 0) {
            url.append("&tags[]=" + tags);
        }

        if (!TextUtils.isEmpty(queryString)) {
            url.set("q", queryString);
        } else if (page == 1) {

            Deferred def = updateLatestActivity();
            return def.addCallback(new DeferredBoth() {
                @Override
                public Object onBoth(Object pArgument) {
                    return callBO(url.expand(), null, AnecdoteList.class, IWSCaller.Method.GET);
                }
            });
        }

        return callBO(url.expand(), null, AnecdoteList.class, IWSCaller.Method.GET);
    }

    /**
     * Only builds a URL string; no request is made, so the running count is unchanged.
     */
    public String getAvatarUrl(int id, String size) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users{/id}/avatar{/size}"));
        url.set("id", id).set("size", size);

        return url.expand();
    }

    public Deferred getCalendar() {
        return callWS(appendBaseUrl("anecdotes/dated/dates"), null, IWSCaller.Method.GET);
    }

    public Deferred getCategories() {
        // Requests up to 100 categories in a single call, with no paging.
        return callBO(appendBaseUrl("news/categories?count=100"), null, TagsList.class, IWSCaller.Method.GET);
    }

    public Deferred getCommentAnecdoteAnswered(int page, int count, int tag) {
        return getAnecdoteUserList("answered", page, count, tag);
    }

    public Deferred getCommentAnecdoteFollowed(int page, int count, int tag) {
        return getAnecdoteUserList("followed", page, count, tag);
    }

    /**
     * queryString is appended raw after "comments?", and isAnec chooses between the anecdote and
     * news vote paths.
     */
    public Deferred getCommentVotes(boolean isAnec, String queryString) {
        return callBO(appendBaseUrl("votes/" + (isAnec ? "anecdotes" : "news") + "/comments?" + queryString), null, VoteList.class, IWSCaller.Method.GET);
    }

    /**
     * The "what" segment is set only for onlyBest, and an unset template variable expands to
     * nothing. So isAnecd true, id 5, page 1, onlyBest and isDesc give
     * "anecdotes/5/comments/best?page=1&count=20&order=desc", and without onlyBest the "/best"
     * segment is absent.
     */
    public Deferred getComments(boolean isAnecd, int id, int page, boolean onlyBest, boolean isDesc) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("{type}{/id}/comments{/what}{?page,count,order}"));

        url.set("type", isAnecd ? "anecdotes" : "news").set("id", id).set("page", page).set("count", 20)
                .set("order", isDesc ? "desc" : "asc");

        if (onlyBest) {
            url.set("what", "best");
        }

        return callBO(url.expand(), null, CommentList.class, IWSCaller.Method.GET);
    }

    public Deferred getConfiguration() {
        return callBO(appendBaseUrl("configuration"), null, Configuration.class, IWSCaller.Method.GET);
    }

    public Deferred getContactSubject() {
        return callBO(appendBaseUrl("contact/messages/subjects"), null, ContactSubjects.class, IWSCaller.Method.GET);
    }

    public Deferred getCoordinates(double latitude, double longitude) {
        return callBO(appendBaseUrl("anecdotes/geolocated/coordinates"), null, CoordinatesList.class, IWSCaller.Method.GET);
    }

    public Deferred getFavoritesAnecdotes(int page, int count, int tag) {
        return getAnecdoteUserList("favorites", page, count, tag);
    }

    /**
     * parentId -1 asks for type "filter_category". Any other value sends "filter", but getTags
     * uses that type only when parentId is not positive; for example 0 gives type=filter, while 8
     * filters by parent=8 instead.
     */
    public Deferred getKeywords(int parentId) {
        return getTags(parentId, parentId == -1 ? "filter_category" : "filter");
    }

    public Deferred getKeywords(int parentId, int page) {
        return getTags(parentId, parentId == -1 ? "filter_category" : "filter", page);
    }

    /**
     * Parses the stored "api_user" JSON on first use and caches it. A parse failure returns null
     * and leaves the cache empty, so the next call tries again. It returns null whenever isLoggued
     * is false.
     */
    public User getLoguedUser() {
        if (mLoguedUser != null) {
            return mLoguedUser;
        }

        if (isLoggued()) {
            try {
                mLoguedUser = ObjectParser.GetObject(mPrefs.getString("api_user", null), User.class);

                return mLoguedUser;
            } catch (APIException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Page size is fixed at 20, and highlighted is always sent. A negative category or device
     * omits the categories[] or platforms[] filter; otherwise it is appended after the query
     * expression.
     */
    public Deferred getNews(int page, int category, int device, boolean isHighlighted) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("news{?page,count,highlighted}"));
        url.set("page", page).set("count", 20).set("highlighted", isHighlighted);

        if (category >= 0) {
            url.append("&categories[]=" + category);
        }

        if (device >= 0) {
            url.append("&platforms[]=" + device);
        }

        return callBO(url.expand(), null, NewsList.class, IWSCaller.Method.GET);
    }

    public Deferred getRandom(int page, int count, int tag) {
        return getAnecdoteList("random", page, count, tag);
    }

    /**
     * Related anecdotes for one anecdote id, with caller-chosen paging.
     */
    public Deferred getRelatedAnecdoteList(int anecdoteId, int page, int count) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("anecdotes{/id}/related{?page,count}"));
        url.set("id", anecdoteId).set("page", page).set("count", count);

        return callBO(url.expand(), null, AnecdoteList.class, IWSCaller.Method.GET);
    }

    /**
     * Published anecdotes of the given user, paged by page and count.
     */
    public Deferred getSubmitedFacts(int userId, int page, int count) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/{user}/anecdotes/published{?page,count}"));
        url.set("user", userId).set("page", page).set("count", count);

        return callBO(url.expand(), null, AnecdoteList.class, IWSCaller.Method.GET);
    }

    /**
     * Like getAvatarUrl, this returns a URL string only and performs no request.
     */
    public String getTagUrl(int id, String size) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("tags{/id}/icon{/size}"));
        url.set("id", id).set("size", size);

        return url.expand();
    }

    /**
     * Starts at page 0.
     */
    public Deferred getTags(int parentId, String columnName) {
        return getTags(parentId, columnName, 0);
    }

    public Deferred getTags(int parentId, String columnName, int page) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("tags{?type,parent,count,page}"));
        url.set("count", 200);
        url.set("page", page);
        // A positive parentId filters by parent tag. Otherwise the column name is sent as the
        // "type" filter, and each page holds 200 tags.
        if (parentId > 0) {
            url.set("parent", parentId);
        } else {
            url.set("type", columnName);
        }

        return callBO(url.expand(), null, TagsList.class, IWSCaller.Method.GET);
    }

    public Deferred getTop(String filtre, int page, int count, int tag) {
        return getAnecdoteList("tops", page, count, tag, filtre);
    }

    public Deferred getUnreadedAnecdote(int page, int count, int tag) {
        return getAnecdoteUserList("unread", page, count, tag);
    }

    /**
     * An id of -1 is sent as "me". Only then, on success, the returned user is serialized into
     * "api_user", which is what makes isLoggued true, and a logged-in broadcast goes out. Other
     * ids are fetched without touching stored state.
     */
    public Deferred getUser(final int id) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users{/id}"));

        url.set("id", id == -1 ? "me" : id);

        Deferred user = callBO(url.expand(), null, User.class, IWSCaller.Method.GET);
        user.addCallback(new DeferredCallback() {

            @Override
            public Object onSuccess(Object pArgument) throws Exception {

                if (id == -1) {
                    User user = (User) pArgument;
                    mPrefs.edit().putString("api_user", ObjectParser.GetObjectAsString(user)).apply();
                    mContext.sendBroadcast(Broadcast.LoggedUserChanged(true));
                }

                return super.onSuccess(pArgument);
            }

        });

        return user;
    }

    /**
     * Serves the cached counter without a request when one is present, and fails at once without a
     * request when nobody is logged in. Otherwise it fetches the counters and caches them for
     * later calls.
     */
    public Deferred getUserCounters() {
        if (mCounter != null) {
            return Deferred.success(mCounter);
        } else if (!isLoggued()) {
            return Deferred.failure(new Exception("No counter update while not logued"));
        }

        return callBO(appendBaseUrl("users/counters"), null, Counter.class, IWSCaller.Method.GET)
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onSuccess(Object pArgument) throws Exception {
                        mCounter = (Counter) pArgument;
                        return super.onSuccess(pArgument);
                    }
                });
    }

    /**
     * A null registrationId fails at once with no request. The token goes in the DELETE body.
     */
    public Deferred handleGCMUnregistration(String registrationId, String gcmProvider) {
        if (registrationId == null) {
            return Deferred.failure(null);
        }
        JSONObject json = new JSONObject();

        try {
            json.put("token", registrationId);
        } catch (Exception ignoredException) {}

       return callWS(appendBaseUrl("devices/push/token"), json, IWSCaller.Method.DELETE);
    }

    /**
     * Resolves with the raw response of a GET on the favorite entry, so the caller reads the
     * outcome from the response itself.
     */
    public Deferred isAnecdoteFavorite(int id) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/anecdotes/favorites/{anecdote}"));
        url.set("anecdote", id);

        return callWS(url.expand(), null, IWSCaller.Method.GET);
    }

    /**
     * Login state is judged only by the stored "api_user" value, not by the token. In the code
     * here only getUser(-1) writes that key, so login alone does not make this true.
     */
    public boolean isLoggued() {
        return !TextUtils.isEmpty(mPrefs.getString("api_user", null));
    }

    /**
     * Like isAnecdoteFavorite, but checks the followed list.
     */
    public Deferred isSubscribed(int id) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/anecdotes/followed/{anecdote}"));
        url.set("anecdote", id);

        return callWS(url.expand(), null, IWSCaller.Method.GET);
    }

    /**
     * Resolves with the raw auth response; the token itself is picked up from the cookie by
     * handleCookie inside callWS. On success the account is marked as a non-Facebook login.
     */
    public Deferred login(final String login, final String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", login);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Drop any previous token before authenticating.
        removeToken();

        Deferred def = callWS(appendBaseUrl("auth/token"), json, IWSCaller.Method.POST);
        def.addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object pArgument) throws Exception {
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean("api_isFacebook", false);
                editor.apply();
                return super.onSuccess(pArgument);
            }
        });

        return def;
    }

    /**
     * Exchanges a Facebook access token for an API token. On success it stores that access token
     * and marks the account as a Facebook login, so later code can tell the two login kinds apart.
     */
    public Deferred loginFacebook(final String accessToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    
        return callWS(appendBaseUrl("auth/facebook/token"), json, IWSCaller.Method.POST)
                    .addCallback(new DeferredCallback() {
                            @Override
                            public Object onSuccess(Object pArgument) throws Exception {
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("api_facebook_token", accessToken);
                                editor.putBoolean("api_isFacebook", true);
                                editor.apply();
    
                                return super.onSuccess(pArgument);
                            }
                    });
    }

    /**
     * Local state is cleared only if the DELETE succeeds. After a failed call the cached user,
     * counter, stored user and in-memory token all remain.
     */
    public Deferred logout() {
        Deferred def = callWS(appendBaseUrl("auth/token"), null, IWSCaller.Method.DELETE);
        def.addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object pArgument) throws Exception {
                mCounter = null;
                mLoguedUser = null;
                mPrefs.edit().remove("api_user").apply();
                mContext.sendBroadcast(Broadcast.LoggedUserChanged(false));
                
                removeToken();
                
                return super.onSuccess(pArgument);
            }
        });

        return def;
    }

    /**
     * Requires the in-memory user cache, not just isLoggued. Without a cached user it settles
     * immediately with null and sends nothing.
     */
    public Deferred markAsRead(boolean isAnecdote, int id) {
        if (mLoguedUser != null) {
            UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/" + (isAnecdote ? "anecdotes/read" : "news/read") + "{/id}"));
            url.set("id", id);

            return callWS(url.expand(), null, IWSCaller.Method.PUT);
        }

        return Deferred.success(null);
    }

    /**
     * Fetches one anecdote picked from the preselection, parsed as PreselectedAnecdote.
     */
    public Deferred pickPreselectedFact() {
        return callBO(appendBaseUrl("anecdotes/preselected/pick"), null, PreselectedAnecdote.class, IWSCaller.Method.GET);
    }

    /**
     * Creates an account and resolves with the parsed User. Nothing is stored locally, so the
     * caller still has to log in.
     */
    public Deferred register(String login, String email, String password) {
        JSONObject json = new JSONObject();
        StringEntity entity = null;

        try {
            json.put("username", login);
            json.put("email", email);
            json.put("password", password);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return callBO(appendBaseUrl("users"), entity, User.class, IWSCaller.Method.POST);
    }

    /**
     * On success it records the Facebook access token and flag the same way loginFacebook does;
     * importAvatar is sent as "import_picture".
     */
    public Deferred registerFacebook(String pseudo, final String accessToken, boolean importAvatar) {
        JSONObject json = new JSONObject();
        StringEntity entity = null;

        try {
            json.put("username", pseudo);
            json.put("access_token", accessToken);
            json.put("import_picture", importAvatar);
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return callBO(appendBaseUrl("users/facebook"), entity, User.class, IWSCaller.Method.POST)
                .addCallback(new DeferredCallback() {
                    @Override
                    public Object onSuccess(Object pArgument) throws Exception {
                        SharedPreferences.Editor editor = mPrefs.edit();
                        editor.putString("api_facebook_token", accessToken);
                        editor.putBoolean("api_isFacebook", true);
                        editor.apply();

                        return super.onSuccess(pArgument);
                    }
                });
    }

    /**
     * A null or empty id fails with no request. After the token is registered, a subscription to
     * "new_anecdotes" is started, but that call's result is not chained into the returned
     * Deferred.
     */
    public Deferred registerPushToken(String registrationId, String gcmProvider) {
        if (!TextUtils.isEmpty(registrationId) ) {
            JSONObject json = new JSONObject();

            try {
                json.put("token", registrationId);
                json.put("push_provider", gcmProvider);
            } catch (Exception ignoredException) {}

            Deferred def = callWS(appendBaseUrl("devices/push/token"), json, IWSCaller.Method.PUT);

            def.addCallback(new DeferredCallback() {
                @Override
                public Object onSuccess(Object pArgument) throws Exception {
                    toggleSubscribtionTopic("new_anecdotes", true);
                    return super.onSuccess(pArgument);
                }
            });
            return def;
        }

        return Deferred.failure(null);
    }

    /**
     * Clears only the token on the caller; the saved "token" preference is left as is, and
     * handleApiError removes it separately.
     */
    public void removeToken() {
        mWsCaller.setToken(null);
    }

    /**
     * The value is sent as the "username" query parameter with DELETE on the password resource.
     */
    public Deferred requestNewPassword(String email) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/password{?username}"));
        url.set("username", email);

        return callWS(url.expand(), null, IWSCaller.Method.DELETE);
    }

    /**
     * Dropping the cache first forces getUserCounters to fetch again. The UpdateCounter broadcast
     * goes out only when that fetch succeeds, and if nobody is logged in no broadcast is sent.
     */
    public void resetCounter() {
        mCounter = null;
        getUserCounters().addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object pArgument) throws Exception {
                mContext.sendBroadcast(Broadcast.UpdateCounter());
                return super.onSuccess(pArgument);
            }
        });
    }

    /**
     * extraData must be non-null; it is changed in place by adding "api_version" before being
     * nested under "extra_data".
     */
    public Deferred sendMessageContact(String mail, String message, JSONObject extraData, String api) {
        JSONObject json = new JSONObject();

        try {
            json.put("body", message);
            json.put("author_email", mail);

            extraData.put("api_version", api);
            json.put("extra_data", extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callWS(appendBaseUrl("contact/messages"), json, IWSCaller.Method.POST);
    }

    /**
     * Clears every per-user cache and the stored user and broadcasts a logout. The token is left
     * alone, so callers pair this with removeToken, as callBO does.
     */
    public void sessionExpired() {
        mCounter = null;
        mLoguedUser = null;
        mPrefs.edit().remove("api_user").apply();
        mContext.sendBroadcast(Broadcast.LoggedUserChanged(false));
    }

    /**
     * A vote of 0 removes the vote with a bodyless DELETE and resolves with the raw response. Any
     * other value is PUT as {"value": vote} and parsed as Vote; for example id 42 and vote 1 send
     * {"value":1} to "votes/anecdotes/42".
     */
    public Deferred setAnecdoteVote(int id, int vote) {
        IWSCaller.Method method = vote == 0 ? IWSCaller.Method.DELETE
                : IWSCaller.Method.PUT;

        JSONObject json = new JSONObject();

        StringEntity entity = null;
        if (vote != 0) {
            try {
                json.put("value", vote);
                entity = new StringEntity(json.toString(), "UTF-8");
            } catch (Exception e) {
                return Deferred.failure(e);
            }
            UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("votes/anecdotes{/anecdoteId}"));
            url.set("anecdoteId", id);

            return callBO(url.expand(), entity, Vote.class, method);
        }

        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("votes/anecdotes{/anecdoteId}"));
        url.set("anecdoteId", id);
        return callWS(url.expand(), null, method);
    }

   /**
    *
    * @param isAnec true for anecdotes, else news
    */
    public Deferred setCommentVote(boolean isAnec, int id, int vote) {
        // Same split as setAnecdoteVote: 0 deletes and returns the raw response, while non-zero
        // PUTs the value and parses a Vote. isAnec false switches the path to news comments.
        IWSCaller.Method method = vote == 0 ? IWSCaller.Method.DELETE
                : IWSCaller.Method.PUT;

        JSONObject json = new JSONObject();

        StringEntity entity = null;
        if (vote != 0) {
            try {
                json.put("value", vote);
                entity = new StringEntity(json.toString(), "UTF-8");
            } catch (Exception e) {
                return Deferred.failure(e);
            }
            UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("votes/" + (!isAnec ? "news" : "anecdotes") + "/comments{/commentId}"));
            url.set("commentId", id);

            return callBO(url.expand(), entity, Vote.class, method);
        }

        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("votes/" + (!isAnec ? "news" : "anecdotes") + "/comments{/commentId}"));
        url.set("commentId", id);

        return callWS(url.expand(), null, method);
    }

    /**
     * Only broadcasts from here on use the new context; the preferences and the caller keep the
     * context given to the constructor.
     */
    public void setCurrentActivity(Activity pActivity) {
        mContext = pActivity;
    }

    public void setProgressListener(NetworkProgressCallback callback) {
        mWsCaller.setProgressInterface(callback);
    }

    /**
     * pSources must be non-null. Null or empty entries are skipped, and "sources" is left out when
     * none remain; for example {"a", "", null} yields one source. The author email is sent only
     * when non-empty.
     */
    public Deferred submitFact(String pTitle, String pContent, String[] pSources,
                              String pAuthorMail) {

        JSONObject json = new JSONObject();
        JSONArray sourcesTab = new JSONArray();
        StringEntity entity = null;

        try {
            if (!TextUtils.isEmpty(pAuthorMail)) {
                json.put("author_email", pAuthorMail);
            }
            json.put("summary", pTitle);
            json.put("details", pContent);

            JSONObject o;
            for (String source : pSources) {
                if (!TextUtils.isEmpty(source)) {
                    o = new JSONObject();
                    o.put("target_uri", source);
                    sourcesTab.put(o);
                }
            }
            if (sourcesTab.length() > 0) {
                json.put("sources", sourcesTab);
            }

            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return callBO(appendBaseUrl("anecdotes"), entity, Anecdote.class, IWSCaller.Method.POST);
    }

	/**
	 * Same toggle rule as addRemoveAnecdoteFav: a followed anecdote gets DELETE, any other gets
	 * PUT. anec.isFollowed is not changed here.
	 */
	public Deferred toggleSubscribe(Anecdote anec) {
		UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("users/anecdotes/followed/{anecdote}"));
        url.set("anecdote", anec.id);
        
        return callWS(url.expand(), null, anec.isFollowed ? IWSCaller.Method.DELETE : IWSCaller.Method.PUT);
	}
    
    /**
     * subscribe true sends PUT, false sends DELETE, for the named push topic.
     */
    public Deferred toggleSubscribtionTopic(String topic, boolean subscribe) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("devices/push/subscriptions/{topic}"));
        url.set("topic", topic);

        return callWS(url.expand(), null, subscribe ?  IWSCaller.Method.PUT : IWSCaller.Method.DELETE);
    }

    /**
     * The bitmap is recycled during encoding, so the caller must not use it after this call.
     */
    public Deferred updateAvatar(Bitmap avatar) {
        String encodedImage = encodeImageToBase64(avatar);
        JSONObject json = new JSONObject();

        try {
            json.put("avatar", encodedImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callWS(appendBaseUrl("users/avatar"), json, IWSCaller.Method.PUT);
    }
    
    /**
     * Reports activity on the "new_anecdotes" topic; getAnecdotes calls it before loading the
     * first page.
     */
    public Deferred updateLatestActivity() {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("devices/push/subscriptions/{topic}/activity"));
        url.set("topic", "new_anecdotes");
        
        return callWS(url.expand(), null, IWSCaller.Method.PUT);
    }

    /**
     * Unlike register, encoding failures here fail the Deferred without starting a request.
     */
    public Deferred updatePassword(String newPwd) {
        JSONObject json = new JSONObject();
        StringEntity entity = null;
        try {
            json.put("password_new", newPwd);

            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            return Deferred.failure(e);
        } catch (UnsupportedEncodingException e) {
            return Deferred.failure(e);
        }

        return callBO(appendBaseUrl("users/password"), entity, User.class, IWSCaller.Method.PUT);
    }

    /**
     * Sends only location and occupation. On success the in-memory user is replaced by the
     * server's copy, while the stored "api_user" is left unchanged.
     */
    public Deferred updateUser(final User u) {
        JSONObject json = new JSONObject();

        StringEntity entity = null;
        try {
            json.put("location", u.getLocation());
            json.put("occupation", u.getOccupation());
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (JSONException e) {
            return Deferred.failure(e);
        } catch (UnsupportedEncodingException e) {
            return Deferred.failure(e);
        }

        Deferred def = callBO(appendBaseUrl("users"), entity, User.class, IWSCaller.Method.PUT);
        def.addCallback(new DeferredCallback() {
            @Override
            public Object onSuccess(Object pArgument) throws Exception {
                mLoguedUser = (User) pArgument;
                return super.onSuccess(pArgument);
            }
        });
        return def;
    }

    /**
     * A value of 0 still sends a PUT, with an empty JSON object "{}" as the body. Any other value
     * sends {"value": value}.
     */
    public Deferred votePreselected(int anecdoteId, int value) {
        UriTemplate url = UriTemplate.fromTemplate(appendBaseUrl("votes/anecdotes/preselected/{anecdote}"));
        url.set("anecdote", anecdoteId);

        JSONObject json = new JSONObject();
        if (value != 0) {
            try {
                json.put("value", value);
            } catch (Exception e) {
                return Deferred.failure(e);
            }
        }

        return callWS(url.expand(), json, IWSCaller.Method.PUT);
    }
}
