package com.peldavel.jitsdk.helper;

import com.tonyodev.fetch2.Download;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * One row of a content list: a file of an app (audio, video, image, book), a ticketo or a promo
 * code. Lists of it travel in Bundles, hence Serializable.
 */
public class Content implements Serializable {

    /**
     * The constant names are matched exactly by ContentType.valueOf against the "Type" string, so
     * renaming one stops those files parsing.
     */
    public enum ContentType { audio, video, image, book, ticketo, promo }

    public String Title;
    public ContentType Type;
    public String Url;
    public String Filename;
    public int Id;
    public DateTime visibleFromDate;
    public DateTime visibleTillDate;
    public Download download;

    /**
     * Used for rows built by hand. Id stays 0, and Filename and both dates stay null.
     */
    public Content(ContentType type, String url, String title) {
        Type = type;
        Url = url;
        Title = title;
    }

    /**
     * Reads one entry of an app's "Files" list: FileId, Type, Title, Url, Filename and the
     * optional VisibleFrom / VisibleTill dates (tagId and appId name where it came from; no screen
     * reads them back). Title is set last, so it stays null when anything is missing or wrong, and
     * callers skip such entries.
     */
    public Content(Map file, int tagId, int appId) {
        try {
            // FileId must arrive as a Number. A missing key or another type throws, and the catch
            // drops the entry.
            Id = ((Number) file.get("FileId")).intValue();
            // valueOf is case-sensitive and throws on an unknown name, so "Audio" or "pdf" drops
            // the entry.
            Type = ContentType.valueOf(file.get("Type").toString());
            Url = file.get("Url").toString();
            Filename = file.get("Filename").toString();
            if (file.get("VisibleFrom") != null)
                visibleFromDate = new DateTime(file.get("VisibleFrom").toString());
            if (file.get("VisibleTill") != null)
                visibleTillDate = new DateTime(file.get("VisibleTill").toString());
            Title = file.get("Title").toString();
        } catch (Exception e) {
            // Fields read before the failure keep their values; a null Title is the only mark
            // callers check.
            Title = null;
        }
    }

    /**
     * The same file reached through two tags or apps counts once: rows are equal by type, address
     * and title (a promo has no address, its title is the code).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Content)) return false;
        Content c = (Content) o;
        // Id, Filename, the dates and download take no part, so rows differing only there collapse
        // into one.
        return Type == c.Type && Objects.equals(Url, c.Url) && Objects.equals(Title, c.Title);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal rows hash alike in sets and maps.
        return Objects.hash(Type, Url, Title);
    }
}
