/*
 * Turns a post's raw content into a display title and a one-line summary, and cuts text to fixed
 * length limits for sharing excerpts. extractTitleSummary returns its result in the nested
 * DisplayPost holder, which also records whether a real title was found.
 */
package com.teldaria.writeas.utils;

import com.teldaria.writeas.models.Post;

public class PostUtils {

    public static final int ASSUMED_TITLE_LENGTH = 80;
    private static final int MAX_MEDIUM_EXCERPT_LENGTH = 500;
    private static final int MAX_TWITTER_EXCERPT_LENGTH = 116;

    public static DisplayPost extractTitleSummary(Post post) {
        // The post id is the fallback title when the content has no title line.
        String title = post.getId();
        String summary;
        boolean titleExists = false;
        int firstNewline;
        int firstTitleEnd;

        String content = post.getContent();
        firstNewline = content.indexOf("\n");
        firstTitleEnd = content.indexOf("\n\n");

        // a post title must end at the first newline
        // and not exceed the ASSUMED_TITLE_LENGTH
        if ((firstTitleEnd != -1) && (firstTitleEnd <= firstNewline) && (firstTitleEnd  <= ASSUMED_TITLE_LENGTH)) {
            title = content.substring(0, firstTitleEnd);
            // Adding 2 skips the blank-line separator, and the remaining newlines become visible ↲
            // markers so the summary stays on one line.
            summary = content.substring(firstTitleEnd+2).replace("\n", " ↲ ");
            titleExists = true;
        }
        else {
            // Without a title, the whole content, first line included, becomes the summary.
            summary = content.replace("\n", " ↲ ");
        }

        DisplayPost displayPost = new DisplayPost(title, summary);
        displayPost.setTitleExists(titleExists);

        return displayPost;
    }

    public static String getTwitterExcerpt(String text) {
        if (text.length() > MAX_TWITTER_EXCERPT_LENGTH) {
            // Keeps 113 characters, so the result with the ellipsis is exactly 116 long.
            return text.substring(0, MAX_TWITTER_EXCERPT_LENGTH - 3) + "...";
        }
        return text;
    }

    public static String getMediumExcerpt(String text) {
        if (text.length() > MAX_MEDIUM_EXCERPT_LENGTH) {
            // Same rule with a limit of 500: 497 characters plus "...".
            return text.substring(0, MAX_MEDIUM_EXCERPT_LENGTH - 3) + "...";
        }
        return text;
    }

    public static class DisplayPost {
        private String title;
        private String summary;
        /**
         * Not set by the constructor, so it stays false unless setTitleExists is called.
         */
        private boolean titleExists;

        public DisplayPost(String title, String summary) {
            this.title = title;
            this.summary = summary;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public boolean titleExists() {
            return titleExists;
        }

        public void setTitleExists(boolean titleExists) {
            this.titleExists = titleExists;
        }
    }

}
