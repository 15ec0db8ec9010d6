/*
 * Reads the built theme package and prints what it declares: the manifest's theme element (its id,
 * four string attributes resolved to text and three resource attributes as type/entry names), then
 * every package the redirections XML maps. The packages come from the packages system property, or
 * from all mapped packages in document order when the property is absent. For each one it walks
 * the package's map and prints each item's name with the resource it resolves to. moveTo is the
 * shared cursor, and each call resumes after the last match.
 */
package com.quanotia.theme.freedeab;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stands in for the device's theme engine, which is not rebuilt here: reads the built theme package
 * (target/freedeab.apk) as Theme Chooser and the framework's resource redirection do, and prints what
 * they find. Not part of the test suite; run it with
 * {@code mvn -q test -Dtest=ThemeEngineExample -Dpackages=com.android.systemui,com.android.contacts}.
 * Without {@code -Dpackages} it prints every themed package.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeEngineExample {
    /**
     * Namespace of the theme element's attributes in the manifest; ThemePackageTest imports it
     * with ANDROID and moveTo.
     */
    static final String PLUTO = "http://www.w3.org/2001/pluto.html";
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();

        XmlResourceParser manifest = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
        moveTo(manifest, "theme");
        System.out.println("Theme " + manifest.getAttributeValue(PLUTO, "themeId"));
        for (String text : new String[] {"name", "styleName", "author", "copyright"}) {
            // A missing attribute yields the default 0, and getString(0) then throws
            // Resources.NotFoundException rather than printing an empty value.
            System.out.println("  " + text + ": " + res.getString(manifest.getAttributeResourceValue(PLUTO, text, 0)));
        }
        for (String resource : new String[] {"styleId", "preview", "wallpaperImage"}) {
            System.out.println("  " + resource + ": " + name(res, manifest.getAttributeResourceValue(PLUTO, resource, 0)));
        }

        // Insertion order keeps the printout in the order the redirections file lists packages; a
        // repeated package name keeps its first position but takes the later map.
        Map<String, Integer> maps = new LinkedHashMap<>();
        XmlResourceParser redirections = res.getXml(R.xml.redirections);
        while (moveTo(redirections, "package-redirections")) {
            maps.put(redirections.getAttributeValue(ANDROID, "name"),
                    redirections.getAttributeResourceValue(ANDROID, "resource", 0));
        }
        String asked = System.getProperty("packages");
        // The list is split on bare commas without trimming, so "a, b" looks up " b" and reports
        // it as not themed.
        for (String pkg : asked == null ? maps.keySet() : Arrays.asList(asked.split(","))) {
            Integer map = maps.get(pkg);
            if (map == null) {
                System.out.println(pkg + ": not themed");
                continue;
            }
            System.out.println(pkg + " (" + name(res, map) + "):");
            XmlResourceParser items = res.getXml(map);
            while (moveTo(items, "item")) {
                String item = items.getAttributeValue(null, "name");
                // The element text is a reference such as "@drawable/wallpaper"; dropping the
                // first character gives "drawable/wallpaper", the type/name form getIdentifier
                // accepts with a null type. An unknown name gives 0, and name() then throws.
                int id = res.getIdentifier(items.nextText().substring(1), null, context.getPackageName());
                System.out.printf("  %s -> %s (0x%08x)%n", item, name(res, id), id);
            }
        }
    }

    /**
     * Formats an id as type/entry, e.g. "drawable/preview".
     */
    private static String name(Resources res, int id) {
        return res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
    }

    /**
     * Matches a start tag at any depth and leaves the parser on it, so the caller can read its
     * attributes. Because the parser only moves forward, repeated calls visit matching elements in
     * document order and return false once the document ends.
     */
    static boolean moveTo(XmlResourceParser parser, String tag) throws Exception {
        for (int event; (event = parser.next()) != XmlPullParser.END_DOCUMENT; ) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                return true;
            }
        }
        return false;
    }
}
