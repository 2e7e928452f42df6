/*
 * Exercises the local post stores and post helpers against the Robolectric application's
 * preferences. Posts keeps published posts newest first and broadcasts list changes, and PostEdits
 * keeps local edits and an ID counter. Post, PostUtils and Preferences are checked for states,
 * colours, parcelling, excerpts and defaults. Most checks call init again to reload from storage,
 * so they test what was persisted and not only what is held in memory.
 */
package com.teldaria.writeas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teldaria.writeas.models.Post;
import com.teldaria.writeas.utils.PostUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Post post(String id, String content) {
        Post post = new Post();
        post.setId(id);
        post.setContent(content);
        return post;
    }

    @Test
    public void postsPersistNewestFirstAndBroadcastChanges() {
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An array lets the anonymous receiver count into a value the test reads
                // afterwards.
                broadcasts[0]++;
            }
        }, new IntentFilter("com.teldaria.writeas.PostsListModifiedIntent"));

        Posts.add(app, post("a", "first"));
        Posts.add(app, post("b", "second"));
        Posts.add(app, post("c", "third"));
        Posts.update(app, "a", post("a", "changed"));
        // Removal matches by id, so a post carrying only the id removes b.
        Posts.remove(app, post("b", null));
        // Local broadcasts reach the receiver only once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(4, broadcasts[0]);

        Posts.init(app);
        assertEquals(2, Posts.size());
        // The lists compare equal even though these posts have no content, so Post equality rests
        // on the id. The newest post, c, comes first.
        assertEquals(Arrays.asList(post("c", null), post("a", null)), Posts.getAll(app));
        assertEquals("changed", Posts.get("a").getContent());
        assertNull(Posts.get("b"));
        assertEquals(LocalStore.getPrefJSONArray(app, "Posts"), Posts.getRaw());
        // The stored JSON keeps the opposite order, oldest first, with a before c.
        assertTrue(Posts.getRaw().indexOf("\"a\"") < Posts.getRaw().indexOf("\"c\""));
    }

    @Test
    public void responsesGiveIdTokenAndFont() {
        // A publish response is the post URL, then the modify token, one per line. The id is the
        // URL's last path segment.
        Post published = Posts.postFromResponse("https://example.com/abc123\ntoken42\n");
        assertEquals("abc123", published.getId());
        assertEquals("token42", published.getModifyToken());

        Post draft = post("draft", "text");
        draft.setFontFace("mono");
        Post fromDraft = Posts.publishedDraftFromResponse("xyz", draft);
        assertEquals("xyz", fromDraft.getId());
        // A draft published this way gets an empty token but keeps its font.
        assertEquals("", fromDraft.getModifyToken());
        assertEquals("mono", fromDraft.getFontFace());
    }

    @Test
    public void postEditsPersistAcrossInit() {
        PostEdits.upsert(app, "a", post("a", "one"));
        PostEdits.upsert(app, "b", post("b", "two"));
        PostEdits.upsert(app, "a", post("a", "one, edited"));
        // Each call advances the counter: 1, then 2, and 3 after reloading, so the counter is
        // stored as well.
        assertEquals(1, PostEdits.getLastID(app));
        assertEquals(2, PostEdits.getLastID(app));

        PostEdits.init(app);
        assertEquals(2, PostEdits.size());
        assertEquals("one, edited", PostEdits.get("a").getContent());
        assertEquals(3, PostEdits.getLastID(app));

        PostEdits.remove(app, "a");
        PostEdits.remove(app, "missing");
        PostEdits.init(app);
        assertFalse(PostEdits.exists("a"));
        assertTrue(PostEdits.exists("b"));
    }

    @Test
    public void postStatesColoursParcelAndClone() {
        Post draft = post("d", "text");
        draft.setIsDraft(true);
        draft.setIsUnpublished(true);
        assertEquals(Post.DRAFT, draft.getState());
        // A draft stays DRAFT even when it is also unpublished. Its modified state is DRAFT, while
        // a published post's modified state is EDITED.
        assertEquals(Post.DRAFT, draft.getModifiedState());
        assertEquals(R.color.post_draft, draft.getStateColor());

        Post unpublished = post("u", "text");
        unpublished.setIsUnpublished(true);
        assertEquals(R.color.post_unpublished, unpublished.getStateColor());

        Post published = post("p", "text");
        assertEquals(Post.PUBLISHED, published.getState());
        assertEquals(Post.EDITED, published.getModifiedState());
        assertEquals(R.color.post_published, published.getStateColor());
        PostEdits.upsert(app, "p", post("p", "edit"));
        // An entry in PostEdits under the same id turns a published post's state and colour to
        // edited.
        assertEquals(Post.EDITED, published.getState());
        assertEquals(R.color.post_edited, published.getStateColor());

        Parcel parcel = Parcel.obtain();
        unpublished.setFontFace("sans");
        unpublished.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Post read = Post.CREATOR.createFromParcel(parcel);
        assertEquals(unpublished.toString(), read.toString());

        Post bare = new Post();
        bare.setId("bare");
        Post clone = Post.clone(bare);
        // Cloning fills a missing content with an empty string and leaves the draft flag off.
        assertEquals("", clone.getContent());
        assertFalse(clone.isDraft());
        assertEquals(bare, clone);
    }

    @Test
    public void postUtilsTitlesSummariesAndExcerpts() {
        PostUtils.DisplayPost titled = PostUtils.extractTitleSummary(post("id", "Title\n\nBody\nmore"));
        assertTrue(titled.titleExists());
        assertEquals("Title", titled.getTitle());
        // The first line counts as a title when a blank line follows it. The remaining lines are
        // joined with ↲ between them.
        assertEquals("Body ↲ more", titled.getSummary());

        PostUtils.DisplayPost untitled = PostUtils.extractTitleSummary(post("id", "one\ntwo\n\nthree"));
        assertFalse(untitled.titleExists());
        assertEquals("id", untitled.getTitle());
        // Without a title, the id serves as title and every line joins the summary. The blank line
        // leaves an empty part between two arrows.
        assertEquals("one ↲ two ↲  ↲ three", untitled.getSummary());

        String longLine = "x".repeat(PostUtils.ASSUMED_TITLE_LENGTH + 1);
        // A first line one character over ASSUMED_TITLE_LENGTH is not taken as a title.
        assertFalse(PostUtils.extractTitleSummary(post("id", longLine + "\n\nbody")).titleExists());

        assertEquals("y".repeat(116), PostUtils.getTwitterExcerpt("y".repeat(116)));
        // Text past the limit is cut to three characters less and ends in an ellipsis: 117 y's
        // become 113 plus "...", 116 in all.
        assertEquals("y".repeat(113) + "...", PostUtils.getTwitterExcerpt("y".repeat(117)));
        assertEquals("z".repeat(500), PostUtils.getMediumExcerpt("z".repeat(500)));
        assertEquals("z".repeat(497) + "...", PostUtils.getMediumExcerpt("z".repeat(501)));
    }

    @Test
    public void multiEditIsOffUntilStored() {
        assertFalse(Preferences.multiEditEnabled(app));
        // Stores a boolean under MultiEdit, which the setting reads; with nothing stored, the
        // setting is off.
        LocalStore.putPref(app, "MultiEdit", true);
        assertTrue(Preferences.multiEditEnabled(app));
    }
}
