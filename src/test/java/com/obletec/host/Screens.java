/*
 * Helpers for looking at an activity's screen from a test. tree() walks the decor view depth first
 * and builds an indented text outline with each view's class, resource id name and text.
 * screenshot() draws the laid-out decor view into a bitmap and writes it as a PNG under
 * target/screens.
 */
package com.obletec.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Prints an activity's view tree and writes a screenshot of it. */
public class Screens {

    public static String tree(Activity activity) {
        StringBuilder sb = new StringBuilder();
        tree(activity.getWindow().getDecorView(), "", sb);
        return sb.toString();
    }

    /**
     * For example, a FrameLayout with id content holding a TextView showing Hi gives the line
     * FrameLayout #content and then, two spaces further in, TextView "Hi".
     */
    private static void tree(View view, String indent, StringBuilder sb) {
        // Invisible and gone views are left out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        sb.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                // Ids with no resource entry make getResourceEntryName throw; catching that keeps
                // such views listed, just without a name.
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id from the framework or generated in code
            }
        }
        // Line breaks in the text are shown as " / " so that each view stays on one line of the
        // outline.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(" \"").append(((TextView) view).getText().toString().replace("\n", " / ")).append('"');
        sb.append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                tree(((ViewGroup) view).getChildAt(i), indent + "  ", sb);
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens, relative to the working directory, on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
