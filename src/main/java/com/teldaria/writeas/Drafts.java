/*
 * Keeps a process-wide list of draft posts in memory and mirrors it to local preferences as a JSON
 * array under the key from getStoreKey. The list is held newest-first, since add inserts at the
 * front, while the stored JSON is oldest-first: load reverses what it parses, and writePosts and
 * getRaw serialize a reversed copy. Each mutating method writes the whole list back right away.
 * load, usually reached through init, must run before writePosts or getRaw, because it is the only
 * place the shared Gson instance is created.
 */
package com.teldaria.writeas;

import android.content.Context;
import android.support.annotation.Nullable;

import com.teldaria.writeas.models.Post;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Drafts {

    /**
     * Newest draft sits at index 0, the reverse of the stored JSON order.
     */
    protected static ArrayList<Post> drafts = new ArrayList<>();

    private static int lastDraftID;
    private static Gson gson;

    public static void init (Context context) {
        load(LocalStore.getPrefJSONArray(context, getStoreKey()));
        lastDraftID = LocalStore.getPref(context, "LastDraftID", 0);
    }

    /**
     * Turns a JSON array into a proper ArrayList of Posts
     * @param posts
     */
    public static void load(String posts){
        gson = new Gson();
        Type collectionType = new TypeToken<Collection<Post>>() {}.getType();
        drafts = gson.fromJson(posts, collectionType);
        // Stored order is oldest-first, so reversing gives newest-first; stored [A, B, C] becomes
        // [C, B, A] in memory.
        Collections.reverse(drafts);
    }

    /**
     * Convert ArrayList to JSON and store.
     */
    protected static void writePosts(Context context){
        LocalStore.putPref(context, getStoreKey(), gson.toJson(reversedList(drafts)));
    }

    /**
     * Looks the id up first to choose between inserting at the front and replacing in place, so
     * callers need not know whether the draft was saved before.
     */
    public static void upsert (Context context, String postID, Post post) {
        int idx = Drafts.getIdx(postID);
        if (idx == -1) {
            add(context, post);
        } else {
            update(context, idx, post);
        }
    }

    /**
     * Replace the post with the given ID and persist.
     * @param post
     */
    public static void update(Context context, String postID, Post post){
        // The id must already exist: getIdx returns -1 for an unknown id, and ArrayList.set
        // rejects a negative index.
        update(context, Drafts.getIdx(postID), post);
    }

    /**
     * Update post and persist.
     * @param context
     * @param postIndex
     * @param post
     */
    protected static void update(Context context, int postIndex, Post post){
        drafts.set(postIndex, post);
        writePosts(context);
    }

    /**
     * Add post and persist
     * @param post
     */
    public static void add(Context context, Post post){
        drafts.add(0, post);
        writePosts(context);
    }

    /**
     * Return a copy of the post list reversed.
     * @param list
     * @return
     */
    private static List<Post> reversedList(List<Post> list) {
        ArrayList<Post> reversedList = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            reversedList.add(i, list.get(list.size()-1-i));
        }
        return reversedList;
    }

    public static void remove (Context context, String postID) {
        // A throwaway post carrying only the id is handed to remove, so matching rests on how
        // Post.equals compares it with the stored posts.
        Post dummy = new Post();
        dummy.setId(postID);

        // Storage is rewritten only when something was actually removed; an unknown id leaves both
        // the list and preferences untouched.
        if (drafts.remove(dummy)) {
            writePosts(context);
        }
    }

    public static void remove(Context context, Post post){
        if (drafts.remove(post)) {
            writePosts(context);
        }
    }

    public static boolean exists(String draftId) {
        return Drafts.getIdx(draftId) != -1;
    }

    protected static int getIdx(String id) {
        // Linear scan that returns the first match, so with duplicate ids the later entries are
        // never found.
        for (int i = 0; i < drafts.size(); i++) {
            if (drafts.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    public static Post get(String id) {
        for (Post post : drafts) {
            if (post.getId().equals(id)) {
                return post;
            }
        }

        return null;
    }

    public static int getLastID (Context context) {
        // Increments before saving and returning; with the stored default of 0, the first call
        // after a fresh install yields 1.
        lastDraftID++;
        LocalStore.putPref(context, "LastDraftID", lastDraftID);
        return lastDraftID;
    }

    public static int size(){
        return drafts.size();
    }


    /**
     * Return ArrayList of stored posts.
     */

    public static List<Post> getAll(Context context){
        // Reloads from preferences if the list has been set to null.
        if(drafts == null) Drafts.init(context);
        return drafts;
    }

    /**
     * Return String of raw, serialized JSON
     */
    public static String getRaw(){
        return gson.toJson(reversedList(drafts));
    }

    protected static String getStoreKey () {
        return "Drafts";
    }
}
