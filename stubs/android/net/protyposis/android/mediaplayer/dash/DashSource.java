/*
 * Stand-in for MediaPlayer-Extended's DashSource: it reads the manifest at its Uri and throws when
 * that is not an MPD document. It fetches and decodes no segments.
 */
package net.protyposis.android.mediaplayer.dash;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import net.protyposis.android.mediaplayer.MediaSource;

public class DashSource implements MediaSource {
    public DashSource(Context context, Uri uri, AdaptationLogic adaptationLogic) {
        String root;
        try (InputStream in = new URL(uri.toString()).openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getNodeName();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read a manifest at " + uri, e);
        }
        if (!root.equals("MPD")) {
            throw new IllegalArgumentException(uri + " is no MPD: its root is " + root);
        }
    }
}
