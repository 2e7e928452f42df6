/*
 * Keeps the app's posts as a static in-memory list, newest first, loaded from a JSON array in
 * local storage and written back whole after each change. load reverses the stored order on the
 * way in, and writePosts and getRaw reverse it again on the way out, so storage holds the oldest
 * post first. The static gson field is assigned only in load, so init or load must run before
 * writePosts, getRaw or any update, add or remove. add and remove also send a local broadcast so
 * listeners can refresh after the list changes.
 */
package com.teldaria.writeas;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teldaria.writeas.models.Post;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Posts {

    /**
     * The same key is used for reading in init and writing in writePosts, so both sides always see
     * one stored array.
     */
    protected static String getStoreKey() {
        return "Posts";
    }

    /**
     * Null until load runs; writePosts and getRaw dereference it.
     */
    private static Gson gson;

    /**
     * In-memory order is newest first, the reverse of the stored JSON array.
     */
    protected static ArrayList<Post> posts = new ArrayList<>();

    public static void init(Context c) {
        String rawJsonList = LocalStore.getPrefJSONArray(c, getStoreKey());
        load(rawJsonList);
    }

    public static void load(String rawJsonList) {
        gson = new Gson();
        Type postType = new TypeToken<Collection<Post>>() {
        }.getType();
        // The type token lets Gson build a list of Post objects, not raw maps.
        posts = gson.fromJson(rawJsonList, postType);
        // Put the Posts in the correct order, most recent post first.
        Collections.reverse(posts);
    }

    public static void writePosts(Context c) {
        // Reversing undoes the reversal done in load, so a round trip keeps the order: memory [C,
        // B, A] is stored as [A, B, C].
        LocalStore.putPref(c, getStoreKey(), gson.toJson(reversedList(posts)));
    }

    public static Post postFromResponse(String response) {
        // The response is read as lines: line one ends with the post id as its last path segment,
        // and line two is the modify token.
        String[] responseLines = response.split("\n");
        Post newPost = new Post();
        // A response made only of newlines splits to an empty array, leaving a post with neither
        // id nor token.
        if (responseLines.length > 0) {
            newPost.setId(extractId(responseLines[0]));
            if (responseLines.length > 1) {
                newPost.setModifyToken(responseLines[1]);
            }
        }
        return newPost;
    }

    public static Post publishedDraftFromResponse(String response, Post draftPost) {
        Post newPost = postFromResponse(response);
        // Only the font face is carried over from the draft; every other field comes from the
        // response.
        newPost.setFontFace(draftPost.getFontFace());
        return newPost;
    }


    private static String extractId(String location) {
        // For "/posts/abc" the split gives ["", "posts", "abc"] and the last element "abc" is the
        // id.
        String[] locationSplit = location.split("/");
        return locationSplit[locationSplit.length - 1];
    }

    public static void update(Context c, String slug, Post post) {
        // getIdx gives -1 for an unknown slug, and posts.set(-1, ...) then throws, so the slug
        // must already be in the list.
        int idx = getIdx(slug);
        update(c, idx, post);
    }

    protected static void update(Context c, int idx, Post post) {
        posts.set(idx, post);
        writePosts(c);
    }

    /**
     * Add a new {@link Post} and publish it to local storage.
     * <p>
     * This also broadcasts an intent to refresh adapters.
     * </p>
     *
     * @param c    the context used for storage and broadcasting
     * @param post the post to add at the front of the list
     */
    public static void add(Context c, Post post) {
        // Inserting at index 0 keeps the newest post first.
        posts.add(0, post);
        writePosts(c);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(c);
        Intent listModifiedIntent = new Intent("com.teldaria.writeas.PostsListModifiedIntent");
        localBroadcastManager.sendBroadcast(listModifiedIntent);
    }

    private static List<Post> reversedList(List<Post> orderedPostList) {
        List<Post> reversedList = new ArrayList<>(orderedPostList.size());
        for (int i = 0; i < orderedPostList.size(); i++) {
            // Fills from the back of the source: for [C, B, A], index 0 takes A, then B, then C.
            reversedList.add(i, orderedPostList.get(orderedPostList.size() - 1 - i));
        }
        return reversedList;
    }


    public static void remove(Context c, Post post) {
        // Removes the first element equal to the argument; if none matches, the list stays the
        // same but is still written and the broadcast still goes out.
        posts.remove(post);
        writePosts(c);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(c);
        Intent listModifiedIntent = new Intent("com.teldaria.writeas.PostsListModifiedIntent");
        localBroadcastManager.sendBroadcast(listModifiedIntent);


    }

    /**
     * Returns the position of the first post whose id equals the slug, or -1 when none does.
     */
    protected static int getIdx(String slug) {
        for (int i = 0; i < posts.size(); i++) {
            String slugCompare = posts.get(i).getId();
            if (slugCompare.equals(slug)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The catch turns both a missing post, where get returns null, and a post with a null id into
     * false.
     */
    public static boolean safeIsDraft(String slug) {
        try {
            Post draft = Posts.get(slug);
            return draft.isDraft();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Linear scan that stops at the first matching id; null means no post has that id.
     */
    public static Post get(String slug) {
        Post result = null;
        for (Post post : posts) {
            String slugCompare = post.getId();
            if (slugCompare.equals(slug)) {
                result = post;
                break;
            }
        }

        return result;
    }

    public static int size() {
        return posts.size();
    }

    /**
     * Return the list of {@link Post} instances associated with the local store.
     */
    public static List<Post> getAll(Context c) {
        // A null list is rebuilt from local storage before being returned.
        if (posts == null) {
            init(c);
        }

        return posts;
    }

    public static String getRaw() {
        // Gives the same JSON text that writePosts stores, oldest post first.
        return gson.toJson(reversedList(posts));
    }
}
