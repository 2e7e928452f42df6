/*
 * Holds one post's local data (id, body, modify token, font, and draft and unpublished flags) and
 * passes it between Android components as a Parcelable. The content and token getters return empty
 * strings for null, and the two Boolean flags read null as false, so callers need no null checks
 * there. getState derives one of four State codes from the flags and from PostEdits, and
 * getStateColor maps that code to a color resource. Equality and hashing use only the id, so two
 * Posts with the same id but different content compare equal.
 */
package com.teldaria.writeas.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.IntDef;

import com.teldaria.writeas.PostEdits;
import com.teldaria.writeas.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Post implements Parcelable
{
    public static final int DRAFT = 1;
    public static final int PUBLISHED = 2;
    public static final int EDITED = 3;
    public static final int UNPUBLISHED = 4;

    /**
     * SOURCE retention: the annotation only serves lint and is not present at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ DRAFT, PUBLISHED, EDITED, UNPUBLISHED })
    public @interface State {}

    private String id;
    private String content;
    private String modifyToken;
    private String fontFace;
    /**
     * Boxed so null can mean "not set"; isDraft() and isUnpublished() turn null into false.
     */
    private Boolean isDraft;
    private Boolean isUnpublished;

    public Post()
    {
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one order without the
     * other swaps fields on the receiving side.
     */
    private Post(Parcel in)
    {
        id = in.readString();
        content = in.readString();
        modifyToken = in.readString();
        fontFace = in.readString();
        // readValue pairs with writeValue, so a null flag comes back as null rather than false.
        isDraft = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isUnpublished = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Returns "" instead of null so callers can use string methods directly.
     */
    public String getContent()
    {
        return content == null ? "" : content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getModifyToken()
    {
        return modifyToken == null ? "" : modifyToken;
    }

    public void setModifyToken(String modifyToken)
    {
        this.modifyToken = modifyToken;
    }

    public String getFontFace()
    {
        // Unlike content and token, this is not defaulted and may return null.
        return fontFace;
    }

    public void setFontFace(String fontFace)
    {
        this.fontFace = fontFace;
    }

    public boolean isDraft()
    {
        return isDraft == null ? false : isDraft;
    }

    public void setIsDraft(boolean isDraft)
    {
        this.isDraft = isDraft;
    }

    public boolean isUnpublished()
    {
        return isUnpublished == null ? false : isUnpublished;
    }

    /**
     * Takes a boxed Boolean, so passing null restores the unset state, which isUnpublished()
     * reports as false.
     */
    public void setIsUnpublished(Boolean isUnpublished)
    {
        this.isUnpublished = isUnpublished;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Post post = (Post) o;

        // Only the id decides equality, and hashCode uses the same id, so Posts stay consistent as
        // map keys or set members.
        return id.equals(post.id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    /**
     * Copies through the getters, so null content and token become "" and null flags become false
     * in the copy.
     */
    public static Post clone(Post original)
    {
        Post clone = new Post();
        clone.setId(original.getId());
        clone.setContent(original.getContent());
        clone.setModifyToken(original.getModifyToken());
        clone.setFontFace(original.getFontFace());
        clone.setIsDraft(original.isDraft());
        clone.setIsUnpublished(original.isUnpublished());
        return clone;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Write order must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(id);
        dest.writeString(content);
        dest.writeString(modifyToken);
        dest.writeString(fontFace);
        dest.writeValue(isDraft);
        dest.writeValue(isUnpublished);
    }

    public static final Parcelable.Creator<Post> CREATOR =
            new Parcelable.Creator<Post>()
            {
                @Override public Post createFromParcel(Parcel source)
                {
                    return new Post(source);
                }

                @Override public Post[] newArray(int size)
                {
                    return new Post[size];
                }
            };

    /**
     * Checks run in priority order: draft beats unpublished, unpublished beats edited. Example:
     * isDraft and isUnpublished both true gives DRAFT; both false with PostEdits.exists(id) true
     * gives EDITED; otherwise PUBLISHED.
     */
    @State public int getState()
    {
        if (isDraft != null && isDraft)
        {
            return DRAFT;
        }
        else if (isUnpublished != null && isUnpublished)
        {
            return UNPUBLISHED;
        }
        else if (PostEdits.exists(id))
        {
            return EDITED;
        }
        else
        {
            return PUBLISHED;
        }
    }

    /**
     * State after a local change: PUBLISHED becomes EDITED, while DRAFT, UNPUBLISHED and EDITED
     * are returned unchanged.
     */
    @State public int getModifiedState()
    {
        int state = getState();
        if (state == PUBLISHED)
        {
            return EDITED;
        }
        return state;
    }

    @ColorRes public int getStateColor()
    {
        return getStateColor(getState());
    }

    /**
     * Any value other than DRAFT, UNPUBLISHED or EDITED, including PUBLISHED, gets the published
     * color.
     */
    @ColorRes public int getStateColor(@State int state)
    {
        if (state == DRAFT)
        {
            return R.color.post_draft;
        }
        else if (state == UNPUBLISHED)
        {
            return R.color.post_unpublished;
        }
        else if (state == EDITED)
        {
            return R.color.post_edited;
        }
        else
        {
            return R.color.post_published;
        }
    }

    @Override
    public String toString()
    {
        // Prints the raw fields, so null content shows as "null" rather than the "" that
        // getContent gives.
        return "Post{" +
               "id='" + id + '\'' +
               ", content='" + content + '\'' +
               ", modifyToken='" + modifyToken + '\'' +
               ", fontFace='" + fontFace + '\'' +
               ", isDraft=" + isDraft +
               ", isUnpublished=" + isUnpublished +
               '}';
    }
}
