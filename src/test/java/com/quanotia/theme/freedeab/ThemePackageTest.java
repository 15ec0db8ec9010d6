/*
 * Checks the built package as Robolectric loads it. R's ids must match lookups by name, and the
 * manifest's theme entry must point at the expected resources and the redirections meta-data.
 * Every package map must resolve its items to resources of the declared type and cover the
 * drawables and mipmaps whose names carry its prefix. Status bar and replaced framework styles
 * must keep their expected text attributes. Namespaces and the forward-only moveTo cursor come
 * from ThemeEngineExample.
 */
package com.quanotia.theme.freedeab;

import static com.quanotia.theme.freedeab.ThemeEngineExample.ANDROID;
import static com.quanotia.theme.freedeab.ThemeEngineExample.PLUTO;
import static com.quanotia.theme.freedeab.ThemeEngineExample.moveTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tests the theme package that aapt built (target/freedeab.apk) as Robolectric loads it. */
@RunWith(RobolectricTestRunner.class)
public class ThemePackageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();
    private final String pkg = context.getPackageName();

    @Test
    public void everyIdOfRNamesItsResourceInThePackage() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // Style names with dots appear in R with underscores, so they are turned back
                // before lookup, e.g. TextAppearance_StatusBar_Clock becomes
                // TextAppearance.StatusBar.Clock.
                String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
                String resource = type.getSimpleName() + "/" + name;
                // With a null default type, getIdentifier needs the type/name form built above; a
                // mismatch reports that string as the failure message.
                assertEquals(resource, field.getInt(null), res.getIdentifier(resource, null, pkg));
            }
        }
    }

    @Test
    public void themeChooserEntryNamesTheThemesResources() throws Exception {
        XmlResourceParser manifest = context.getAssets().openXmlResourceParser("AndroidManifest.xml");
        assertTrue(moveTo(manifest, "theme"));
        assertNotNull(manifest.getAttributeValue(PLUTO, "themeId"));
        assertEquals(R.style.DEA, manifest.getAttributeResourceValue(PLUTO, "styleId", 0));
        assertEquals(R.string.theme_name, manifest.getAttributeResourceValue(PLUTO, "name", 0));
        assertEquals(R.string.style_appearance_name, manifest.getAttributeResourceValue(PLUTO, "styleName", 0));
        assertEquals(R.string.author, manifest.getAttributeResourceValue(PLUTO, "author", 0));
        assertEquals(R.string.copyright, manifest.getAttributeResourceValue(PLUTO, "copyright", 0));
        assertEquals(R.drawable.preview, manifest.getAttributeResourceValue(PLUTO, "preview", 0));
        assertEquals(R.drawable.wallpaper, manifest.getAttributeResourceValue(PLUTO, "wallpaperImage", 0));
        // The cursor has already passed the theme element, so this only finds meta-data that comes
        // after it in the manifest.
        assertTrue(moveTo(manifest, "meta-data"));
        assertEquals("com.tmobile.theme.redirections", manifest.getAttributeValue(ANDROID, "name"));
        assertEquals(R.xml.redirections, manifest.getAttributeResourceValue(ANDROID, "resource", 0));
    }

    @Test
    public void everyMapResolvesInTheThemeAndCoversItsResources() throws Exception {
        Map<String, Set<Integer>> redirected = new HashMap<>();
        XmlResourceParser redirections = res.getXml(R.xml.redirections);
        while (moveTo(redirections, "package-redirections")) {
            int map = redirections.getAttributeResourceValue(ANDROID, "resource", 0);
            String mapName = res.getResourceEntryName(map);
            Set<Integer> ids = new HashSet<>();
            XmlResourceParser items = res.getXml(map);
            while (moveTo(items, "item")) {
                String name = items.getAttributeValue(null, "name");
                int id = res.getIdentifier(items.nextText().substring(1), null, pkg);
                // The part of the item name before its first slash must equal the resolved
                // resource's type, e.g. "drawable/x" must map to a drawable. A name without a
                // slash makes indexOf return -1 and substring throw.
                assertEquals(name, name.substring(0, name.indexOf('/')), res.getResourceTypeName(id));
                ids.add(id);
            }
            assertFalse(mapName, ids.isEmpty());
            // Maps are keyed by their XML entry name, so two package entries naming the same map
            // resource count once.
            redirected.put(mapName, ids);
        }
        // Every xml resource except redirections itself must be a distinct map reached from it,
        // e.g. five fields in R.xml require four maps.
        assertEquals(R.xml.class.getFields().length - 1, redirected.size());
        for (Class<?> type : new Class<?>[] {R.drawable.class, R.mipmap.class}) {
            for (Field field : type.getFields()) {
                String map = mapOf(field.getName(), redirected.keySet());
                // A resource whose name matches no prefix passes. One that matches must be in that
                // map. Framework-prefixed names need a map named android, or get returns null and
                // the test fails with a NullPointerException.
                assertTrue(field.getName(), map == null || redirected.get(map).contains(field.getInt(null)));
            }
        }
    }

    @Test
    public void statusBarTextAppearancesTakeTheThemeColor() {
        TypedArray clock = context.obtainStyledAttributes(R.style.TextAppearance_StatusBar_Clock,
                new int[] {android.R.attr.textColor});
        // The clock's textColor must reference theme_color itself; a literal color value would
        // give resource id 0.
        assertEquals(R.color.theme_color, clock.getResourceId(0, 0));
    }

    @Test
    public void replacedFrameworkStylesKeepTheFrameworksTextSize() {
        int[] textSize = {android.R.attr.textSize};
        for (String style : new String[] {"TextAppearance.StatusBar", "TextAppearance.Holo.Widget.Switch",
                "Widget.Holo.TextView.ListSeparator"}) {
            TypedArray framework = context.obtainStyledAttributes(res.getIdentifier(style, "style", "android"), textSize);
            TypedArray theme = context.obtainStyledAttributes(res.getIdentifier(style, "style", pkg), textSize);
            // The differing defaults 0 and -1 make the test fail when the theme's style lacks
            // textSize, even if the framework style also lacks it.
            assertEquals(style, framework.getDimension(0, 0), theme.getDimension(0, -1), 0);
        }
    }

    /** The map that redirects a drawable or mipmap by its name's prefix: the longest map name, or the framework's. */
    private static String mapOf(String name, Set<String> maps) {
        if (name.startsWith("framework_res_") || name.startsWith("frameworks_res_")) {
            return "android";
        }
        // Longest prefix wins: with maps "contacts" and "contacts_common", the name
        // "contacts_common_icon" matches both and gives "contacts_common". The trailing underscore
        // keeps "contactsx_icon" from matching "contacts".
        String found = null;
        for (String map : maps) {
            if (name.startsWith(map + "_") && (found == null || map.length() > found.length())) {
                found = map;
            }
        }
        return found;
    }
}
