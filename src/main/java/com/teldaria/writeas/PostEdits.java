package com.teldaria.writeas;

/**
 * The local edits of published posts, kept by {@link Drafts}.
 */
public class PostEdits extends Drafts {
}
